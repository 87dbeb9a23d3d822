/*
 * Shows the phone's bonded Bluetooth devices as a list, one name-and-address line each. Tapping a
 * row starts OBDService with that device's address in the BLUETOOTH_ADDRESS extra. The device list
 * is kept in a field so the click listener can map the tapped row back to its device.
 */
package me.garnetor.app.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices. Choosing one starts OBDService with its address.
 */
public class BluetoothFragment extends Fragment {

	/**
	 * Filled in onCreateView in the same order as the adapter's rows, so a row position indexes
	 * the matching device.
	 */
	List<BluetoothDevice> devices;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bluetooth, container, false);
		ListView list = (ListView) view.findViewById(R.id.bluetooth_list);

		// Copies the bonded set into a list so it has a fixed order; the row labels built below
		// follow that same order.
		devices = new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		List<String> names = new ArrayList<String>();
		for (BluetoothDevice device : devices) {
			// Name first, then the address on a second line; if getName returns null, string
			// concatenation makes the row read "null".
			names.add(device.getName() + "\n" + device.getAddress());
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), OBDService.class);
				// position comes from rows built in the order of devices, so it picks the tapped
				// device.
				intent.putExtra("BLUETOOTH_ADDRESS", devices.get(position).getAddress());
				getActivity().startService(intent);
			}
		});
		return view;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
}
