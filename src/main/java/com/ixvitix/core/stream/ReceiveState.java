package com.ixvitix.core.stream;

/**
 * What an AudioReader last received. code is 1 after data and 2 after a frame that failed its
 * check; paused makes the reader drop what it records.
 */
public final class ReceiveState {
	public static final int CODE_DATA = 1;
	public static final int CODE_BAD_DATA = 2;

	volatile boolean paused = false;
	volatile int code = 0;

	public int getCode() {
		return code;
	}
}
