package com.bbpos.connection;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

final class AcceptThread extends Thread {

    private ProtocolVersion controller;
    boolean cancelled = false;

    // Marks the thread as cancelled so a failing accept is not reported.
    static void cancel(AcceptThread thread) {
        thread.cancelled = true;
    }

    @Override
    public final void run() {
        try {
        	BluetoothSocket socket = null;
            if ((socket = ((BluetoothServerSocket) null).accept()) != null) {
            	controller.onSocketConnected(socket);
            }
        } catch (IOException e) {
            // Only an accept failure that was not cancelled is reported. It clears the Bluetooth
            // version and the socket, then drops connectThread under stateLock.
            if (!cancelled) {
                controller.padController.setBluetoothVersion(BluetoothVersion.NONE);
            	controller.cleanup();
            	controller.socket = null;
                controller.padController.notifyFailure(ErrorCode.FAIL_TO_START_BTV2, "");
                synchronized (ProtocolVersion.stateLock) {
                	controller.connectThread = null;
                }
            }
        }
    }
}
