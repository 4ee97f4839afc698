/*
 * FIFO of byte chunks held in a ring of doubly linked Nodes, one Node per appended chunk. append
 * fills the node at writeNode and advances; when every node is full, it inserts a new node just
 * before writeNode and grows lock.capacity. read copies bytes across nodes and tracks a partial
 * position in readIx, while poll returns the rest of the current node. All access synchronizes on
 * the NodePool.
 */
package com.a.a.c;

import com.lormeza.util.Logger;

public class ByteQueue {
	private int readIndex = 0;

	private int writeIndex = 0;

	private int count = 0;

	private Node readNode;

	private Node writeNode;

	private NodePool lock = new NodePool(this);
	
	static Logger log = Logger.getLogger(ByteQueue.class);

	/**
	 * Builds lock.capacity nodes in a ring by inserting each new node after the last one, then
	 * steps writeNode back to node 0 so reading and writing start at the same node.
	 */
	public ByteQueue() {
		writeNode = new Node(0);
		readNode = writeNode;

		writeNode.setNext(writeNode);
		writeNode.setPrev(writeNode);

		for (int i = 1; i < lock.capacity; ++i) {
			Node node = new Node(i);

			node.setNext(writeNode.getNext());
			node.setPrev(writeNode);

			node.getNext().setPrev(node);
			writeNode.setNext(node);

			writeNode = node;
		}

		writeNode = writeNode.getNext();
	}

	private int readIx = 0;

	private int returnValue = 0;

	/**
	 * Example: with chunks of 4 and 6 bytes queued and length 7, it copies 4, moves to the next
	 * node, copies 3 and leaves readIx at 3, returning 7. It returns -1 when buff is null or
	 * shorter than length, or when nothing is queued.
	 */
	public final int read(byte[] buff, int offset, int length) {
		int result = -1;
		if ((buff == null) || (buff.length < length))
			return result;

		returnValue = -1;
		synchronized (lock) {
			int remaining = length;

			while ((count > 0) && (remaining > 0)) {
				byte[] data = readNode.getData();

				int available = remaining;
				if (readNode.length - readIx < available) {
					available = readNode.length - readIx;
				}

				System.arraycopy(data, readIx, buff, offset, available);
				readIx += available;

				if (readIx == readNode.length) {
					readIx = 0;
					--count;
					readIndex = ((++readIndex) % lock.capacity);
					readNode = readNode.getNext();
				}

				returnValue = ((returnValue < 0) ? 0 : returnValue) + available;
				offset += available;
				remaining = length - returnValue;
			}
			result = returnValue;
		}

		return result;
	}

	public final void write(byte[] data) {
		append(data, data.length);
	}

	public final void append(byte[] data, int length) {
		synchronized (lock) {
			// Equal indices with count > 0 means the ring is full; the new node goes between the
			// newest node and writeNode, the oldest unread one, so reading order is kept.
			if ((readIndex == writeIndex) && (count > 0)) {
				++lock.capacity;

				Node temp = new Node(writeNode, writeNode.getPrev());
				temp.write(data, length);
				temp.getPrev().setNext(temp);
				writeNode.setPrev(temp);
			} else {
				writeNode.write(data, length);

				writeNode = writeNode.getNext();
				writeIndex = ((++writeIndex) % lock.capacity);
			}
			++count;
		}
	}

	public final byte[] poll() {
		synchronized (lock) {
			byte[] node_byte = null;
			if (count > 0) {
				// Returns only the bytes read has not yet taken and resets readIx; returns null
				// when the queue is empty.
				node_byte = new byte[readNode.length - readIx];
				System.arraycopy(readNode.getData(), readIx, node_byte, 0,
						node_byte.length);
				readNode = readNode.getNext();
				readIndex = ((++readIndex) % lock.capacity);
				--count;
				readIx = 0;
			}
			return node_byte;
		}
	}

	public final int available() {
		synchronized (lock) {
			return count;
		}
	}
}
