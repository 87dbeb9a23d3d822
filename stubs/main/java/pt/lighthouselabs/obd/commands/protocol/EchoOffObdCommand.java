package pt.lighthouselabs.obd.commands.protocol;

import com.github.pires.obd.commands.protocol.EchoOffCommand;

/**
 * A stand-in for the pt.lighthouselabs OBD library (not served), handing on to
 * com.github.pires:obd-java-api. Sends AT E0.
 */
public class EchoOffObdCommand extends EchoOffCommand {
}
