package com.a.a.c;

/**
 * One chunk slot of ByteQueue's ring. write copies the bytes in, so the caller may reuse its
 * array; length is the number of valid bytes.
 */
public class Node {
	private Node next;
	private Node prev;
	private byte[] data = new byte[0];
	public int length = 0;
	final int index;

	public Node(int index) {
		this.index = index;
	}

	/**
	 * A node to be linked in between prev and next.
	 */
	public Node(Node next, Node prev) {
		this.index = -1;
		this.next = next;
		this.prev = prev;
	}

	public Node getNext() {
		return next;
	}

	public void setNext(Node next) {
		this.next = next;
	}

	public Node getPrev() {
		return prev;
	}

	public void setPrev(Node prev) {
		this.prev = prev;
	}

	public byte[] getData() {
		return data;
	}

	public void write(byte[] src, int len) {
		if (data.length < len) {
			data = new byte[len];
		}
		System.arraycopy(src, 0, data, 0, len);
		length = len;
	}
}
