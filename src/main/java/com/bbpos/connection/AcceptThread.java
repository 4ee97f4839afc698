/*
 * Hands a socket obtained from accept() to the controller's connectSocket. If accept throws
 * IOException and cancel() has not been called, it sets the listener mode to NONE, tears the
 * controller down, clears its socket, reports FAIL_TO_START_BTV2 and clears connectThread.
 */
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
            	controller.connectSocket(socket);
            }
        } catch (IOException e) {
            if (!cancelled) {
                controller.listener.setMode(BluetoothVersion.NONE);
            	controller.teardown();
            	controller.socket = null;
                controller.listener.notifyFailure(ErrorCode.FAIL_TO_START_BTV2, "");
                // ConnectThread clears the same field under this lock too, so both failure paths
                // write it while holding the lock.
                synchronized (ProtocolVersion.legacyLock) {
                	controller.connectThread = null;
                }
            }
        }
    }
}
