/*
 * Holds a scanned device's name, address and platform handle. DeviceList matches entries by
 * getAddress, and toString returns the name, which may be null.
 */
package com.cylalix.ble.util;

import android.bluetooth.BluetoothDevice;

public final class BleDevice {

    private String name;
    private String address;
    private BluetoothDevice device;

    public BleDevice(String name, String address, BluetoothDevice device) {
        this.name = "";
        this.address = "";
        this.device = null;
        this.name = name;
        this.address = address;
        this.device = device;
    }

    public final String getAddress() {
        return address;
    }

    public final void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public final String toString() {
        return name;
    }

}
