/*
 * Talks to a card reader over Bluetooth through one shared BluetoothCommThread. connect opens a
 * socket on a single-thread executor, waits for it, and replaces any earlier session. send wraps
 * the data with CcidProtocol, or uses its reset command, and waits for a reply; disconnect closes
 * the session. send needs a session, so connect must have succeeded first.
 */
package com.cylalix.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cylalix.bluetooth.codec.CcidProtocol;
import com.cylalix.bluetooth.comm.BluetoothCommThread;
import com.cylalix.bluetooth.comm.BluetoothConnector;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通过蓝牙协议，访问读卡器
 * 
 */
public final class BluetoothClient {

    private static BluetoothCommThread session = null;
    /**
     * A single worker runs connection attempts one at a time; connect recreates it if it has been
     * shut down.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    public static int send(byte[] data, int len, byte[] responseBuffer,
            long responseTimeout, boolean reset) {

        // When reset is true, data and len are ignored and the fixed reset command is sent.
        byte[] sendData = reset ? CcidProtocol.resetCommand : CcidProtocol
                .wrapCommand(data, len);

        // Returns the length the comm thread reports for the reply written into responseBuffer.
        int rcvLen = session.sendCommandWithTimeout(sendData, sendData.length,
                responseBuffer, responseTimeout);
        return rcvLen;
    }

    public static boolean disconnect() {
        boolean disconnected = false;
        // The session field is kept after close, so this returns true on every later call as well.
        if (session != null) {
            session.close();
            disconnected = true;
        }
        return disconnected;
    }

    public static boolean connect(BluetoothDevice device, int way) {
        System.out.println("连接方式way:" + way);
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }

        try {
            // get() blocks the caller with no time limit until BluetoothConnector finishes.
            BluetoothSocket socket = executor.submit(
                    new BluetoothConnector(device, way)).get(); // Make a call
                                                                // and get
                                                                // response.
            if (socket != null) {
                // Closes the old session before replacing it, so only one connection is held.
                if (session != null) {
                    session.close();
                }
                session = new BluetoothCommThread(socket);
                return true;
            }
            // A null socket leaves any existing session in place.
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Reached when the wait is interrupted or the connector throws; the old session is kept.
        return false;
    }

    public static void cancel() {
        // The field is static, so setting it to zero affects every BluetoothCommThread.
        BluetoothCommThread.responseTimeout = 0;
    }
}
