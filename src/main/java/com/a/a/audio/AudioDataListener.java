package com.a.a.audio;

/**
 * Receives each block AudioPipe records. The array is reused for the next block, so copy what
 * must be kept.
 */
public interface AudioDataListener {
	void onAudioData(byte[] data);
}
