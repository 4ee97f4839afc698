/*
 * Runs on its own thread from the reader's error path, stopping the controller's threads and then
 * starting them again.
 */
package com.bbpos.connection;

final class RestartRunnable implements Runnable {
	private ReadThread reader;
	
	RestartRunnable(ReadThread reader) {
		this.reader = reader;
	}

	@Override
	public final void run() {
		this.reader.controller.stopThreads();
        this.reader.controller.startThreads();
	}
}
