package pt.lighthouselabs.obd.commands.protocol;

import com.github.pires.obd.commands.protocol.SelectProtocolCommand;

import pt.lighthouselabs.obd.enums.ObdProtocols;

/**
 * A stand-in for the pt.lighthouselabs OBD library (not served), handing on to
 * com.github.pires:obd-java-api. Sends AT SP with the digit of the pires protocol of the
 * same name.
 */
public class SelectProtocolObdCommand extends SelectProtocolCommand {

	public SelectProtocolObdCommand(ObdProtocols protocol) {
		super(com.github.pires.obd.enums.ObdProtocols.valueOf(protocol.name()));
	}
}
