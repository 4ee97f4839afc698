/*
 * Posted by postResetTask; when run, it calls the listener's onResetTask on the controller's
 * handler thread.
 */
package com.bbpos.controller;

final class ResetTaskRunnable implements Runnable {
	private BBDeviceController controller;
 	
	ResetTaskRunnable(BBDeviceController controller) {
		this.controller = controller;
	}
	
	@Override
	public final void run() {
		this.controller.listener.onResetTask();
	}
}
