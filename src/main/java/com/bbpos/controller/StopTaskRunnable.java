/*
 * Posted by postStopTask; it delivers the listener's onStopTask on the controller's handler
 * thread.
 */
package com.bbpos.controller;

final class StopTaskRunnable implements Runnable {
	private BBDeviceController controller;
 	
	StopTaskRunnable(BBDeviceController controller) {
		this.controller = controller;
	}
	
	@Override
	public final void run() {
		this.controller.listener.onStopTask();
	}
}
