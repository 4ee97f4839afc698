/*
 * Static address-keyed map of found devices. Adding the same address again replaces the device but
 * keeps its first insertion position in the LinkedHashMap, and getDevices returns a copy, so
 * iterating it is not affected by later additions.
 */
package com.cylalix.ble.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DeviceRegistry {

    private static Map devices = new LinkedHashMap();

    public static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public static synchronized void addDevice(BluetoothDevice bluetoothDevice) {
        devices.put(bluetoothDevice.getAddress(), bluetoothDevice);
    }

    public static boolean clearDevices() {
        devices.clear();
        return true;
    }

    public static synchronized Map getDevices() {
        return new LinkedHashMap(devices);
    }

}
