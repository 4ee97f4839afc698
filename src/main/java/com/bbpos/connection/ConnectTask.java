/*
 * Connects to a chosen classic Bluetooth reader on its own thread. On a set of phone makers and
 * models it first starts pairing and blocks on ProtocolVersion.bondLock until DiscoveryReceiver
 * sees the bond attempt end. It then cancels any accept or connect thread the controller still
 * holds and starts a fresh ConnectThread in secure mode.
 */
package com.bbpos.connection;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.lang.reflect.Method;

final class ConnectTask implements Runnable {
    private ProtocolVersion controller;
    private final BluetoothDevice device;

    ConnectTask(ProtocolVersion p, BluetoothDevice device) {
        this.controller = p;
        this.device = device;
    }

    @Override
    public final void run() {
        // Only these devices are paired before the socket opens; on any other device the connect
        // thread starts at once.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MODEL.equalsIgnoreCase("Lenovo A830") || Build.MODEL.equalsIgnoreCase("7260A") || Build.MODEL.equalsIgnoreCase("HTC T528t") || Build.MODEL.equalsIgnoreCase("RAINBOW_T") || Build.MODEL.equalsIgnoreCase("Coolpad 8017") || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T01")) {
            try {
                int bondState = device.getBondState();
                if (bondState == BluetoothDevice.BOND_NONE || bondState == BluetoothDevice.BOND_BONDING) {
                    // createBond is looked up and called by reflection; if this or anything else
                    // in the block throws, the error is dropped and the connection goes ahead
                    // unpaired.
                    Method createBound = device.getClass().getMethod("createBond");
                    createBound.invoke(device);
                    synchronized (ProtocolVersion.bondLock) {
                        try {
                            // DiscoveryReceiver releases this wait when the bond state goes from
                            // BOND_BONDING to BONDED or NONE; an interrupt also ends it.
                            ProtocolVersion.bondLock.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            } catch (Exception ex) {
                //donothing
            }
        }
        // Kept so that the reader's answer in handleIncoming can move it to connectedDevice.
        controller.pendingDevice = device;
        if (controller.socketThread != null) {
            AcceptThread.cancel(controller.socketThread);
            controller.socketThread = null;
        }
        if (controller.connectThread != null) {
            ConnectThread.cancel(controller.connectThread);
            controller.connectThread = null;
        }
        controller.secureMode = true;
        controller.setState(4);
        controller.connectThread = new ConnectThread(controller, device);
        controller.connectThread.start();
    }
}
