package com.bbpos.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import com.bbpos.connection.BluetoothVersion;
import com.bbpos.connection.WisePadController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The link mode BBDeviceController is in, shared by every instance. Bluetooth links are opened on
 * the controller's device, once it exists, on a thread of their own.
 */
final class ModeController {
	private static BluetoothVersion currentMode = BluetoothVersion.NONE;
	static boolean busy = false;
	static boolean waiting = false;
	private static String inputMode;
	private static InputStream serialInput;
	private static OutputStream serialOutput;
	static Hashtable<String, Object> audioParams;

	final BBDeviceController controller;

	ModeController(BBDeviceController controller) {
		this.controller = controller;
	}

	static void reset() {
		currentMode = BluetoothVersion.NONE;
		busy = false;
		waiting = false;
	}

	static BluetoothVersion getCurrentMode() {
		return currentMode;
	}

	static void setInputMode(String mode) {
		inputMode = mode;
	}

	/**
	 * Enters mode and opens its link: socket for BLUETOOTH_2, gatt and characteristic for
	 * BLUETOOTH_4, params for AUDIO, the two streams for SERIAL.
	 */
	void startMode(BluetoothVersion mode, final BluetoothSocket socket, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
			GattCallbackHandler callbackHandler, Object value, Hashtable<String, Object> params, InputStream in, OutputStream out) {
		currentMode = mode;
		if (mode == BluetoothVersion.BLUETOOTH_2) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					controller.waitForDevice();
					if (currentMode != BluetoothVersion.BLUETOOTH_2) {
						return;
					}
					WisePadController.startBluetooth2Device(socket.getRemoteDevice());
				}
			}).start();
		} else if (mode == BluetoothVersion.BLUETOOTH_4) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					controller.waitForDevice();
					if (currentMode != BluetoothVersion.BLUETOOTH_4) {
						return;
					}
					WisePadController.startBluetooth4(new Bluetooth4Callback(gatt, characteristic, callbackHandler));
				}
			}).start();
		} else if (mode == BluetoothVersion.AUDIO) {
			audioParams = params;
			if (BBDeviceController.audioDevice == null) {
				BBDeviceController.audioDevice = new com.bbpos.card.AudioDevice(controller.context, controller, controller.listener);
			}
		} else if (mode == BluetoothVersion.SERIAL) {
			serialInput = in;
			serialOutput = out;
		}
	}

	/**
	 * Leaves mode if it is the current one, closing its link. The mode is cleared first, so a
	 * device that calls back into the controller finds it already left.
	 */
	static void stopMode(BluetoothVersion mode) {
		if (currentMode != mode) {
			return;
		}
		currentMode = BluetoothVersion.NONE;
		if (mode == BluetoothVersion.BLUETOOTH_2 && BBDeviceController.device != null) {
			WisePadController.stopBluetooth2();
		} else if (mode == BluetoothVersion.BLUETOOTH_4 && BBDeviceController.device != null) {
			WisePadController.stopBluetooth4();
		} else if (mode == BluetoothVersion.AUDIO) {
			audioParams = null;
		} else if (mode == BluetoothVersion.SERIAL) {
			try {
				if (serialInput != null) {
					serialInput.close();
				}
				if (serialOutput != null) {
					serialOutput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			serialInput = null;
			serialOutput = null;
		}
	}

	/**
	 * Hands the transaction to a job that waits for the device and then starts it there.
	 */
	static boolean startTransaction(final Hashtable<String, Object> value) {
		final BBDeviceController controller = ControllerSettings.controller;
		new Thread(new Runnable() {
			@Override
			public void run() {
				controller.waitForDevice();
				controller.startTransaction(value);
			}
		}).start();
		return true;
	}
}
