package com.bbpos.connection;

/**
 * One BER-TLV item: tag and value as upper-case hex.
 */
public final class TlvEntry {
	public final String tag;
	public final String value;

	TlvEntry(String tag, String value) {
		this.tag = tag;
		this.value = value;
	}
}
