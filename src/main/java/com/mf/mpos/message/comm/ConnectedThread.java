/*
 * Reads a connected Bluetooth socket on its own thread and buffers each received byte in a queue.
 * The owner drains that queue through available, read and clear. start sets the owner's isrecv
 * flag and launches the thread, and run reads up to 4096 bytes at a time while isrecv holds. An
 * IOException marks the owner's isACL_DISCONNECTED and ends the loop. stop clears isrecv, closes
 * the socket and waits for status to turn 1.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectedThread implements Runnable{
	final CommBluetooth commBluetooth;
	private Thread thread;
	protected BluetoothSocket mmSocket;
	private InputStream mmInStream;
	int mRxBytes = 0;
	/**
	 * Holds boxed Byte values. A concurrent queue is used because run adds on the reader thread
	 * while read polls on the caller's thread.
	 */
	ConcurrentLinkedQueue queueData = new ConcurrentLinkedQueue(); 
	/**
	 * 0 while run is looping and 1 once it has left the loop; stop polls this value.
	 */
	int status = 0;
	int readindex = 0;
	public ConnectedThread(CommBluetooth commBluetooth,BluetoothSocket socket) {
		this.commBluetooth = commBluetooth;
		thread = null;
		thread = new Thread(this, socket.getRemoteDevice().toString());
		mmSocket = socket;
		InputStream tmpIn = null;
		try {
			tmpIn = socket.getInputStream();
			Log.i(commBluetooth.TAG, "[ConnectedThread] Constructure: Set up bluetooth socket i/o stream");
		} catch (IOException e) {
			Log.e(commBluetooth.TAG, "[ConnectedThread] temp sockets not created", e);
		}
		mmInStream = tmpIn;
		tmpIn = null;
	}
	
	public int available()
	{
		return queueData.size();
	}
	
	public void clear()
	{
		queueData.clear();
	}
	
	public int read(byte[] buf, int offset, int len)
	{
		int i;
		// Returns at once with however many bytes were queued, up to len, possibly 0.
		for (i=0;i<len&&!queueData.isEmpty();i++)
			buf[offset+i] = (Byte)(queueData.poll());
		return i;
	}
	
	public void run() {
		Log.d(commBluetooth.TAG, "BEGIN ConnectedThread" + this);
		byte[] buffer = new byte[4096];
		int recvlen;
		status = 0;
		// Discards stale bytes so each connection starts with an empty queue.
		clear();
		while (commBluetooth.isrecv) {
			try {
				Log.i(commBluetooth.TAG, "read start");
				Log.i(commBluetooth.TAG,"mmInStream.read queueData.size(): "+queueData.size());
				recvlen = mmInStream.read(buffer, 0, 4096);
				if (recvlen > 0) {
					// Bytes are queued one at a time in arrival order, and only positive read
					// counts add anything.
					for (int i =0;i<recvlen; i++)
					{
						queueData.add(buffer[i]);
					}
				}
				Log.i(commBluetooth.TAG, "[ConnectedThread] read bytes: " + recvlen );
			} catch (IOException e) {
				Log.w(commBluetooth.TAG, "[ConnectedThread] connection lost", e);
				Log.w(commBluetooth.TAG,"[ConnectedThread] disconnect the socket");
				commBluetooth.isACL_DISCONNECTED = true;
				break;
			}
		}
		status = 1;
	}
	
	public void start() {
		// isrecv is set before the thread starts, so the loop in run sees true on entry.
		commBluetooth.isrecv = true;
		thread.start();
	}

	public void stop() {
		commBluetooth.isrecv = false;
		// Closing the socket ends the blocked read at once; the poll below then only waits for
		// the loop to exit, at most 100 × 100 ms.
		try {
			mmSocket.close();
		} catch (IOException e) {
			Log.w(commBluetooth.TAG, "[ConnectedThread] close", e);
		}
		int i = 100;
		while(status!=1&&i>0)
		{
			Misc.Sleep(100);
			Log.w(commBluetooth.TAG,"ConnectedThread stop wait status "+status);
			i--;
		}
	}
	
}
