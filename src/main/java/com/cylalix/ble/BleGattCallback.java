/*
 * Receives GATT events for one connection and keeps that connection's state in the shared
 * connection object. After a successful connect it starts service discovery. onServicesDiscovered
 * picks the notify and write characteristics whose UUIDs match UuidConfig, enables notification,
 * and hands the descriptor write to a WriteDescriptorThread, which onDescriptorWrite releases by
 * clearing discovering. Notifications are reassembled into one response: a 10-byte header carrying
 * a little-endian body length, then the body; 10-byte wait frames are stripped and stop frames
 * ignored. Write completions, finished responses, disconnects and missing characteristics are
 * passed to static handlers on BleDevice.
 */
package com.cylalix.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.ble.config.UuidConfig;
import com.cylalix.ble.util.HexUtils;
import com.cylalix.ble.util.ResponseParser;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class BleGattCallback extends BluetoothGattCallback {

    /**
     * Per-connection state read and written by every callback here and by WriteDescriptorThread.
     */
    final BleDevice connection;

    BleGattCallback(final BleDevice connection) {
        super();
        this.connection = connection;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // The notified array is changed in place below when leading wait frames are shifted out.
        byte[] data = characteristic.getValue();
        int dataLen = data.length;
        Log.d(connection.LOG_TAG, "收到数据:" + HexUtils.toHexString(data));

        // A wait frame is 10 bytes with 0x80 at bytes 0 and 7. While more than 10 bytes remain,
        // each leading wait frame is dropped; e.g. a 25-byte chunk starting with one leaves
        // dataLen 15, and bytes 10..24 move to index 0.
        while (dataLen > 10 && data[0] == ((byte) 0x80) && data[7] == ((byte) 0x80)) {
            Log.d(connection.LOG_TAG, "收到等待帧!");
            //更新收到数据的时间，延迟错误帧的检测
            connection.lastWriteTime = SystemClock.elapsedRealtime();
            // 剔除等待帧数据，继续处理
            dataLen = dataLen - 10;
            // Source and destination overlap, which System.arraycopy handles as if copying through
            // a temporary array.
            System.arraycopy(data, 10, data, 0, dataLen);
        }
        // A chunk that is exactly one wait frame only refreshes lastWriteTime and is not buffered.
        if (dataLen == 10 && data[0] == ((byte) 0x80) && data[7] == ((byte) 0x80)) {
            Log.d(connection.LOG_TAG, "收到等待帧!");
            connection.lastWriteTime = SystemClock.elapsedRealtime();
        } else if (dataLen == 10 && data[0] == ((byte) 0x81)) {
            // A 10-byte frame starting with 0x81 is logged and dropped without touching the
            // receive buffer.
            Log.d(connection.LOG_TAG, "收到停止帧!");
        } else {
            // A responseLength of 0 is read as the start of a new response, so the header is
            // parsed from this chunk.
            if (connection.responseLength == 0) {
                // 第一次收到的数据,取响应数据长度
                if (dataLen < 5) {
                    // parseLength reads bytes 0 to 4, so a shorter first chunk cannot carry the
                    // length.
                    Log.e(connection.LOG_TAG, "回复数据头不完整");
                    return;
                }
                int length = ResponseParser.parseLength(data);
                // parseLength gives -1 when byte 0 is not 0x80; the upper bound keeps 10 + length
                // from overflowing int.
                if (length < 0 || length > Integer.MAX_VALUE - 10) {
                    Log.e(connection.LOG_TAG, "回复数据长度无效:" + length);
                    return;
                }
                connection.responseLength = length;
                // The buffer starts no larger than this chunk and grows below; e.g. length 300
                // with a 20-byte first chunk gives a 20-byte array.
                connection.responseHeader = new byte[Math.min(10 + length, dataLen)];
                Log.d(connection.LOG_TAG, "收到的回复数据长度:" + (10 + connection.responseLength));
            }
            // Rejects a chunk that would run past header plus body; e.g. length 300, packetIndex
            // 300 and a 20-byte chunk exceed the 10 bytes left, so the chunk is dropped and the
            // state is left as it was.
            if (connection.responseHeader == null || connection.packetIndex < 0
                    || dataLen > (10 + connection.responseLength) - connection.packetIndex) {
                Log.e(connection.LOG_TAG, "收到的数据超出回复数据长度");
                return;
            }
            int required = connection.packetIndex + dataLen;
            if (required > connection.responseHeader.length) {
                // Grows to at least double but never beyond 10 + responseLength; e.g. buffer 20,
                // packetIndex 20, chunk 20 gives required 40, max(40, 40) = 40, min(310, 40) = 40.
                int newSize = Math.min(10 + connection.responseLength,
                        Math.max(required, connection.responseHeader.length * 2));
                connection.responseHeader = Arrays.copyOf(connection.responseHeader, newSize);
            }
            //把收到的数据追加到接收缓冲区内对应位置
            System.arraycopy(data, 0, connection.responseHeader, connection.packetIndex, dataLen);
            connection.packetIndex += dataLen;
            // True once packetIndex reaches 10 + responseLength; growth is capped at that size, so
            // the buffer then holds exactly header plus body.
            if ((connection.packetIndex - 10) == connection.responseLength) {
                Log.d(connection.LOG_TAG, "recevData:" + HexUtils.toHexString(connection.responseHeader));
                //数据内容长度为0时不再处理
                if (connection.responseLength > 0) {
                    // The body starts after the 10-byte header; for a zero-length body
                    // responseData is not assigned here.
                    connection.responseData = new byte[connection.responseLength];
                    System.arraycopy(connection.responseHeader, 10, connection.responseData, 0, connection.responseLength);
                    Log.d(connection.LOG_TAG, "接收到设备返回:" + HexUtils.toHexString(connection.responseData));
                }
                Log.d(connection.LOG_TAG, "数据接收完成");
                BleDevice.handleResponseComplete(connection);
            }
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed write is only logged, so nothing here signals BleDevice about it.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(connection.LOG_TAG, "数据发送失败");
        } else {
            BleDevice.handleWriteComplete(connection);
            Log.d(connection.LOG_TAG, "成功发送数据段:" + HexUtils.toHexString(characteristic.getValue()));
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(connection.LOG_TAG, "onConnectionStateChange : " + status + "  newState : " + newState);

        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // 连接成功,进行服务搜索
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(connection.LOG_TAG, "device connected.");
                connection.gatt.discoverServices();
                connection.connected = true;
            } else {
                Log.d(connection.LOG_TAG, "operation completed failed.");
                Log.d(connection.LOG_TAG, "status:" + status);
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // 连接断开,关闭服务
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(connection.LOG_TAG, "device disconnected.");
            } else {
                Log.d(connection.LOG_TAG, "operation completed failed.");
            }
            // Runs whatever the status: BleDevice is told first, then the flags are cleared, the
            // gatt closed and resources released. Clearing connected also ends the polling loops
            // in WriteDescriptorThread.
            BleDevice.handleDisconnected(connection);
            connection.connected = false;
            connection.servicesReady = false;
            //释放gatt
            connection.gatt.close();
            BleDevice.releaseResources(connection);
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(connection.LOG_TAG, "descriptor write failed.");
        } else {
            // servicesReady is set only on success, while discovering is cleared in both cases;
            // this wakes the WriteDescriptorThread wait, which retries while servicesReady is
            // still false.
            connection.servicesReady = true;
            Log.i(connection.LOG_TAG, "DescriptorWrite successfully");
        }
        // descrptor写完成后才能读写数据
        connection.discovering = false;
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt bluetoothgatt, int status) {
        Log.d(connection.LOG_TAG, "onServicesDiscovered method involked.");
        //获得本gatt中的所有服务
        List<BluetoothGattService> services = bluetoothgatt.getServices();
        // Services match either configured UUID by case-insensitive string compare; if several
        // services carry matching characteristics, the last one seen is kept.
        for (BluetoothGattService service : services) {
            // 只处理指定的service
            if (service.getUuid().toString().equalsIgnoreCase(UuidConfig.getServiceUuid1()) || service.getUuid().toString().equalsIgnoreCase(UuidConfig.getServiceUuid2())) {
                //获得本Service中的所有特征
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if (characteristic.getUuid().toString().equalsIgnoreCase(UuidConfig.getReadCharacteristicUuid())) {
                        connection.notifyCharacteristic = characteristic;
                    } else if (characteristic.getUuid().toString().equalsIgnoreCase(UuidConfig.getWriteCharacteristicUuid())) {
                        connection.writeCharacteristic = characteristic;
                    }
                }
            }
        }
        // Both characteristics must be found; otherwise BleDevice.handleServiceNotFound is called
        // and no notification is set up.
        if ((connection.notifyCharacteristic != null) && (connection.writeCharacteristic != null)) {
            System.out.println("找到的readCharacteristic:" + connection.notifyCharacteristic.getUuid().toString());
            System.out.println("找到的writeCharacteristic:" + connection.writeCharacteristic.getUuid().toString());
            // 设置数据内容改变的监听
            connection.gatt.setCharacteristicNotification(connection.notifyCharacteristic, true);
            // 通过Descriptor开启notification
            try{
                // UUID.fromString throws IllegalArgumentException for a malformed configured
                // string; it is caught below, and then neither servicesReady is set nor the thread
                // started.
                BluetoothGattDescriptor descriptor = connection.notifyCharacteristic.getDescriptor(UUID.fromString(UuidConfig.getDescriptorUuid()));
                if (null != descriptor) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The write and its retry loop run on their own thread, so this callback
                    // returns while the thread waits for onDescriptorWrite.
                    WriteDescriptorThread writeDescriptorThread = new WriteDescriptorThread(this, descriptor);
                    writeDescriptorThread.start();
                } else {
                    Log.e(connection.LOG_TAG, "descriptor is null");
                    // With no descriptor the connection is marked ready anyway, with notification
                    // enabled only on the local side by setCharacteristicNotification.
                    connection.servicesReady = true;
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        } else {
            Log.e(connection.LOG_TAG, "未找到符合要求的读写特征");
            BleDevice.handleServiceNotFound(connection);
        }
    }
}
