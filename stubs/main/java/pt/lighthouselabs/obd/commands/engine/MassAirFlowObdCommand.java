package pt.lighthouselabs.obd.commands.engine;

import com.github.pires.obd.commands.engine.MassAirFlowCommand;

/**
 * A stand-in for the pt.lighthouselabs OBD library (not served), handing on to
 * com.github.pires:obd-java-api. Sends PID 01 10; getMAF() gives the air flow in g/s.
 */
public class MassAirFlowObdCommand extends MassAirFlowCommand {
}
