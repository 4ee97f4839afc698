package com.bbpos.controller;

import com.bbpos.connection.BluetoothVersion;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The serial link of a reader built into the terminal: opens the port's device file and hands its
 * two streams to the controller's SERIAL mode.
 */
final class SerialController {
	static final String PORT = "/dev/ttyS1";

	private final BBDeviceController controller;

	SerialController(BBDeviceController controller) {
		this.controller = controller;
	}

	void open() throws IOException {
		FileInputStream in = new FileInputStream(PORT);
		FileOutputStream out;
		try {
			out = new FileOutputStream(PORT);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		controller.onSerialStreams(in, out);
	}

	void close() {
		ModeController.stopMode(BluetoothVersion.SERIAL);
	}
}
