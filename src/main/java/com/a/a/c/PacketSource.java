package com.a.a.c;

/**
 * Turns captured audio into packets for a DataChannel.
 */
public interface PacketSource {
	/**
	 * Decodes until stop is called.
	 */
	void readLoop();

	/**
	 * New decoding parameters.
	 */
	void setListener(FskCodeParams params);

	void stop();
}
