package com.a.a.b;

/**
 * Receives the devices a Bluetooth scan finds.
 */
public interface ScanListener {
	void onDeviceFound(DeviceInfo device);
}
