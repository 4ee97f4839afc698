/*
 * Holds one tag-length-value element parsed by TlvParser: the tag text, the length byte as read,
 * and the value bytes; toString prints all three.
 */
package com.cylalix.codec;

import java.util.Arrays;

/**
 * <p>
 * TLV标签数据元素
 * </p>
 */
public final class TlvItem {
	private String tag;
	private int length;
	private byte[] data;

	public TlvItem() {
	}

	public TlvItem(String tag, int length, byte[] data) {
		this.tag = tag;
		this.length = length;
		this.data = data;
	}

	/**
	 * 十六进制字符串的标签
	 * 
	 * @return
	 */
	public String getTag() {
		return tag;
	}

	public byte[] getData() {
		return this.data;
	}

	@Override
	public String toString() {
		return "TLV [tag=" + tag + ", len=" + length + ", data="
				+ Arrays.toString(data) + "]";
	}

}
