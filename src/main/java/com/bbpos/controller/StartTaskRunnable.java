/*
 * Posted by postStartTask so that the listener's onStartTask runs on the controller's handler
 * thread.
 */
package com.bbpos.controller;

final class StartTaskRunnable implements Runnable {
	private BBDeviceController controller;
 	
	StartTaskRunnable(BBDeviceController controller) {
		this.controller = controller;
	}
	
	@Override
	public final void run() {
		this.controller.listener.onStartTask();
	}
}
