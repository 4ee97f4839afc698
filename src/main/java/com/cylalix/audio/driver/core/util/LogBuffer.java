/*
 * Keeps recent messages in one process-wide queue, guarded by locking on the queue. append adds a
 * message and drops the oldest once there are more than 20. dump drains the queue into one string,
 * so each message is returned only once.
 */
package com.cylalix.audio.driver.core.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 用于记录最新的20条日志
 * 
 */
public final class LogBuffer {

	private static Queue entries = new LinkedList();

	/**
	 * 获取日志信息
	 */
	public static String dump() {
		StringBuffer buff = new StringBuffer();
		synchronized (entries) {
			while (!entries.isEmpty()) {
				buff.append((String) entries.poll());
				buff.append(" ");
			}
		}
		// Returns just "stack:" when the queue is empty; otherwise each message is followed by a
		// space.
		return "stack:" + buff.toString();
	}

	/**
	 * 存储日志信息
	 */
	public static void append(String message) {
		synchronized (entries) {
			entries.add(message);
			if (entries.size() > 20) {
				entries.poll();
			}
		}
	}
}
