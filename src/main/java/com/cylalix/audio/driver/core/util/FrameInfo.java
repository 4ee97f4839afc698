/*
 * A plain mutable holder for framing state and audio parameters; every field starts at zero or
 * false, and no logic is attached.
 */
package com.cylalix.audio.driver.core.util;

/**
 * 组帧信息
 * 
 */
public final class FrameInfo {

	public boolean ready = false;
	public boolean running = false;
	public int sampleRate = 0;
	public int offset = 0;
	public int count = 0;
	public int frameSize = 0;

	public short channel = 0;

}
