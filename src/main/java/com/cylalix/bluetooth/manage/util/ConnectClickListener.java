/*
 * Handles the connect button: stops discovery, then runs ConnectThread so the connect call happens
 * off the dialog's click thread.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.DialogInterface;

final class ConnectClickListener implements
		android.content.DialogInterface.OnClickListener {

	final DeviceDialog owner;

	ConnectClickListener(DeviceDialog dialog) {
		owner = dialog;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		BluetoothState.cancelDiscovery();
		new ConnectThread(this).start();
	}
}
