package com.cylalix.ble.util;

/**
 * 
 * 数据帧构建器
 * 
 */
public final class FrameBuilder {

	public static byte[] buildFrame(byte[] data, int dataLen) {
	
		byte[] buf = new byte[dataLen + 10];
		// 首字节组帧标识：0x6F
		buf[0] = (byte) 0x6F;
		// 数据内容长度－低字节
		buf[1] = (byte) (dataLen & 0xFF);
		// 数据内容长度－高字节
		buf[2] = (byte) (dataLen >> 8 & 0xFF);
		buf[3] = (byte) (dataLen >> 16 & 0xFF);
		buf[4] = (byte) (dataLen >> 24 & 0xFF);
		// 填充帧头的其余字节
		for (int i = 0; i < 5; i++) {
			if (i == 2) {
				buf[i + 3] = (byte) 0x10;
			} else {
				buf[i + 3] = (byte) 0x00;
			}
		}
		//把要发送的数据复制到buf
		System.arraycopy(data, 0, buf, 10, dataLen);

		//截取buf
		byte[] dataBytes = new byte[dataLen + 10];//10字节的头
		System.arraycopy(buf, 0, dataBytes, 0, dataLen + 10);

		return dataBytes;
	}

	public static final byte[] frameHeader = {
			(byte) 0x72, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};

	/**
	 * A 10-byte header with no data asking for the slot status (0x65); the reader answers with an
	 * 0x81 frame whose byte 7 holds the card status.
	 */
	public static byte[] createEmptyHeader() {
		return new byte[] {
				(byte) 0x65, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
		};
	}
}
