/*
 * Process-wide static Bluetooth state shared by the callback, dialog and listeners: connection
 * state, where only 1 means connected, toast and dialog modes that start at 1, a busy flag, a
 * pending message, a reconnect flag, the default adapter and the devices found in the current
 * scan.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BluetoothState
{
    private static int connState;

    private static int toastMode;
    private static int dialogMode;
    private static boolean busy;
    private static String pendingMessage;

    public static boolean reconnectEnabled;

    /**
     * Keyed by device address in first-seen order; a repeated address replaces the device but
     * keeps its position.
     */
    private static Map discoveredDevices;

    public static BluetoothAdapter adapter;

    static
    {
        connState = 0;

        toastMode = 1;
        dialogMode = 1;
        busy = false;
        pendingMessage = null;

        reconnectEnabled = false;

        discoveredDevices = new LinkedHashMap();

        // Null on hardware without Bluetooth, which is why every adapter call below checks for it.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static void setConnState(int state)
    {
        connState = state;
    }

    public static void addDiscoveredDevice(BluetoothDevice device)
    {
        discoveredDevices.put(device.getAddress(), device);
    }

    public static void setPendingMessage(String msg)
    {
        pendingMessage = msg;
    }

    public static void setBusy(boolean b)
    {
        busy = b;
    }

    public static boolean cancelDiscovery()
    {
        return adapter == null ? false : adapter.cancelDiscovery();
    }

    public static void setToastMode(int mode)
    {
        toastMode = mode;
    }

    public static boolean startDiscovery()
    {
        // The map is emptied even when no scan starts, e.g. when the adapter is null or turned
        // off.
        discoveredDevices.clear();
        return adapter == null ? false : adapter.isEnabled() ? adapter.startDiscovery() : false;
    }

    public static Map getDiscoveredDevices()
    {
        return discoveredDevices;
    }

    public static void setDialogMode(int mode)
    {
        dialogMode = mode;
    }

    public static boolean isConnected()
    {
        return connState == 1;
    }

    public static boolean isToastEnabled()
    {
        return toastMode == 1;
    }

    public static boolean isBusy()
    {
        return busy;
    }

    public static int getDialogMode()
    {
        return dialogMode;
    }
}
