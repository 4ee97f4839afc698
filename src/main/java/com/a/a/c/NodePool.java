package com.a.a.c;

/**
 * ByteQueue's lock, which also holds the number of nodes in its ring.
 */
final class NodePool {
	final ByteQueue owner;
	int capacity = 16;

	NodePool(ByteQueue owner) {
		this.owner = owner;
	}
}
