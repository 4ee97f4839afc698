package com.cylalix.usb.monitor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.core.api.Device;
import com.cylalix.usb.UsbApi;

/**
 * USB CCID reader backend. init finds the reader (interface 0 of class CCID) and opens it, asking
 * the user for permission first when needed; APDUs go out through UsbApi in 6F frames.
 */
public class UsbMonitor implements Device {
    private static final String TAG = "UsbMonitor";
    private static final String ACTION_USB_PERMISSION = "com.cylalix.usb.USB_PERMISSION";

    private Context context;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                ctx.unregisterReceiver(this);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open();
                } else {
                    Log.d(TAG, "USB permission denied");
                }
            }
        }
    };

    @Override
    public int transmit(byte[] apdu, int apduLen, byte[] recvBuffer, long time) {
        return UsbApi.transceive(apdu, apduLen, recvBuffer, time, usbDevice, connection, false, false);
    }

    /**
     * @return true when the reader is open; false when none is attached or permission is still
     *         being asked for (the reader is opened once the user grants it)
     */
    @Override
    public Object init(Object ctx, Object... objs) {
        context = (Context) ctx;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbDevice = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getInterfaceCount() > 0
                    && device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                usbDevice = device;
                break;
            }
        }
        if (usbDevice == null) {
            Log.d(TAG, "no USB card reader attached");
            return Boolean.FALSE;
        }
        if (!usbManager.hasPermission(usbDevice)) {
            // The system fills in the grant extra, so the intent must stay mutable (API 31+).
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= 33) {
                context.getApplicationContext().registerReceiver(permissionReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(permissionReceiver, filter);
            }
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            usbManager.requestPermission(usbDevice, permissionIntent);
            return Boolean.FALSE;
        }
        return Boolean.valueOf(open());
    }

    private synchronized boolean open() {
        if (connection == null) {
            connection = usbManager.openDevice(usbDevice);
        }
        return connection != null;
    }

    /**
     * Powers the reader's slot on.
     */
    @Override
    public boolean connect(Object target) {
        if (usbDevice == null || !open()) {
            return false;
        }
        byte[] response = new byte[300];
        return UsbApi.powerOn(response, usbDevice, connection) >= 0;
    }

    @Override
    public synchronized boolean disconnect() {
        if (connection != null) {
            connection.releaseInterface(usbDevice.getInterface(0));
            connection.close();
            connection = null;
        }
        return true;
    }

    /**
     * Sends the bare 72 abort header; the reader answers with a 10-byte 81 frame.
     */
    @Override
    public boolean cancel() {
        byte[] response = new byte[300];
        int length = UsbApi.transceive(null, 0, response, 3000L, usbDevice, connection, true, false);
        return length == 10 && response[0] == (byte) 0x81;
    }
}
