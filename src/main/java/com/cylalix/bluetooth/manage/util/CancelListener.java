/*
 * Stops any running discovery when the device dialog is cancelled, e.g. by a back press.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.DialogInterface;

final class CancelListener implements
		android.content.DialogInterface.OnCancelListener {

	final DeviceDialog owner;

	CancelListener(DeviceDialog dialog) {
		owner = dialog;
	}

	public final void onCancel(DialogInterface paramDialogInterface) {
		BluetoothState.cancelDiscovery();
	}
}
