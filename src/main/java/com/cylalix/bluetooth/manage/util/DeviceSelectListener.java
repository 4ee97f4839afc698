/*
 * Records the tapped row's device as the dialog's selection for ConnectThread; the click index
 * maps into DeviceDialog.devices because that list backs the dialog's adapter. Discovery is
 * stopped first.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.DialogInterface;

final class DeviceSelectListener implements
		android.content.DialogInterface.OnClickListener {

	final DeviceDialog owner;

	DeviceSelectListener(DeviceDialog dialog) {
		owner = dialog;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		BluetoothState.cancelDiscovery();
		System.out.println("whichButton:" + paramInt);
		System.out.println("keys[whichButton]:" + ((DeviceItem) DeviceDialog.devices.get(paramInt)).getName());
		owner.selectedDevice = ((DeviceItem) DeviceDialog.devices.get(paramInt)).getDevice();
		System.out.println("reader" + owner.selectedDevice);
	}
}
