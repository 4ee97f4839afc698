package com.bbpos.card;

import android.media.AudioManager;

/**
 * Mutes the music stream once the reader is removed.
 */
final class VolumeResetTask implements Runnable {
	private final AudioManager audioManager;

	VolumeResetTask(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public final void run() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}
}
