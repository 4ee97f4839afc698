/*
 * Writes the notification-enable descriptor up to three times, waiting up to 4000 ms of
 * elapsedRealtime for each answer. It works with BleGattCallback only through the connection's
 * flags: discovering is set true before each write and cleared by onDescriptorWrite, servicesReady
 * set on a successful answer ends the retries, and connected false or a null gatt stops the thread
 * at once.
 */
package com.cylalix.ble;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;
import android.util.Log;

final class WriteDescriptorThread extends Thread {

    final BleGattCallback gattCallback;
    final BluetoothGattDescriptor descriptor;

    //  线程类，用于控制写descriptor
    WriteDescriptorThread(final BleGattCallback gattCallback, final BluetoothGattDescriptor descriptor) {
        super();
        this.gattCallback = gattCallback;
        this.descriptor = descriptor;
    }

    @Override
    public final void run() {
        gattCallback.connection.discovering = false;
        int count = 3;//降低此值可以在写descriptor超时时加速连接过程，但是失败率会更高。
        while (!gattCallback.connection.servicesReady && count > 0) {
            gattCallback.connection.discovering = true;
            //如果已经断开连接则结束
            if (!gattCallback.connection.connected || gattCallback.connection.gatt == null) {
                break;
            }
            gattCallback.connection.gatt.writeDescriptor(descriptor);
            long writeDescriptorStart = SystemClock.elapsedRealtime();
            while (gattCallback.connection.discovering) {
                //如果已经等待超过4秒
                if (SystemClock.elapsedRealtime() - writeDescriptorStart > 4000) {
                    Log.d(gattCallback.connection.LOG_TAG, "连接的时候等待writeDescriptor回复超时");
                    break;
                }
                //如果已经断开连接则结束
                if (!gattCallback.connection.connected || gattCallback.connection.gatt == null) {
                    break;
                }
            }
            // A try is used up whether the wait ended by an answer or by the timeout, so a failed
            // answer leads to another write.
            count--;
        }
    }
}
