package com.ixvitix.core.device;

import com.a.a.c.FskCodeParams;

import java.io.IOException;

/**
 * The phone's audio jack as the FSK streams use it: playback of encoded tones, capture of the
 * reader's tones.
 */
public interface AudioDevice {

	boolean isPlayOpened();

	/**
	 * Frees the playback line before openPlay.
	 */
	void preparePlay();

	/**
	 * Starts playback, with bass boost when asked. False when it was already open.
	 */
	boolean openPlay(boolean bassBoost);

	void closePlay();

	/**
	 * Plays length bytes of 16-bit PCM and returns when they have been played.
	 */
	void writePlayData(byte[] data, int length) throws IOException;

	boolean isRecordOpened();

	/**
	 * Starts capture, handing each block to the data listener. In loopback mode the recorder runs
	 * without pause. False when capture was already running.
	 */
	boolean openRecord(boolean loopback);

	void closeRecord();

	/**
	 * Turns reading of the recorder on or off while capture stays open.
	 */
	void setRecordEnabled(boolean enabled);

	void setDataListener(DataListener listener);

	/**
	 * Tones of the playback direction.
	 */
	FskCodeParams getEncodeParams();

	/**
	 * Tones of the capture direction.
	 */
	FskCodeParams getDecodeParams();

	/**
	 * Format of recorded WAV files: the capture direction.
	 */
	FskCodeParams getWaveParams();

	/**
	 * Watches the capture opened by openRecord and returns when the record is closed or capture
	 * has stopped by itself.
	 */
	void runRecord();
}
