package br.com.zenlato.memory.view.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists Bluetooth devices in single-choice rows, each showing the device name, or its address when
 * it has no name.
 */
public class BTDevicesAdapter extends ArrayAdapter<BluetoothDevice> {

	public BTDevicesAdapter(Context context, List<BluetoothDevice> devices) {
		super(context, android.R.layout.simple_list_item_single_choice, devices);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The single-choice row layout is one CheckedTextView, so the cast holds. Its default text
		// is the device's toString, which is replaced below.
		TextView row = (TextView) super.getView(position, convertView, parent);
		BluetoothDevice device = getItem(position);
		row.setText(device.getName() != null ? device.getName() : device.getAddress());
		return row;
	}
}
