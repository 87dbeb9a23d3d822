package pt.lighthouselabs.obd.commands.protocol;

import com.github.pires.obd.commands.protocol.TimeoutCommand;

/**
 * A stand-in for the pt.lighthouselabs OBD library (not served), handing on to
 * com.github.pires:obd-java-api. Sends AT ST with the timeout in hex.
 */
public class TimeoutObdCommand extends TimeoutCommand {

	public TimeoutObdCommand(int timeout) {
		super(timeout);
	}
}
