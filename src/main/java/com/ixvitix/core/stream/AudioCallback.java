package com.ixvitix.core.stream;

/**
 * Set on FskOutputStream.callback to see each block of PCM it plays.
 */
public interface AudioCallback {
	void onPlayed(byte[] pcm, int length);
}
