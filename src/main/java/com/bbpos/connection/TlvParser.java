package com.bbpos.connection;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * BER-TLV decoding of hex text.
 */
public final class TlvParser {

	private TlvParser() {
	}

	/**
	 * Tags of more than one byte have low five bits 1F in the first byte and bit 8 set in every
	 * byte but the last. Lengths above 0x7F give the count of length bytes that follow.
	 */
	public static List<TlvEntry> parse(String hex) {
		byte[] data = HexUtil.hexToBytes(hex);
		List<TlvEntry> entries = new ArrayList<TlvEntry>();
		int i = 0;
		while (i < data.length) {
			int tagStart = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while ((data[i++] & 0x80) != 0) {
				}
			}
			byte[] tag = new byte[i - tagStart];
			System.arraycopy(data, tagStart, tag, 0, tag.length);
			int length = data[i++] & 0xFF;
			if (length > 0x7F) {
				int count = length & 0x7F;
				length = 0;
				for (int k = 0; k < count; k++) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			byte[] value = new byte[length];
			System.arraycopy(data, i, value, 0, length);
			i += length;
			entries.add(new TlvEntry(HexUtil.toHexString(tag), HexUtil.toHexString(value)));
		}
		return entries;
	}

	/**
	 * The first entry with the tag (case ignored), or null.
	 */
	public static TlvEntry find(List entries, String tag) {
		for (int i = 0; i < entries.size(); i++) {
			TlvEntry entry = (TlvEntry) entries.get(i);
			if (entry.tag.equalsIgnoreCase(tag)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Tag (lower-case hex) to value (hex).
	 */
	public static Hashtable decodeTlv(String hex) {
		Hashtable table = new Hashtable();
		List<TlvEntry> entries = parse(hex);
		for (int i = 0; i < entries.size(); i++) {
			table.put(entries.get(i).tag.toLowerCase(), entries.get(i).value);
		}
		return table;
	}
}
