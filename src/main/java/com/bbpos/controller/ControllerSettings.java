package com.bbpos.controller;

/**
 * Settings shared by every BBDeviceController. controller is the newest instance.
 */
public final class ControllerSettings {
	public static BBDeviceController controller;
	/**
	 * Steps below the music stream's maximum that the audio-jack volume is set to.
	 */
	public static int volumeOffset = 0;
	/**
	 * When set, the volume is applied 300 ms later by VolumeRestoreTask.
	 */
	public static boolean delayVolumeAdjust = false;

	private ControllerSettings() {
	}
}
