/*
 * Abstract base for commands that carry a fixed code byte and changeable flags. Subclasses supply
 * the byte encoding in toBytes and their own copy, and clone returns copy(), so each clone keeps
 * its subclass.
 */
package com.bbpos.card;

abstract class Command {
	protected static final byte[] KEY_LONG = { 0, 0, 0, 0, 0, 0, 0, 0 };
	protected static final byte[] KEY_SHORT = { 0, 0, 0, 0 };

	private byte code;
	private byte flags;

	protected Command(byte code, byte flags) {
		this.code = code;
		this.flags = flags;
	}
	
	protected final byte getCode() {
		return code;
	}
	
	protected final byte getFlags() {
		return flags;
	}
	
	protected final void setFlags(byte flags) {
		this.flags = flags;
	}

	protected abstract byte[] toBytes();
	
	protected abstract Command copy();
	
	@Override
	protected Object clone() {
		return copy();
	}
}
