package pt.lighthouselabs.obd.commands.engine;

import com.github.pires.obd.commands.engine.RPMCommand;

/**
 * A stand-in for the pt.lighthouselabs OBD library (not served), handing on to
 * com.github.pires:obd-java-api. Sends PID 01 0C; getRPM() gives the engine speed.
 */
public class EngineRPMObdCommand extends RPMCommand {
}
