package com.bbpos.controller;

import android.media.AudioManager;

/**
 * Single retry of holding the music stream at 0. Flag 1 is AudioManager.FLAG_SHOW_UI.
 */
final class ZeroVolumeRetryTask implements Runnable {
	private final AudioManager volumeManager;

	ZeroVolumeRetryTask(final AudioManager volumeManager) {
		this.volumeManager = volumeManager;
	}

	@Override
	public final void run() {
		volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 1);
	}
}
