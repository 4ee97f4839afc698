package com.bbpos.controller;

/**
 * Set finished once RawBytesTask has handed its bytes to the audio device.
 */
final class RawBytesTracker {
	final BBDeviceController controller;
	volatile boolean finished = false;

	RawBytesTracker(BBDeviceController controller) {
		this.controller = controller;
	}
}
