package com.cylalix.d.reader;

/**
 * How the reader is attached. 0 stands for "not initialised" in DeviceController, so every
 * value here is non-zero.
 */
public final class ConnectionType {
	public static final int AUDIO = 1;
	public static final int BLUETOOTH = 2;
	public static final int USB = 3;

	private ConnectionType() {
	}
}
