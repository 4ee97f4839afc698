/*
 * Frames, checks and reads device packets laid out as header byte 77, a two-byte length, a zero
 * byte, command, mode, a response-mode/status byte, a two-byte data length, the data, a 4-byte MAC
 * and a trailing XOR byte. buildPacket writes that layout, isValidPacket and isCompletePacket test
 * a received array against its length fields, and verifyPacket recomputes MAC and XOR.
 * extractBytes and getStatusCode read fields at fixed offsets. The MAC depends on the static
 * tckKey, so setTckKey changes every later build and MAC check.
 */
package zenmeza.qpos.packet;

import zenmeza.qpos.log.Logger;

import java.util.Arrays;

//封包类
public final class PacketUtil {
	/**
	 * Default 8-byte MAC key used by computeMac until setTckKey replaces it; static, so shared by
	 * every caller.
	 */
	private static byte[] tckKey = ResponseUtil.fromHex("8888888888888888");	//TCK密钥所占8个字节

	/**
	 * 检查包的长度
	 * @param completed 已完成的packet
	 * @return 长度是否正确
	 */
	public static boolean isValidPacket(byte[] completed) {
		boolean flag = true;
		// Anything shorter than the 9-byte header can't be a packet.
		if (completed == null || completed.length < 4+5)
			return false;
		// Bytes 1-2 hold the length minus 4; e.g. 3 data bytes give a 17-byte packet with 0,13
		// stored there, and 13 + 4 = 17.
		int packLen = (completed[1] & 0xff) * 256 + 4 + (completed[2] & 0xff);
		Logger.log("pack length："+packLen);
		if (completed.length == packLen) {
			;
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * 码包
	 * @param command 指令
	 * @param mode 模式
	 * @param responseMode 第7字节的值
	 * @param data 数据
	 * @return 组好的包，MAC计算失败时为错误码
	 */
	public static byte[] buildPacket(int command, int mode, int responseMode,
			byte[] data) {
		Logger.log("TCK length:"+tckKey.length);
		int dataLength = 0;
		boolean hasData = false;
		if (data != null && data.length > 0) {
			dataLength = data.length;
			hasData = true;
		}
		// 9 header bytes, the data, 4 MAC bytes and 1 checksum byte.
		byte packet[] = new byte[dataLength + 9 + 5];
		int i = 0;
		packet[i++] = 77;		//magic header
		// The stored length leaves out 4 bytes, matching the +4 in isValidPacket.
		int totalPacketLength = dataLength + 5 + 5;
		packet[i++] = (byte) (totalPacketLength / 256);
		packet[i++] = (byte) (totalPacketLength % 256);
		packet[i++] = 0;
		packet[i++] = (byte) command;
		packet[i++] = (byte) mode;
		packet[i++] = (byte) responseMode;
		packet[i++] = (byte) (dataLength / 256);
		packet[i++] = (byte) (dataLength % 256);
		if (hasData)
			System.arraycopy(data, 0, packet, 9, dataLength);
		
		// The MAC covers byte 3 through the end of the data, so the still-zero MAC and checksum
		// slots don't affect it.
		byte[] mac = computeMac(packet);
		if(mac != null && mac.length >= 4){
			Logger.log("MAC:"+ResponseUtil.toHex(mac));
			// The MAC sits right after the data, at length - 5.
			System.arraycopy(mac, 0, packet, packet.length - 5, 4);
		}else{
			// On MAC failure callers get the bytes of 0x2703 instead of a packet and compare
			// against them.
			packet = ResponseUtil.intToBytes(0x2703);
			return packet;
		}
		i = packet.length;
		// The checksum is computed last so it also covers the MAC bytes.
		packet[i - 1] = crcChecksum(packet);
		Logger.log("组包结果："+ResponseUtil.toHex(packet));
		return packet;
	}

	/**
	 * 验证mac，crc，cc是否符合要求
	 * @param packet
	 * @param verifyType
	 * @return 错误码
	 */
	public static byte[] verifyPacket(byte packet[], int verifyType) {
		// Type 3 checks the MAC, then falls through into the CRC check of type 2; types 0, 1 and
		// unknown values check nothing and report 0.
		switch (verifyType) {
		case 0: // '\0'
		case 1: // '\001'
		default:
			break;

		case 3: // '\003'
			//verify MAC in received packet
			byte MAC[] = computeMac(packet);
			byte receiveMAC[] = new byte[4];
			byte receiveVerifyMAC[] = new byte[4];
			System.arraycopy(packet, packet.length - 5, receiveMAC, 0, 4);
			System.arraycopy(MAC, 0, receiveVerifyMAC, 0, 4);
			boolean isMACValid = false;
			if (Arrays.equals(receiveMAC, receiveVerifyMAC)) {
				isMACValid = true;
				Logger.log("MAC OK in received Packet");
			} else {
				isMACValid = false;
				Logger.log("MAC Error in received Packet!!Should be : "
						+ ResponseUtil.toHex(MAC) + "~~Instead of: "
						+ ResponseUtil.toHex(receiveMAC));
			}
			if (isMACValid == false)
				return ResponseUtil.intToBytes(0x2708);
			// MAC通过后继续校验CRC

		case 2: // '\002'
			//verify CRC in received packet
			byte CRC = crcChecksum(packet);
			boolean isCRCValid = false;
			if (CRC == packet[packet.length - 1]) {
				isCRCValid = true;
				Logger.log("CRC OK in received Packet");
			} else {
				isCRCValid = false;
				Logger.log("CRC Error in received Packet, should be:"
						+ CRC + " instead of "
						+ packet[packet.length - 1]);
			}

			if (isCRCValid == false)
				return ResponseUtil.intToBytes(0x2709);
			break;

		case 4: // '\004'
			//verify CC in received packet
			byte CC = packet[packet.length - 1];
			// The last byte is zeroed during the XOR so the result equals the XOR of all other
			// bytes, then restored; the caller's array is briefly modified.
			packet[packet.length - 1] = 0;
			byte receiveVerifyCC = xorChecksum(packet, packet.length);
			packet[packet.length - 1] = CC;
			boolean isCCValid = false;
			if (CC == receiveVerifyCC) {
				isCCValid = true;
				Logger.log("XOR OK in received Packet");
			} else {
				isCCValid = false;
				Logger.log("XOR Error in received Packet!!Should be : "
						+ CC + "~~Instead of: " + receiveVerifyCC);
			}

			if (isCCValid == false)
				return ResponseUtil.intToBytes(0x2710);
			break;
		}
		return ResponseUtil.intToBytes(0);
	}

	/**
	 * 从完整的数据包中获取指定串的内容
	 * @param completed 已完成的packet
	 * @param from 数据部分中的起始位置
	 * @param len 长度
	 * @return 取出的内容，越界时为错误码
	 */
	public static byte[] extractBytes(byte[] completed, int from, int len) {
		byte[] extractedBytes;
		// Strict bound: the range must end before the last byte. E.g. a 17-byte packet allows from
		// 0 with len 7 (0+7+9=16), but not len 8.
		if (from + len + 9 < completed.length) {
			//数据部分从第9个字节开始
			extractedBytes = new byte[len];
			System.arraycopy(completed, from + 4 + 5, extractedBytes, 0,
					extractedBytes.length);
		} else {
			Logger.log("GetByte Packet len Overflow");
			extractedBytes = ResponseUtil.intToBytes(0x2707);
		}
		return extractedBytes;
	}

	/**
	 * 异或运算值
	 * @param abyte0
	 * @param i
	 * @return 前i个字节的异或值
	 */
	private static byte xorChecksum(byte abyte0[], int i) {
		byte byte0 = 0;
		for (int j = 0; j < i; j++)
			byte0 ^= abyte0[j + 0];

		return byte0;
	}

	/**
	 * 检查包数据的完整性
	 * @param i
	 * @return 是否完整
	 */
	public static boolean isCompletePacket(byte i[]) {
		boolean flag = false;
		if(isValidPacket(i) && i[0] == 77){
			// Bytes 7-8 give the data length; the array must hold at least the header plus that
			// much data.
			int packDataLen = (i[7] & 0xff) * 256 + 9 + (i[8] & 0xff);
			Logger.log("pack data length："+packDataLen);
			if (i.length >= packDataLen)
				flag = true;
		}
		return flag;
	}

	/**
	 * 获取包中第4、5字节（指令和模式）
	 * @param apdu
	 * @return 两个字节
	 */
	public static byte[] getPacketField(byte apdu[]) {
		byte abyte1[] = new byte[2];
		System.arraycopy(apdu, 4, abyte1, 0, abyte1.length);
		return abyte1;
	}

	/**
	 * 获取apdu中的返回状态码
	 * @param apdu
	 * @return 状态码
	 */
	public static int getStatusCode(byte[] apdu) {
		// Byte 6 is the response-mode slot in requests and is read here as the reply's status.
		return apdu[6] & 0xff;
	}

	/**
	 * 设置tck密钥
	 * @param tck  8或16字节
	 * @return 是否设置成功
	 */
	public static boolean setTckKey(byte[] tck) {
		String trackKey = "null";
		boolean iskeyValidate = false;
		if (tck == null)
			Logger.log("start TCK:"+trackKey);
		else {
			Logger.log("start TCK length:"+tck.length);
			// An 8-byte key is kept as given, not copied; a 16-byte key is folded to 8 by XORing
			// its halves, e.g. byte 0 = tck[0] ^ tck[8]. Null and other lengths leave the key
			// unchanged.
			if (tck.length == 8) {
				iskeyValidate = true;
				tckKey = tck;
			} else if (tck.length == 16) {
				iskeyValidate = true;
				byte[] abyte1 = new byte[8];
				for (int i = 0; i < 8; i++)
					abyte1[i] = (byte) (tck[i] ^ tck[i + 8]);

				tckKey = abyte1;
			} else {
				Logger.log("TCK length error !");
				return false;
			}
			trackKey = ResponseUtil.toHex(tckKey);
			Logger.log("Current TCK length:"+ tckKey.length);
		}
		return iskeyValidate;
	}

	/**
	 * mac运算
	 * @param amp 完整的包
	 * @return mac
	 */
	private static byte[] computeMac(byte[] amp) {
	    byte[] mac;
		// amp.length - 8 bytes starting at index 3 end at the last data byte; e.g. a 17-byte
		// packet gives 9.
		int macLen = amp.length - 9 + 1;		//从第3字节起参与运算的长度
		// E.g. 9 becomes 16 with 7 zero bytes; 16 would become 24.
		int len = 8 - macLen % 8;				//补齐到8的倍数，已对齐时补一整块
		macLen += len;
		byte abyte1[] = new byte[macLen];
		for (int i = 0; i < macLen - len; i++)
			abyte1[i] = amp[i + 3];
		for (int j = macLen - len; j < abyte1.length; j++)
			abyte1[j] = 0;

		byte abyte2[] = new byte[8];
		// All blocks are XOR-folded into one 8-byte block, which DesCipher.encrypt processes with
		// tckKey; callers use the first 4 result bytes.
		for (int i1 = 0; i1 < abyte1.length; i1++)
			abyte2[i1 % 8] = (byte) (abyte2[i1 % 8] ^ abyte1[i1]);

		mac = DesCipher.encrypt(tckKey, abyte2);
		return mac;
	}

	/**
	 * crc运算
	 * @param total
	 * @return 除最后一个字节外所有字节的异或值
	 */
	private static byte crcChecksum(byte total[]) {
		// XOR of every byte except the last (the checksum slot): the value buildPacket writes and
		// verifyPacket type 2 compares.
		byte val = total[0];
		for (int i = 1; i < total.length - 1; i++)
			val ^= total[i];
		return val;
	}
}
