/*
 * Holds decoded frames for consumers in a ByteQueue: feed appends a frame of the given length and
 * read removes the oldest one, or returns null if there is none. When constructed with threaded
 * true, it also starts a TimeoutThread. running, enabled and readState are flags that other code
 * such as PacketReader sets.
 */
package com.a.a.c;

import com.lormeza.util.Logger;

public class DataChannel {
	static Logger log = Logger.getLogger(DataChannel.class);
	protected ByteQueue buffer = null;
	protected byte[] lastData = null;
	protected int readState;
	protected ChannelLock holder = new ChannelLock(this, (byte) 0);
	protected boolean enabled = true;
	boolean running = true;

	// 是否启用读取超时线程
	private boolean threaded = false;
	private TimeoutThread timeoutThread = null;

	private int headerSize = 4; // 默认包头信息字节数
	private int pending = 0; // 目前可用的数据大小
	private boolean stopped = false;
	private byte[] header = new byte[5]; // 包头存放
	private int headerPos = 0;

	Integer timeoutMs = 1000;

	public DataChannel(boolean threaded) {
		this.threaded = threaded;
		buffer = new ByteQueue();
		enabled = true;
		if (threaded) {
			timeoutThread = new TimeoutThread(this);
			timeoutThread.setName("input read timeout");
			timeoutThread.start();
		}
	}

	public final int getReadState() {
		return readState;
	}
	
	/**
	 * 放入读取到的数据
	 * 
	 * @param data
	 *            节点数据内容
	 * @param length
	 *            长度
	 */
	public final void feed(byte[] data, int length) {
		
		// length must not exceed data.length; otherwise the data is dropped without notice.
		if (data.length < length) {
			return;
		}
		synchronized (holder) {
			buffer.append(data, length);
		}
	}
	public final void stop()
	{
		running = false;
	}
	
	public final byte[] read() {
		byte[] returnValue = null;
		
		// feed locks holder and read locks buffer, but ByteQueue's append and poll both also lock
		// its NodePool.
		synchronized (buffer) {
			returnValue = buffer.poll();
		}
		return returnValue;
	}

	public final void disable() {
		enabled = false;
	}

}
