package pt.lighthouselabs.obd.commands;

import com.github.pires.obd.commands.SpeedCommand;

/**
 * A stand-in for the pt.lighthouselabs OBD library (not served), handing on to
 * com.github.pires:obd-java-api. Sends PID 01 0D; getMetricSpeed() gives km/h.
 */
public class SpeedObdCommand extends SpeedCommand {
}
