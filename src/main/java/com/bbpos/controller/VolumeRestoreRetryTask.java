/*
 * Makes one more attempt to set the music volume to the maximum minus volumeOffset, posted when a
 * first set did not stick; it does not check again.
 */
package com.bbpos.controller;

import android.media.AudioManager;

final class VolumeRestoreRetryTask implements Runnable {
	private final AudioManager volumeManager;
	
	VolumeRestoreRetryTask(final AudioManager volumeManager) {
	    this.volumeManager = volumeManager;
	}
	
	@Override
	public final void run() {
		// Flag 1 is AudioManager.FLAG_SHOW_UI, so this attempt shows the system volume panel.
		volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerSettings.volumeOffset, 1);
	}
}
