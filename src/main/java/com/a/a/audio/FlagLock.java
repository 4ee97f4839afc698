package com.a.a.audio;

/**
 * A boolean that is also the monitor guarding it.
 */
public class FlagLock {
	public volatile boolean flag = false;
}
