package pt.lighthouselabs.obd.enums;

/**
 * A stand-in for the pt.lighthouselabs OBD library (not served), handing on to
 * com.github.pires:obd-java-api. AUTO (protocol 0, chosen by the adapter) is the one
 * OBDService uses; SelectProtocolObdCommand maps it to the pires enum's AUTO.
 */
public enum ObdProtocols {
	AUTO
}
