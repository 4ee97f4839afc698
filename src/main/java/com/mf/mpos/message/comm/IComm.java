package com.mf.mpos.message.comm;

import android.content.Context;

/**
 * One link to the reader: audio jack (CommAudio) or Bluetooth SPP (CommBluetooth). recv never
 * blocks; it returns only the bytes already received.
 */
public interface IComm {
	public int available();

	public void clear();

	public boolean connect(String address);

	public void destory();

	public void disconnect();

	public void init(Context context);

	public boolean isConnected();

	public int recv(byte[] buf, int offset, int len);

	public int send(byte[] buf, int offset, int len);
}
