/*
 * Handles Bluetooth discovery broadcasts for a BluetoothReader. Each newly found address is
 * recorded in the owner's scannedAddresses, and devices with a usable name and address are passed
 * to the owner's ScanListener as a DeviceInfo. Discovery-finished broadcasts are only logged, and
 * the other actions the owner registers for are not handled.
 */
package com.zalratec.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.a.a.b.DeviceInfo;

final class DeviceScanReceiver extends BroadcastReceiver {
    final BluetoothReader owner;

    DeviceScanReceiver(BluetoothReader bluetoothReader) {
        owner = bluetoothReader;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BluetoothDevice device;
        boolean isExist;

        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Devices are deduplicated by address string. The address is recorded before the name
            // check, so later broadcasts for the same address are skipped even if the first one
            // was filtered out.
            isExist = owner.scannedAddresses.indexOf(device
                    .getAddress()) != -1;

            if (!isExist) {
                owner.scannedAddresses.add(device.getAddress());

                owner.log.debug(
                        "找到一个蓝牙设备  " + device.getName() + "--" + device.getAddress());
                // Only devices with a name longer than three characters and a non-empty address
                // reach the listener.
                if (device.getName() != null
                        && ((device.getAddress() != null) && (device
                        .getAddress().length() > 0))
                        && device.getName().length() > 3) {


                    DeviceInfo devInfo = new DeviceInfo();

                    // The DeviceInfo is delivered only when the owner has a listener.
                    if (owner.listener != null) {
                        String s = device.getName();
                        String s2 = device.getAddress();
                        devInfo.name = s;
                        devInfo.address = s2;
                        owner.listener.onDeviceFound(
                                devInfo);
                    }

                }
            }
        } else {
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                owner.log.debug("ACTION_DISCOVERY_FINISHED");
            }
        }

    }
}
