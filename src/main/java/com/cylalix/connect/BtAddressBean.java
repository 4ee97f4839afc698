/*
 * Holds one device entry from the address XML: the inclusive hex bounds from and to, and type,
 * which the lookups return as the pn when a MAC falls in that range.
 */
package com.cylalix.connect;

/**
 * 解析xml中对应的javaBean
 * 
 */
public final class BtAddressBean {
	private String from;
	private String to;
	private String type;

	public final String getFrom() {
		return from;
	}

	public final void setFrom(String from) {
		this.from = from;
	}

	public final String getTo() {
		return to;
	}

	public final void setTo(String to) {
		this.to = to;
	}

	public final String getType() {
		return this.type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	@Override
	public final String toString() {
		return "BtAdressBean [from=" + this.from + ", to=" + this.to
				+ ", type=" + this.type + "]";
	}
}
