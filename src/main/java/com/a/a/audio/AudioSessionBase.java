package com.a.a.audio;

import com.a.a.c.FskCodeParams;
import com.lormeza.util.Logger;

import java.io.IOException;

public abstract class AudioSessionBase {
	static Logger logger = Logger.getLogger(AudioSessionBase.class);

	/**
	 * Each FlagLock serves both as the monitor and as the state flag it guards.
	 */
	protected FlagLock captureLock = new FlagLock();

	protected FlagLock playbackLock = new FlagLock();

	protected FlagLock recordFlag = new FlagLock();

	protected AudioDataListener dataListener = null;

	protected FskCodeParams captureConfig = null;

	protected FskCodeParams playbackConfig = null;

	protected volatile boolean finished = false;

	public AudioSessionBase(FskCodeParams captureConfig, FskCodeParams playbackConfig) {
		this.captureConfig = captureConfig;
		this.playbackConfig = playbackConfig;
	}

	protected abstract void doStartCapture(Boolean loopbackEnabled);
	
	protected abstract void doStopCapture();

	protected abstract void doStartPlayback(Boolean bassBoostEnabled);

	public abstract void playAudio(byte[] audioBuffer, int length) throws IOException;

	protected abstract void doStopPlayback();

	/**
	 * Returns false with no side effects if capture is already running. The flag is set before
	 * doStartCapture so the new recording thread sees it true on its first check.
	 */
	public final boolean startCapture(Boolean loopbackEnabled) {
		boolean done = false;
		synchronized (captureLock) {
			if (!captureLock.flag) {
				captureLock.flag = true;
				doStartCapture(loopbackEnabled);
				done = true;
			}
		}
		return done;
	}

	public final void setDataListener(AudioDataListener listener) {
		this.dataListener = listener;
	}

	public final void setRecordEnabled(boolean recording) {
		synchronized (recordFlag) {
			recordFlag.flag = recording;
		}
	}

	/**
	 * True once RecordingTask has released the recorder. doStartCapture sets it back to false.
	 */
	public final boolean isFinished() {

		return finished;
	}

	public final void stopCapture() {
		synchronized (captureLock) {
			if (captureLock.flag) {
				captureLock.flag = false;
				doStopCapture();
			}
		}
	}

	/**
	 * Unlike capture, the flag is set only after doStartPlayback returns.
	 */
	public final boolean startPlayback(Boolean bassBoostEnabled) {
		boolean done = false;
		synchronized (playbackLock) {
			if (!playbackLock.flag) {
				doStartPlayback(bassBoostEnabled);
				playbackLock.flag = true;
				done = true;
			}
		}
		return done;
	}

	public final void stopPlayback() {
		synchronized (playbackLock) {
			if (playbackLock.flag) {
				playbackLock.flag = false;
				doStopPlayback();
			}
		}
	}

	public final boolean isCaptureRunning() {
		return captureLock.flag;
	}

	public final boolean isPlaybackRunning() {
		return playbackLock.flag;
	}

	/**
	 * Clears the flag without calling doStopCapture, so the recorder and its thread are left as
	 * they are.
	 */
	public final void resetCaptureFlag() {
		captureLock.flag = false;
	}

	public final void resetPlaybackFlag() {
		playbackLock.flag = false;
	}

	public final FskCodeParams getCaptureConfig() {
		return captureConfig;
	}

	public final FskCodeParams getPlaybackConfig() {
		return playbackConfig;
	}

}
