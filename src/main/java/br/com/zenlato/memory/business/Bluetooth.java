package br.com.zenlato.memory.business;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * Checks the device's Bluetooth adapter and asks the user to enable it or to make the device
 * discoverable. The answers come back to the activity's onActivityResult with these request codes.
 */
public class Bluetooth {

	/**
	 * Both answers reach the same onActivityResult, so the two codes must stay distinct from each
	 * other and from any other request code the activity uses.
	 */
	public static final int ACTION_REQUEST_ENABLE = 1;
	public static final int ACTION_REQUEST_DISCOVERABLE = 2;

	public static boolean isSupported() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public static boolean isEnabled() {
		// isSupported is checked first, so a device without an adapter answers false instead of
		// dereferencing null.
		return isSupported() && BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	/**
	 * Asks to turn Bluetooth on, only while it is off.
	 */
	public static void requestBluetoothEnable(Activity activity) {
		if (!isEnabled()) {
			activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ACTION_REQUEST_ENABLE);
		}
	}

	/**
	 * Asks to make the device discoverable when it is not yet.
	 * 
	 * @return true when the request was made, so the caller goes on in onActivityResult; false
	 *         when the device is already discoverable.
	 */
	public static boolean requestBluetoothDiscoverable(Activity activity) {
		// The adapter is used unchecked here, so isSupported must hold before this is called.
		if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), ACTION_REQUEST_DISCOVERABLE);
			return true;
		}
		return false;
	}
}
