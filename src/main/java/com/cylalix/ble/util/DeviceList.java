/*
 * Merges a map of scanned BluetoothDevice objects into the static devices list, one BleDevice per
 * address. New addresses are appended in the map's key order; for an address already listed, the
 * stored platform handle is replaced only when the new report has a non-null name, and the stored
 * name is kept. Since the list is static and the constructor replaces it, creating a DeviceList
 * clears it for every user.
 */
package com.cylalix.ble.util;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Map;

public final class DeviceList {

    public static ArrayList devices;

    public DeviceList() {
        devices = new ArrayList();
    }

    public final synchronized void updateDevices(Map deviceMap) {
        String keys[] = (String[]) deviceMap.keySet().toArray(new String[0]);
        int len = keys.length;

        for (int i = 0; i < len; i++) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) deviceMap.get(keys[i]);
            if(bluetoothDevice == null){
                continue;
            }
            String name = bluetoothDevice.getName();
            String address = bluetoothDevice.getAddress();
            BleDevice bleDevice = new BleDevice(name, address, bluetoothDevice);
            if (address != null && bluetoothDevice != null) {
                int index;
                for (index = 0; index < devices.size(); index++) {
                    if (((BleDevice) devices.get(index)).getAddress().equals(address)) {
                        break;
                    }
                }
                // 未找到相同地址的设备
                if (index >= devices.size()) {
                    // -1 marks an address not yet in the list.
                    index = -1;
                }
                if (index < 0) {
                    devices.add(bleDevice);
                } else if (name != null) {
                    ((BleDevice) devices.get(index)).setDevice(bluetoothDevice);
                }
            }
        }
    }
}
