/*
 * Restarts a scan from scratch: clears the selection, disconnects the client, stops discovery,
 * closes the dialog and empties the shown list, then starts discovery, which also empties
 * BluetoothState's stored map.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.DialogInterface;

import com.cylalix.bluetooth.BluetoothClient;

final class RescanClickListener implements
		android.content.DialogInterface.OnClickListener {

	final DeviceDialog owner;

	RescanClickListener(DeviceDialog dialog) {
		owner = dialog;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		owner.selectedDevice = null;
		BluetoothClient.disconnect();
		BluetoothState.cancelDiscovery();
		try {
			DeviceDialog.dialog.dismiss();
		} catch (Exception e) {
		}
		DeviceDialog.devices.clear();
		DeviceDialog.deviceAdapter.notifyDataSetChanged();
		BluetoothState.startDiscovery();
	}
}
