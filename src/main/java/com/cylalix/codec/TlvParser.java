/*
 * Scans a byte array for tag-length-value elements and returns those whose tag matches a filter,
 * skipping other bytes one at a time. Built from a byte array, it matches single-byte tags; built
 * from hex strings, it matches multi-byte tags in the order given. In both modes the length is one
 * unsigned byte, and data that ends early stops the scan and returns the items found so far.
 */
package com.cylalix.codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * TLV标签数据解析器
 * </p>
 */
public final class TlvParser {
	/** 标签字节数组 */
	private byte[] tagFilter;
	/** 标签格式数组 */
	private byte[][] tagPatterns;

	/**
	 * @param tags
	 *            要过滤保留的字节数组
	 */
	public TlvParser(byte[] tags) {
		this.tagFilter = tags;
	}

	/**
	 * @param tagPatterns
	 *            标签过滤集合
	 */
	public TlvParser(String[] tagPatterns) {
		setTagPatterns(tagPatterns);
	}

	/**
	 * 过滤条件 标签形式满足<code>patterns</code>条件的被要求保留下来
	 * 
	 * @param patterns
	 *            Hex字符串标签形式值集合
	 */
	private void setTagPatterns(String[] patterns) {
		if (patterns != null && patterns.length > 0) {
			tagPatterns = new byte[patterns.length][];
			for (int i = 0; i < patterns.length; i++) {
				// A pattern string that is empty or of odd length comes back as null from
				// HexUtil.fromHex.
				tagPatterns[i] = HexUtil.fromHex(patterns[i]);

				System.out.println(Arrays.toString(tagPatterns[i]));
			}
		}

	}

	/**
	 * 解析TLV格式数据，获取<code>filters</code>对应标签的值
	 * 
	 * @param bytes
	 *            指令集合
	 * @return TLV格式的符合条件的是标签项集合
	 */
	public TlvItem[] parse(byte[] bytes) {
		List<TlvItem> list = new ArrayList<TlvItem>();
		if (tagFilter != null) {
			for (int i = 0; i < bytes.length;) {
				byte tmp = bytes[i];
				boolean found = false;
				for (int j = 0; j < tagFilter.length; j++) {
					// In this mode the tag text is the signed decimal byte, so 0x5A gives "90" and
					// 0x9F gives "-97"; the bytes 5A 02 11 22 yield one item whose value is 11 22.
					if (tmp == tagFilter[j]) {
						if (i + 1 >= bytes.length)
							return list.toArray(new TlvItem[0]);
						int len = bytes[++i] & 0xFF;
						if (len > bytes.length - (i + 1))
							return list.toArray(new TlvItem[0]);
						byte[] value = new byte[len];
						System.arraycopy(bytes, ++i, value, 0, len);
						list.add(new TlvItem(String.valueOf(tmp), len, value));
						i += len;
						found = true;
					}
				}
				if (!found) {
					i++;
				}
			}

		} else if (tagPatterns != null) {

			for (int i = 0; i < bytes.length;) {
				boolean found = false;
				for (int j = 0; j < tagPatterns.length; j++) {
					byte[] tmpPattern = tagPatterns[j];
					byte[] tmp = null;
					if (tmpPattern.length > 0)
						tmp = new byte[tmpPattern.length];
					// A pattern longer than the remaining bytes cannot match here and is skipped.
					if (tmp.length > bytes.length - i)
						continue;
					System.arraycopy(bytes, i, tmp, 0, tmp.length);
					int index = i + tmpPattern.length;
					if (Arrays.equals(tmpPattern, tmp)) {
						if (index >= bytes.length)
							return list.toArray(new TlvItem[0]);
						int len = bytes[index] & 0xFF;
						if (len > bytes.length - (index + 1))
							return list.toArray(new TlvItem[0]);
						byte[] value = new byte[len];
						System.arraycopy(bytes, ++index, value, 0, len);
						index += len;
						// In this mode the tag text is the lowercase hex of the pattern, and the
						// break below makes the first matching pattern win.
						TlvItem item = new TlvItem(HexUtil.toHex(tmpPattern),
								len, value);
						list.add(item);
						i = index;
						System.out.println(item);
						found = true;
						break;
					}
				}

				if (!found) {
					i++;
				}
			}
		}
		return list.toArray(new TlvItem[0]);
	}

}
