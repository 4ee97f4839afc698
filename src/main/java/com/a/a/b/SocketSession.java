package com.a.a.b;

import android.bluetooth.BluetoothSocket;

/**
 * Per-link state for a BluetoothLink: the socket, its reader worker and an int state that starts
 * at 0.
 */
final class SocketSession
{

	final BluetoothLink owner;
	private LinkWorker reader;
	private int state;
	private BluetoothSocket socket;
	
	public final LinkWorker getReader() {
		return reader;
	}
	
	private SocketSession(BluetoothLink owner)
	{
		this.owner = owner;
		state = 0;
	}

	/**
	 * The byte argument is ignored; this only delegates.
	 */
	SocketSession(BluetoothLink owner, byte unused)
	{
		this(owner);
	}

	protected final void setState(int state)
	{
		this.state = state;
	}

	protected final void setSocket(BluetoothSocket socket)
	{
		this.socket = socket;
	}

	
	protected final void setReader(LinkWorker reader)
	{
		this.reader = reader;
	}

}
