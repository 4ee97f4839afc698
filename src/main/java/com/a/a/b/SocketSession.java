package com.a.a.b;

import android.bluetooth.BluetoothSocket;

/**
 * Per-link state for a BluetoothSessionManager: the socket, its reader thread and an int state
 * that starts at 0 (STATE_ALIVE once stored, STATE_CLOSED once removed).
 */
final class SocketSession
{

	static final int STATE_ALIVE = 1;
	static final int STATE_CLOSED = 2;

	final BluetoothSessionManager owner;
	private ConnectedThread reader;
	private int state;
	private BluetoothSocket socket;
	
	public final ConnectedThread getReader() {
		return reader;
	}
	
	private SocketSession(BluetoothSessionManager owner)
	{
		this.owner = owner;
		state = 0;
	}

	/**
	 * The byte argument is ignored; this only delegates.
	 */
	SocketSession(BluetoothSessionManager owner, byte unused)
	{
		this(owner);
	}

	protected final void setState(int state)
	{
		this.state = state;
	}

	protected final int getState()
	{
		return state;
	}

	protected final void setSocket(BluetoothSocket socket)
	{
		this.socket = socket;
	}

	
	protected final void setReader(ConnectedThread reader)
	{
		this.reader = reader;
	}

}
