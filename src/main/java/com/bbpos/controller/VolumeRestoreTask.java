/*
 * Delayed form of the last branch of adjustVolume, posted 300 ms later when delayVolumeAdjust is
 * set. It sets the music volume to the maximum minus volumeOffset, reads it back, and on a
 * mismatch posts one VolumeRestoreRetryTask through the controller's handler.
 */
package com.bbpos.controller;

import android.media.AudioManager;

final class VolumeRestoreTask implements Runnable {
	private final AudioManager volumeManager;

	private BBDeviceController controller;
 	
	VolumeRestoreTask(BBDeviceController controller, final AudioManager volumeManager) {
		this.controller = controller;
	    this.volumeManager = volumeManager;
	}
	
	@Override
	public final void run() {
		volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerSettings.volumeOffset, 0);
		if(volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerSettings.volumeOffset) {
			controller.handler.post(new VolumeRestoreRetryTask(volumeManager));
		}
	}
}
