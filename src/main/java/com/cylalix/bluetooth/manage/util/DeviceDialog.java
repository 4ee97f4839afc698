/*
 * Builds the device-picker dialog and owns the static state that its listeners, threads and the
 * manager callback share. The constructor registers BlueToothReceiver for discovery and ACL
 * broadcasts, resets the device list and connected flag, and wires the list and buttons to the
 * select, rescan and connect listeners. It must run before addDevices, which needs the list, and
 * its receiver stays registered until unregister is called.
 */
package com.cylalix.bluetooth.manage.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.ArrayAdapter;

import com.cylalix.bluetooth.BluetoothClient;
import com.cylalix.bluetooth.manage.BluetoothManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * 现在只能每次扫描到的设备都添加进来，因此，在点击刷新后，不仅要删除之前显示的蓝牙设备，还要删除之前存储的蓝牙设备
 */
public final class DeviceDialog {

	public static ArrayAdapter deviceAdapter = null;
	public static ProgressDialog progressDialog = null;

	public static Dialog dialog = null;

	private Context context;

	BluetoothDevice selectedDevice;

	/**
	 * Volatile because BlueToothReceiver writes it while ConnectWaitThread polls it from another
	 * thread.
	 */
	public static volatile boolean connected = false;

	Handler handler;
	BluetoothManager manager = null;

	private BroadcastReceiver receiver;

	/**
	 * The same list backs deviceAdapter, so changes show after notifyDataSetChanged.
	 */
	public static ArrayList devices;

	public DeviceDialog(BluetoothManager bm, Context c, Handler h) {
		context = c;
		manager = bm;
		handler = h;
		receiver = new BlueToothReceiver(handler);

		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_FOUND);
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

		c.registerReceiver(receiver, intent);

		devices = new ArrayList();
		connected = false;

		deviceAdapter = new ArrayAdapter(c,
				android.R.layout.select_dialog_singlechoice, devices);

		dialog = new AlertDialog.Builder(c).setTitle("请选择蓝牙设备")
				.setSingleChoiceItems(deviceAdapter, -1, new DeviceSelectListener(this))
				.setPositiveButton("重新扫描", new RescanClickListener(this))
				.setNegativeButton("确定连接", new ConnectClickListener(this))
				.setOnCancelListener(new CancelListener(this)).create();
	}

	public static void addDevices(Map newDevices) {
		ArrayList tempDevices = devices;
		String[] tempkeys = (String[]) newDevices.keySet()
				.toArray(new String[0]);
		for (String tempkey : tempkeys) {
			BluetoothDevice device = (BluetoothDevice) newDevices.get(tempkey);
			if (device == null) {
				continue;
			}
			String name = device.getName();
			String address = device.getAddress();
			DeviceItem deviceItem = new DeviceItem(name, address, device);
			// Devices whose name is null are skipped for this call; because the full map is passed
			// again on each find, they can be added later.
			if (name != null && address != null && device != null) {
				int index = -1;
				for (int i = 0; i < tempDevices.size(); i++) {
					DeviceItem di = (DeviceItem) tempDevices.get(i);
					if (di.getAddress().equals(address)) {
						index = i;
						break;
					}
				}

				// New addresses are appended; a known address keeps its row and name and only
				// swaps in the new device object. E.g. rows [addr1] with map {addr1, addr2} become
				// [addr1 (updated), addr2].
				if (index < 0) {
					devices.add(deviceItem);
				} else {
					DeviceItem di = (DeviceItem) devices.get(index);
					di.setDevice(device);
				}
			}
		}
		// The list changes regardless, but the adapter is told only when state is connected.
		if (BluetoothState.isConnected() && deviceAdapter != null) {
			deviceAdapter.notifyDataSetChanged();
		}
	}

	public static boolean stopScan() {
		return BluetoothState.cancelDiscovery();
	}

	public static void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so repeat calls do nothing.
			progressDialog = null;
		}
	}

	public final void unregister() {
		try {
			// Failures, such as the receiver not being registered, are ignored.
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	public final void showProgress(String note_info) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("提示");
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.setCancelable(false);
		progressDialog
				.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(note_info);
		progressDialog.show();
	}

	public final void release() {
		if (BluetoothState.isConnected()) {
			// Message 7 goes out only when state is connected; the client is disconnected either
			// way.
			handler.obtainMessage(7).sendToTarget();
		}
		BluetoothClient.disconnect();
	}

}
