package com.a.a.c;

/**
 * The monitor DataChannel.feed appends under; in threaded mode TimeoutThread wakes the threads
 * waiting on it.
 */
final class ChannelLock {
	final DataChannel owner;

	ChannelLock(DataChannel owner, byte unused) {
		this.owner = owner;
	}
}
