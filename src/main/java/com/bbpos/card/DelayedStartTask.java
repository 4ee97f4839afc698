/*
 * Sleeps 100 ms, then starts the holder's controller connection; an interrupt only ends the wait
 * early.
 */
package com.bbpos.card;

final class DelayedStartTask implements Runnable {
	private DeviceHolder holder;

	DelayedStartTask(DeviceHolder t) {
		super();
		holder = t;
	}

	public final void run() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		holder.controller.startConnection();
	}

}
