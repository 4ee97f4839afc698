package com.ixvitix.core.stream;

/**
 * Set on AudioReader.listener to see the audio blocks it receives.
 */
public interface ReaderListener {
	void onAudio(byte[] data, int length);
}
