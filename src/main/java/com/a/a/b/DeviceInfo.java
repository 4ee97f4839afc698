package com.a.a.b;

/**
 * A Bluetooth device found by a scan.
 */
public class DeviceInfo {
	public String name;
	public String address;
}
