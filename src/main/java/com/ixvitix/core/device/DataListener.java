package com.ixvitix.core.device;

/**
 * Receives each block of 16-bit PCM an AudioDevice records. The array may be reused for the next
 * block.
 */
public interface DataListener {
	void onData(byte[] data);
}
