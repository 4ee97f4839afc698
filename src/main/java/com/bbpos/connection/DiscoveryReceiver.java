/*
 * Handles system broadcasts for ProtocolVersion, driving classic Bluetooth search and watching the
 * link. Found devices are filtered by name, address and type. In state 1 the first match is
 * connected at once; in state 2 matches are gathered into a list reported to WisePadController.
 * When discovery ends it reports failure in state 1 and restarts in state 2. Adapter shutdown or
 * an ACL disconnect of the connected device tears the link down, and the end of a bond attempt
 * wakes ConnectTask through ProtocolVersion.bondLock.
 */
package com.bbpos.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

final class DiscoveryReceiver extends BroadcastReceiver {
    private ProtocolVersion controller;

    DiscoveryReceiver(ProtocolVersion p) {
        this.controller = p;
    }

    @Override
    public final void onReceive(Context pContext, Intent pIntent) {
        String action = pIntent.getAction();
        if (action.equals("android.bluetooth.device.action.FOUND")) {
            BluetoothDevice device = pIntent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // Devices without a name or an address are skipped; every later name check relies on
            // the name being set.
            if (device.getName() == null) {
                return;
            } else if (device.getAddress() == null) {
                return;
            }

            WisePadController wisePad = controller.listener;
            StringBuilder sb = new StringBuilder();
            sb.append(device.getName());
            sb.append(" ");
            sb.append(device.getAddress());
            WisePadController.isDebugEnabled();

            // Names ending in "LE" are skipped in every state.
            if (!device.getName().endsWith("LE")) {
                // Only addresses whose last byte is a multiple of four are considered
                String mac = device.getAddress();
                // The last two hex digits of the address are parsed. For example "...:5C" gives
                // 92, and 92 & 3 = 0 passes; "...:5D" gives 93, and 93 & 3 = 1 is skipped.
                short bitMask = Short.parseShort(mac.substring(mac.length() - 2, mac.length()), 16);
                bitMask &= 0x03;
                if (bitMask == 0) {
                    // With no filters set, no found device is acted on.
                    if (controller.deviceNameFilters != null) {
                        // Classic, dual mode or unknown device types only
                        if (Build.VERSION.SDK_INT < 18 || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL || device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                            // On API levels below 18 the type is not checked, because getType
                            // needs API 18. In state 1 a device whose name contains any filter,
                            // ignoring case, starts a connection; a device that matches none is
                            // ignored.
                            if (controller.state == 1) {
                                for (int i = 0; i < controller.deviceNameFilters.length; i++) {
                                    boolean deviceFound = (device != null && device.getName() != null && device
                                            .getName()
                                            .toLowerCase(Locale.ENGLISH)
                                            .contains(
                                                    controller.deviceNameFilters[i]
                                                            .toLowerCase(Locale.ENGLISH)));
                                    if (deviceFound) {
                                        // Several FOUND broadcasts can match. Checking and setting
                                        // state 3 under discoveryLock lets only the first one
                                        // connect; later ones return here.
                                        synchronized (ProtocolVersion.discoveryLock) {
                                            if (controller.state == 3) {
                                                return;
                                            }
                                            controller.setState(3);
                                        }
                                        if (controller.bluetoothAdapter.isDiscovering()) {
                                            controller.bluetoothAdapter.cancelDiscovery();
                                        }
                                        WisePadController wp = controller.listener;
                                        WisePadController.notifyEmpty();
                                        controller.connect(device);
                                        return;
                                    }
                                }
                                return;
                            } else if (controller.state == 2) {
                                // State 2: a device whose address is already in the list is
                                // ignored, so each device appears once.
                                for (int i = 0; i < controller.discoveredDevices.size(); i++) {
                                    if (((BluetoothDevice) controller.discoveredDevices.get(i)).getAddress().equals(device.getAddress())) {
                                        return;
                                    }
                                }
                                for (int i = 0; i < controller.deviceNameFilters.length; i++) {
                                    boolean deviceFound = device.getName().toLowerCase(
                                            Locale.ENGLISH).contains(
                                            controller.deviceNameFilters[i].toLowerCase(
                                                    Locale.ENGLISH));
                                    if (deviceFound) {
                                        // Each new matching device is added, and the whole list is
                                        // reported every time.
                                        controller.discoveredDevices.add(device);
                                        WisePadController wp = controller.listener;
                                        WisePadController.notifyItems(controller.discoveredDevices);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
            // In state 1, discovery ending means no matching reader was found. The mode resets to
            // NONE, the receiver unregisters itself (a failure to do so is ignored) and
            // WisePadController.notifyGeneric is called.
            if (controller.state == 1) {
                WisePadController wisePad = controller.listener;
                WisePadController.setMode(BluetoothVersion.NONE);
                try {
                    pContext.unregisterReceiver(controller.discoveryReceiver);
                    controller.discoveryReceiver = null;
                } catch (Exception ex) {

                }
                WisePadController wp = controller.listener;
                WisePadController.notifyGeneric();
            } else if (controller.state == 2) {
                // In state 2 discovery starts again, so the list keeps growing until the search is
                // stopped.
                controller.bluetoothAdapter.startDiscovery();
            }
        } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            // When the adapter goes off, the link is torn down and any pending command is dropped.
            if (controller.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF || controller.bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF || controller.bluetoothAdapter.getState() == BluetoothAdapter.STATE_DISCONNECTED || controller.bluetoothAdapter.getState() == BluetoothAdapter.STATE_DISCONNECTING) {
                controller.teardown();
                controller.clearPendingCommand();
            }
        } else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            BluetoothDevice device = pIntent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // Only a disconnect of the connected device counts, and only when the link is not
            // already disconnecting (7) or idle (0).
            if (ProtocolVersion.connectedDevice != null && ProtocolVersion.connectedDevice.getAddress().equals(device.getAddress())) {
                if (controller.state != 7 && controller.state != 0) {
                    controller.teardown();
                    controller.clearPendingCommand();
                }
            }
        } else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED")) {
            BluetoothDevice device = pIntent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (ProtocolVersion.connectedDevice != null && device != null && ProtocolVersion.connectedDevice.getAddress().equals(device.getAddress())
                    && controller.state != 7 && controller.state != 0) {
                controller.teardown();
                controller.clearPendingCommand();
            }
        } else if (action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
            int prevState = pIntent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", -1);
            int newState = pIntent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
            // Only the end of a bond attempt, BONDING to BONDED or NONE, releases ConnectTask.
            // Missing extras read as -1 and change nothing.
            if (prevState == BluetoothDevice.BOND_BONDING) {
                if (newState == BluetoothDevice.BOND_BONDED || newState == BluetoothDevice.BOND_NONE) {
                    synchronized (ProtocolVersion.bondLock) {
                        ProtocolVersion.bondLock.notify();
                    }
                }
            }
        }
    }
}
