/*
 * Turns Android Bluetooth broadcasts into event calls on the owning transport. The transport
 * registers this receiver in init and removes it in release. A local-name change reports code 3077
 * with the new name, and a found device reports 3078 with a DeviceInfo. Adapter power changes,
 * discovery start and finish, and bond transitions all report 3073, with an integer value that
 * tells the cases apart.
 */
package zenmeza.qpos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 蓝牙事件监听器。
 */
final class BluetoothEventReceiver extends BroadcastReceiver{

	/**
	 * Transport that receives every translated event; it is set once at construction.
	 */
	private final BluetoothTransport owner;
	
	BluetoothEventReceiver(BluetoothTransport bluetoothTransport) {
		owner = bluetoothTransport;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
			String name = intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
			owner.reportEvent(3077, name);
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			Bundle bundle = intent.getExtras();
			// Adapter states other than the four handled ones fall to the default and report 7682,
			// the same fallback the bond-state switch uses.
			switch (bundle.getInt(BluetoothAdapter.EXTRA_STATE)) {
			case BluetoothAdapter.STATE_OFF:
				owner.reportEvent(3073, Integer.valueOf(7939));
				break;
			case BluetoothAdapter.STATE_ON:
				owner.reportEvent(3073, Integer.valueOf(7937));
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				owner.reportEvent(3073,Integer.valueOf(7938));
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				owner.reportEvent(3073, Integer.valueOf(7936));
				break;
			default:
				owner.reportEvent(3073, Integer.valueOf(7682));
				break;
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			owner.reportEvent(3073, Integer.valueOf(7940));
		} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// RSSI arrives as a short extra, and Bundle.getShort returns 0 when the extra is
			// absent, so the DeviceInfo then carries 0.
			Bundle bundle = intent.getExtras();
			DeviceInfo deviceInfo = new DeviceInfo(device.getName(),
					device.getAddress(), device.getBondState(),
					bundle.getShort( BluetoothDevice.EXTRA_RSSI));
			owner.reportEvent(3078, deviceInfo);

		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
				.equals(action)) {
			owner.reportEvent(3073, Integer.valueOf(7941));
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			Bundle bundle = intent.getExtras();
			// Each of the three bond constants maps to its own code, and any other value reports
			// 7682.
			switch (bundle.getInt(BluetoothDevice.EXTRA_BOND_STATE)) {
			case BluetoothDevice.BOND_NONE:
				owner.reportEvent(3073, Integer.valueOf(7942));
				break;
			case BluetoothDevice.BOND_BONDED:
				owner.reportEvent(3073, Integer.valueOf(7944));
				break;
			case BluetoothDevice.BOND_BONDING:
				owner.reportEvent(3073, Integer.valueOf(7943));
				break;

			default:
				owner.reportEvent(3073, Integer.valueOf(7682));
				break;
			}
		}
	}

}
