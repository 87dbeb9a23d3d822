package me.garnetor.app.android.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stands in for BluetoothDevice's insecure RFCOMM link, which Robolectric leaves unshadowed (it
 * throws IOException): createInsecureRfcommSocketToServiceRecord hands out the socket that
 * createRfcommSocketToServiceRecord gives, Robolectric's one shared socket. Use with
 * {@code @Config(shadows = ShadowInsecureBluetoothDevice.class)}.
 */
@Implements(BluetoothDevice.class)
public class ShadowInsecureBluetoothDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid)
			throws IOException {
		return device.createRfcommSocketToServiceRecord(uuid);
	}
}
