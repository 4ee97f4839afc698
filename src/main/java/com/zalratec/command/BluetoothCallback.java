package com.zalratec.command;

/**
 * What SerialChannel reports to its owner.
 */
public interface BluetoothCallback {

	/** A receive waited its whole time without a reply. */
	void onTimeout();

	/** A whole frame with a good checksum arrived: its payload. */
	void onFrame(byte[] payload);
}
