package com.bbpos.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

final class ConnectThread extends Thread {

    private ProtocolVersion controller;
    BluetoothSocket socket;
    private volatile boolean cancelled = false;

    public ConnectThread(ProtocolVersion controller, BluetoothDevice device) {
    	this.controller = controller;
        // If creating the socket fails, socket stays null. run() then fails on connect and takes
        // the failure path.
        try {
            this.socket = device.createRfcommSocketToServiceRecord(ProtocolVersion.sppUuid);
        } catch (IOException ioe) {

        }
    }

    // Closes the socket, if one was created.
    static void cancel(ConnectThread thread) {
        // Closing the socket makes a blocking connect() throw, so run() returns without reporting the failure.
        thread.cancelled = true;
        if (thread.socket != null) {
            try {
                thread.socket.close();
            } catch (IOException e) {

            }
        }
    }

    @Override
    public final void run() {
        // Always cancel discovery
        if (controller.bluetoothAdapter.isDiscovering()) {
        	controller.bluetoothAdapter.cancelDiscovery();
        }

        // Make a connection to the BluetoothSocket
        try {
            // This is a blocking call and will only return on a
            // successful connection or an exception.
            socket.connect();
        } catch (Exception e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioe) {

                }
            }
            if (cancelled) {
                return;
            }
        	controller.listener.setMode(BluetoothVersion.NONE);
        	controller.teardown();
        	controller.socket = null;
            controller.listener.notifyFailure(ErrorCode.FAIL_TO_START_BTV2, "");
            synchronized (ProtocolVersion.legacyLock) {
            	controller.connectThread = null;
            }
        	return;
        }

        // connectThread is cleared under stateLock before the socket is handed on.
        synchronized (ProtocolVersion.legacyLock) {
        	controller.connectThread = null;
        }

        // Hand the connected socket to the controller
        if (controller.state == 4) {
        	controller.connectSocket(socket);
        } else {
            // otherwise close the new socket
            try {
                socket.close();
            } catch (IOException e) {

            }
        }
    }
}
