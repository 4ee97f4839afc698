package com.bbpos.controller;

/**
 * Hands raw bytes to the audio device on the controller's handler, then marks the tracker finished.
 */
final class RawBytesTask implements Runnable {
	private final BBDeviceController controller;
	private final RawBytesTracker tracker;
	private final byte[] bytes;

	RawBytesTask(BBDeviceController controller, RawBytesTracker tracker, byte[] bytes) {
		this.controller = controller;
		this.tracker = tracker;
		this.bytes = bytes;
	}

	public final void run() {
		if (BBDeviceController.audioDevice != null) {
			BBDeviceController.audioDevice.sendRawBytes(bytes);
			tracker.finished = true;
		}
	}
}
