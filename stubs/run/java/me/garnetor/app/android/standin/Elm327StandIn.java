package me.garnetor.app.android.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Stands in for the ELM327 OBD adapter (a device, not had here). A daemon thread reads each
 * command, up to '\r', from what the app wrote to Robolectric's Bluetooth socket and feeds back
 * the answer, ending with the '>' prompt: OK to the AT commands OBDService sends (AT E0, AT L0,
 * AT ST xx, AT SP x), the car state set in rpm, speed and maf to PIDs 01 0C, 01 0D and 01 10,
 * and "?" to anything else.
 */
public class Elm327StandIn {

	public volatile int rpm;
	/** km/h. */
	public volatile int speed;
	/** Air flow in g/s. */
	public volatile double maf;

	private final BluetoothSocket socket;
	private Thread thread;

	public Elm327StandIn(BluetoothSocket socket) {
		this.socket = socket;
	}

	public void start() {
		final InputStream in = shadowOf(socket).getOutputStreamSink();
		final OutputStream out = shadowOf(socket).getInputStreamFeeder();
		thread = new Thread(new Runnable() {
			public void run() {
				StringBuilder command = new StringBuilder();
				try {
					for (int c; (c = in.read()) != -1;) {
						if (c != '\r') {
							command.append((char) c);
							continue;
						}
						out.write(answer(command.toString()).getBytes("US-ASCII"));
						out.flush();
						command.setLength(0);
					}
				} catch (IOException e) {
					// stop() or a closed pipe ends the adapter.
				}
			}
		}, "Elm327StandIn");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		thread.interrupt();
	}

	/** The adapter's reply to one command (without its '\r'), prompt included. */
	public String answer(String command) {
		String c = command.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
		String reply;
		if (c.matches("ATE0|ATL0|ATST[0-9A-F]{1,2}|ATSP[0-9A-C]")) {
			reply = "OK";
		} else if (c.equals("010C")) {
			int v = rpm * 4;
			reply = String.format("41 0C %02X %02X", v >> 8 & 0xFF, v & 0xFF);
		} else if (c.equals("010D")) {
			reply = String.format("41 0D %02X", speed & 0xFF);
		} else if (c.equals("0110")) {
			int v = (int) Math.round(maf * 100);
			reply = String.format("41 10 %02X %02X", v >> 8 & 0xFF, v & 0xFF);
		} else {
			reply = "?";
		}
		return reply + "\r\r>";
	}
}
