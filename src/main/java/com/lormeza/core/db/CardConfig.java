package com.lormeza.core.db;

/**
 * Per-phone audio settings for the audio-jack readers, as strings. AudioLink, AudioPipe and the
 * FSK decoder read them; TerminalController, CardCommander and LormeZaController fill them from
 * a TB_PHONE_PARAMETER row or leave the defaults below.
 */
public class CardConfig {
	/** Samples of carrier sent before each encoded chunk. */
	public String headLength = "500";
	/** Capture sample rate (AudioLink swaps the names: it sets the input tone from this). */
	public String outputRate = "8000";
	/** "1" opens the streams with recording on: bass boost on playback, loopback capture. */
	public String audioEffect = "0";
	/** "0": the reader is active only around each send and receive. */
	public String mode = "0";
	public String deviceModel = "unknow";
	public String deviceName = "unknow";
	/** Playback sample rate. */
	public String inputRate = "8000";
	public String fullDuplex = "1";
	/** Multiplies the tone frequencies and the baud rate. */
	public String gain = "1";
	public String recordChannels = "1";
	/** "0": the FSK decoder zeroes samples under the silence level before finding crossings. */
	public String sampleMode = "0";
	/** Flags for AudioManager.setStreamVolume. */
	public String gainMode = "4";
	public String polarity = "1";
	public String outputLevel = "100";
	/** "1": capture reads only after playAudio has sent its samples. */
	public String recordSetting = "0";
	/** Milliseconds AudioPipe waits after playing, on top of 70 ms and the play time. */
	public String extraDelay = "0";
}
