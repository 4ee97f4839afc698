package com.a.a.c;

/**
 * For a threaded DataChannel: every timeoutMs, wakes whoever waits on the channel's lock, so a
 * waiting reader can check its own deadline even when no data comes. Ends when the channel stops.
 */
final class TimeoutThread extends Thread {
	final DataChannel channel;

	TimeoutThread(DataChannel channel) {
		this.channel = channel;
		setDaemon(true);
	}

	@Override
	public final void run() {
		while (channel.running) {
			try {
				Thread.sleep(channel.timeoutMs);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (channel.holder) {
				channel.holder.notifyAll();
			}
		}
	}
}
