package com.a.a.b;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The connected sockets, each with its SocketSession (reader thread and state).
 */
final class SocketStore {
	private static SocketStore instance;
	private final Map<BluetoothSocket, SocketSession> sessions = new LinkedHashMap<BluetoothSocket, SocketSession>();

	static synchronized SocketStore getInstance() {
		if (instance == null) {
			instance = new SocketStore();
		}
		return instance;
	}

	synchronized void add(BluetoothSocket socket, ConnectedThread thread) {
		SocketSession session = new SocketSession(thread.manager, (byte) 0);
		session.setSocket(socket);
		session.setReader(thread);
		session.setState(SocketSession.STATE_ALIVE);
		sessions.put(socket, session);
	}

	/**
	 * A copy, so the caller may remove sockets while going through it.
	 */
	synchronized List<BluetoothSocket> getSockets() {
		return new ArrayList<BluetoothSocket>(sessions.keySet());
	}

	synchronized ConnectedThread getThread(BluetoothSocket socket) {
		SocketSession session = sessions.get(socket);
		return session == null ? null : session.getReader();
	}

	synchronized boolean isAlive(BluetoothSocket socket) {
		SocketSession session = sessions.get(socket);
		return session != null && session.getState() == SocketSession.STATE_ALIVE;
	}

	/**
	 * Forgets the socket and closes it, which ends its reader thread.
	 */
	synchronized void remove(BluetoothSocket socket) {
		SocketSession session = sessions.remove(socket);
		if (session != null) {
			session.setState(SocketSession.STATE_CLOSED);
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
