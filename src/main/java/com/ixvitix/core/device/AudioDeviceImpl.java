package com.ixvitix.core.device;

import com.a.a.audio.AudioDataListener;
import com.a.a.audio.AudioPipe;
import com.a.a.c.FskCodeParams;
import com.lormeza.core.db.CardConfig;
import com.lormeza.util.Logger;

import java.io.IOException;

/**
 * AudioDevice over an AudioPipe (AudioRecord and AudioTrack).
 */
public class AudioDeviceImpl implements AudioDevice, AudioDataListener {

	static Logger log = Logger.getLogger(AudioDeviceImpl.class);

	private final AudioPipe pipe;
	private DataListener dataListener;
	private volatile boolean recordOpened = false;

	/**
	 * @param captureParams
	 *            tones the reader sends to the phone
	 * @param playbackParams
	 *            tones the phone sends to the reader
	 */
	public AudioDeviceImpl(FskCodeParams captureParams, FskCodeParams playbackParams, CardConfig config) {
		pipe = new AudioPipe(captureParams, playbackParams, config);
		pipe.setDataListener(this);
	}

	@Override
	public void onAudioData(byte[] data) {
		dataListener.onData(data);
	}

	@Override
	public boolean isPlayOpened() {
		return pipe.isPlaybackRunning();
	}

	@Override
	public void preparePlay() {
		pipe.stopPlayback();
	}

	@Override
	public boolean openPlay(boolean bassBoost) {
		return pipe.startPlayback(bassBoost);
	}

	@Override
	public void closePlay() {
		pipe.stopPlayback();
	}

	@Override
	public void writePlayData(byte[] data, int length) throws IOException {
		pipe.playAudio(data, length);
	}

	@Override
	public boolean isRecordOpened() {
		return recordOpened;
	}

	/**
	 * The data listener must be set first.
	 */
	@Override
	public boolean openRecord(boolean loopback) {
		recordOpened = pipe.startCapture(loopback);
		return recordOpened;
	}

	@Override
	public void closeRecord() {
		recordOpened = false;
		pipe.stopCapture();
	}

	@Override
	public void setRecordEnabled(boolean enabled) {
		pipe.setRecordEnabled(enabled);
	}

	@Override
	public void setDataListener(DataListener listener) {
		this.dataListener = listener;
	}

	@Override
	public FskCodeParams getEncodeParams() {
		return pipe.getPlaybackConfig();
	}

	@Override
	public FskCodeParams getDecodeParams() {
		return pipe.getCaptureConfig();
	}

	@Override
	public FskCodeParams getWaveParams() {
		return pipe.getCaptureConfig();
	}

	@Override
	public void runRecord() {
		while (recordOpened && pipe.isCaptureRunning()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		if (recordOpened) {
			log.warn("capture stopped by itself");
			recordOpened = false;
		}
	}
}
