/*
 * One row of the device picker. ArrayAdapter displays its toString, which is the name, while the
 * address identifies it when the list is merged and the device can be swapped.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothDevice;

public final class DeviceItem {

	public DeviceItem(String name, String address, BluetoothDevice device) {
		this.name = name;
		this.address = address;
		this.device = device;
	}

	private String name = "";
	private String address = "";
	private BluetoothDevice device = null;

	public final String getName() {
		return name;
	}

	public final void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public final BluetoothDevice getDevice() {
		return device;
	}

	public final String getAddress() {
		return address;
	}

	public final String toString() {
		return name;
	}
}
