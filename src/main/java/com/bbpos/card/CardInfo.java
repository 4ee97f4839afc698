/*
 * Parses a raw card-read message into a set of named string fields and then copies them into a
 * Hashtable. The constructor branches on the first byte as a format tag, and each branch reads
 * fields at fixed offsets or at offsets chained by presence bits. Multi-byte values become hex
 * text through HexUtil, and name or track bytes become text through new String. In format 0x60 the
 * payload is first decrypted and its trailing checksum checked before any field is read.
 * toHashtable reads the finished object, so the constructor must complete before it is called.
 */
package com.bbpos.card;

import com.bbpos.connection.Checksum;
import com.bbpos.connection.ErrorCode;
import com.bbpos.connection.HexUtil;

import java.util.Hashtable;

/**
 * Holds one parsed read, with every field as a string and unset fields left empty rather than
 * null.
 */
final class CardInfo {
	String formatID;
	String maskedPAN;
	String PAN;
	String expiryDate;
	String cardholderName;
	String ksn;
	String serviceCode;
	String track1Length;
	String track2Length;
	String track3Length;
	String encTracks;
	String encTrack1;
	String encTrack2;
	String encTrack3;
	String partialTrack;
	String productType;
	String trackEncoding;
	String finalMessage;
	String randomNumber;
	String encWorkingKey;
	
	/**
	 * Reachable only through the three-argument constructor below; cardData must hold at least one
	 * byte, and each branch assumes the array is long enough for its fixed offsets.
	 */
	private CardInfo(DeviceHolder dh, byte[] cardData) {
		// Every field starts as an empty string so that a format that does not fill it, or an
		// unmatched tag, still yields non-null values, which toHashtable needs because Hashtable
		// rejects null values.
		formatID = "";
		maskedPAN = "";
		PAN = "";
		expiryDate = "";
		cardholderName = "";
		ksn = "";
		serviceCode = "";
		track1Length = "";
		track2Length = "";
		track3Length = "";
		encTracks = "";
		encTrack1 = "";
		encTrack2 = "";
		encTrack3 = "";
		partialTrack = "";
		productType = "";
		trackEncoding = "";
		finalMessage = "";
		randomNumber = "";
		encWorkingKey = "";

		// A first byte that matches none of the tags below leaves every field empty.
		if (cardData[0] == 0x16) {
			// This branch stores the tag in decimal (0x16 gives "22"), while the other branches
			// format it through HexUtil.byteToHex.
			formatID = "" + (cardData[0]&0xff);
			int pan_len = (int) (cardData[1]&0xff);
			byte firstSix[] = new byte[2];
			System.arraycopy(cardData, 2, firstSix, 0, 2);
			String firstSixNum = HexUtil.toHexString(firstSix);
			byte lastFour[] = new byte[2];
			System.arraycopy(cardData, 4, lastFour, 0, 2);
			String lastFourNum = HexUtil.toHexString(lastFour);
			maskedPAN = firstSixNum;
			// The gap between the shown leading and trailing digits is filled with X; for example,
			// pan_len 16 with 4 leading and 4 trailing hex digits adds 8 X. If pan_len does not
			// exceed the shown digits, no X is added.
			for (int i = 0; i < pan_len - firstSixNum.length() - lastFourNum.length(); i++) {
				maskedPAN += "X";
			}
			maskedPAN += lastFourNum;

			byte expiryDateBytes[] = new byte[2];
			System.arraycopy(cardData, 6, expiryDateBytes, 0, 2);
			expiryDate = HexUtil.toHexString(expiryDateBytes);

			byte partialTrackBytes[] = new byte[26];
			System.arraycopy(cardData, 8, partialTrackBytes, 0, 26);
			partialTrack = new String(partialTrackBytes);

			// The name is the partial track text up to the first caret, or the whole 26 characters
			// when no caret is present.
			int carotIndex = partialTrack.indexOf("^");
			if (carotIndex >= 0) {
				cardholderName = partialTrack.substring(0, carotIndex);
			} else {
				cardholderName = partialTrack;
			}

			byte ksnBytes[] = new byte[10];
			System.arraycopy(cardData, 34, ksnBytes, 0, 10);
			ksn = HexUtil.toHexString(ksnBytes);

			byte encTracksBytes[] = new byte[64];
			System.arraycopy(cardData, 44, encTracksBytes, 0, 64);
			encTracks = HexUtil.toHexString(encTracksBytes);

		} else if (cardData[0] == 0x54) {
			formatID += HexUtil.byteToHex(cardData[0]);
			// each bit of this byte marks a field present in the data that follows
			int masked_byte = (int) (cardData[2]&0xff);
			// Starts at 3 because bytes 1 and 2 come before the fields; when the PAN block is
			// present it occupies bytes 3 to 8, so the next field starts at 9.
			int offset = 3;
			if ((masked_byte & 0x80) != 0) {
				int pan_len = (int) (cardData[3]&0xff);
				byte firstSix[] = new byte[3];
				System.arraycopy(cardData, 4, firstSix, 0, 3);
				String firstSixNum = HexUtil.toHexString(firstSix);
				byte lastFour[] = new byte[2];
				System.arraycopy(cardData, 7, lastFour, 0, 2);
				String lastFourNum = HexUtil.toHexString(lastFour);
				maskedPAN = firstSixNum;
				// Here three leading bytes give six digits, so pan_len 16 adds 16 - 6 - 4 = 6 X.
				for (int i = 0; i < pan_len - firstSixNum.length() - lastFourNum.length(); i++) {
					maskedPAN += "X";
				}
				maskedPAN += lastFourNum;
				offset = 9;
			}

			if ((masked_byte & 0x40) != 0) {
				byte expiryDateBytes[] = new byte[2];
				System.arraycopy(cardData, offset, expiryDateBytes, 0, 2);
				expiryDate = HexUtil.toHexString(expiryDateBytes);
				offset += 2;
			}

			if ((masked_byte & 0x20) != 0) {
				byte partialTrackBytes[] = new byte[26];
				System.arraycopy(cardData, offset, partialTrackBytes, 0, 26);
				cardholderName = new String(partialTrackBytes);
				offset += 26;
			}

			if ((masked_byte & 0x10) != 0) {
				byte ksnBytes[] = new byte[10];
				System.arraycopy(cardData, offset, ksnBytes, 0, 10);
				ksn = HexUtil.toHexString(ksnBytes);
				offset += 10;
			}

			if ((masked_byte & 0x08) != 0) {
				byte serviceCodeBytes[] = new byte[2];
				System.arraycopy(cardData, offset, serviceCodeBytes, 0, 2);
				// Two bytes give four hex digits; the first is dropped, leaving three.
				serviceCode = HexUtil.toHexString(serviceCodeBytes).substring(1); // drop the first hex digit
				offset += 2;
			}

			if ((masked_byte & 0x04) != 0) {
				byte encTrack1Bytes[] = new byte[64];
				System.arraycopy(cardData, offset, encTrack1Bytes, 0, 64);
				encTrack1 = HexUtil.toHexString(encTrack1Bytes);
				offset += 64;
			}

			if ((masked_byte & 0x02) != 0) {
				byte encTrack2Bytes[] = new byte[24];
				System.arraycopy(cardData, offset, encTrack2Bytes, 0, 24);
				encTrack2 = HexUtil.toHexString(encTrack2Bytes);
				offset += 24;
			}

			// Track 3 is the last optional field, so offset is not advanced after it.
			if ((masked_byte & 0x01) != 0) {
				byte encTrack3Bytes[] = new byte[56];
				System.arraycopy(cardData, offset, encTrack3Bytes, 0, 56);
				encTrack3 = HexUtil.toHexString(encTrack3Bytes);
			}
		} else if (cardData[0] == 0x36) {
			formatID += HexUtil.byteToHex(cardData[0]);
			
			byte pan_len_byte = cardData[1];
			int pan_len = (int) (pan_len_byte & 0xff);

			byte firstSix[] = new byte[3];
			System.arraycopy(cardData, 2, firstSix, 0, 3);
			String firstSixNum = HexUtil.toHexString(firstSix);

			byte lastFour[] = new byte[2];
			System.arraycopy(cardData, 5, lastFour, 0, 2);
			String lastFourNum = HexUtil.toHexString(lastFour);

			maskedPAN = firstSixNum;
			for (int i = 0; i < pan_len - firstSixNum.length() - lastFourNum.length(); i++) {
				maskedPAN += "X";
			}
			maskedPAN += lastFourNum;

			byte expiryDateBytes[] = new byte[2];
			System.arraycopy(cardData, 7, expiryDateBytes, 0, 2);
			expiryDate = HexUtil.toHexString(expiryDateBytes);

			byte cardholderNameBytes[] = new byte[26];
			System.arraycopy(cardData, 9, cardholderNameBytes, 0, 26);
			cardholderName = new String(cardholderNameBytes);
			
			byte ksnBytes[] = new byte[10];
			System.arraycopy(cardData, 35, ksnBytes, 0, 10);
			ksn = HexUtil.toHexString(ksnBytes);
			
			// a length byte of 0xff means the track is absent
			int track1_len_byte = cardData[45];
			// The byte is sign-extended into an int, so 0xff becomes -1, which equals (byte) 0xff;
			// any other value is masked back to 0 to 255.
			int track1_len = track1_len_byte == (byte) 0xff ? 0 : (int) (track1_len_byte & 0xff);

			int track2_len_byte = cardData[46];
			int track2_len = track2_len_byte == (byte) 0xff ? 0 : (int) (track2_len_byte & 0xff);
			
			track1Length = String.valueOf(track1_len);
			track2Length = String.valueOf(track2_len);
			
			// The combined encrypted tracks span bytes 47 to 166, so this format needs at least
			// 167 bytes.
			byte encTracksBytes[] = new byte[120];
			System.arraycopy(cardData, 47, encTracksBytes, 0, 120);
			encTracks = HexUtil.toHexString(encTracksBytes);
		} else if (cardData[0] == 0x46) {
			formatID += HexUtil.byteToHex(cardData[0]);
			
			byte pan_len_byte = cardData[1];
			int pan_len = (int) (pan_len_byte & 0xff);
			
			byte panBytes[] = new byte[10];
			System.arraycopy(cardData, 2, panBytes, 0, 10);
			// Ten bytes give twenty hex digits, cut to pan_len digits; for example, pan_len 16
			// keeps the first 16.
			PAN = HexUtil.toHexString(panBytes).substring(0, pan_len);
			
			byte expiryDateBytes[] = new byte[2];
			System.arraycopy(cardData, 12, expiryDateBytes, 0, 2);
			expiryDate = HexUtil.toHexString(expiryDateBytes);
			
			byte ksnBytes[] = new byte[10];
			System.arraycopy(cardData, 14, ksnBytes, 0, 10);
			ksn = HexUtil.toHexString(ksnBytes);
			
			track2Length = "" + (int) (cardData[24]&0xFF);
			track3Length = "" + (int) (cardData[25]&0xFF);
			
			byte encTrack2Bytes[] = new byte[40];
			System.arraycopy(cardData, 26, encTrack2Bytes, 0, 40);
			// Shift binds looser than addition, so the length is (1 + (len + 1) / 2) << 1; for
			// example, len 37 gives (1 + 19) << 1 = 40 characters, the full array.
			encTrack2 = new String(encTrack2Bytes).substring(0, (1 + (int) ((((int) (cardData[24]&0xFF)) + 1) / 2) << 1));
			
			byte encTrack3Bytes[] = new byte[108];
			System.arraycopy(cardData, 66, encTrack3Bytes, 0, 108);
			// This evaluates as (2 + (len + 1) / 2) << 1; for example, len 100 gives (2 + 50) << 1
			// = 104 characters.
			encTrack3 = new String(encTrack3Bytes).substring(0, 2 + (int) ((((int) (cardData[25]&0xFF)) + 1) / 2) << 1);
			
			byte randomNumberBytes[] = new byte[8];
			// The random number sits at bytes 174 to 181, directly after the 108-byte track 3
			// block that starts at 66.
			System.arraycopy(cardData, 24+150, randomNumberBytes, 0, 8);
			randomNumber = HexUtil.toHexString(randomNumberBytes);
			
			// The service code at bytes 182 and 183 is read only when the message reaches 184
			// bytes, and it keeps the first three of its four hex digits.
			if (cardData.length >= 24+158+2) {
				byte serviceCodeBytes[] = new byte[2];
				System.arraycopy(cardData, 24+158, serviceCodeBytes, 0, 2);
				String serviceCodeString = HexUtil.toHexString(serviceCodeBytes);
				serviceCode = serviceCodeString.substring(0, 3);
			}
		} else if (cardData[0] == 0x55) {
			formatID += HexUtil.byteToHex(cardData[0]);
			
			byte pan_len_byte = cardData[1];
			int pan_len = (int) (pan_len_byte & 0xff);
			
			byte panBytes[] = new byte[10];
			System.arraycopy(cardData, 2, panBytes, 0, 10);
			PAN = HexUtil.toHexString(panBytes).substring(0, pan_len);
			
			byte expiryDateBytes[] = new byte[2];
			System.arraycopy(cardData, 12, expiryDateBytes, 0, 2);
			expiryDate = HexUtil.toHexString(expiryDateBytes);
			
			byte encWorkingKeyBytes[] = new byte[16];
			System.arraycopy(cardData, 14, encWorkingKeyBytes, 0, 16);
			encWorkingKey = HexUtil.toHexString(encWorkingKeyBytes);
			
			byte ksnBytes[] = new byte[16];
			System.arraycopy(cardData, 30, ksnBytes, 0, 16);
			ksn = HexUtil.toHexString(ksnBytes);
			
			track2Length = "" + (int) (cardData[46]&0xFF);
			track3Length = "" + (int) (cardData[47]&0xFF);
			
			byte encTrack2Bytes[] = new byte[40];
			System.arraycopy(cardData, 48, encTrack2Bytes, 0, 40);
			encTrack2 = HexUtil.toHexString(encTrack2Bytes);
			
			byte encTrack3Bytes[] = new byte[104];
			System.arraycopy(cardData, 88, encTrack3Bytes, 0, 104);
			encTrack3 = HexUtil.toHexString(encTrack3Bytes);
			
			// Same optional tail as the 0x46 format, here at bytes 192 and 193.
			if (cardData.length >= 192+2) {
				byte serviceCodeBytes[] = new byte[2];
				System.arraycopy(cardData, 192, serviceCodeBytes, 0, 2);
				String serviceCodeString = HexUtil.toHexString(serviceCodeBytes);
				serviceCode = serviceCodeString.substring(0, 3);
			}
		} else if (cardData[0] == 0x60) {
			// Only formatID and productType are set before decryption, so a checksum failure
			// leaves just these two filled.
			formatID = "" + HexUtil.byteToHex(cardData[0]);
			
			productType = String.valueOf((int) (cardData[1]&0xff));
			
			// each bit marks a field present in the decrypted data
			byte errorCodeBytes[] = new byte[2];
			System.arraycopy(cardData, 5, errorCodeBytes, 0, 2);
			// The two bytes are combined big-endian; for example, 0xC0 0x00 gives 0xC000, which
			// marks the encoding word and the masked PAN as present.
			int errorCode = (int)((errorCodeBytes[0]&0xff)<<8 | errorCodeBytes[1]&0xff);
			
			// The copy starts at index 7 and takes length - 8 bytes, so the last byte of the
			// message is left out; for example, a 100-byte message yields bytes 7 to 98.
			byte cardDataBytes[] = new byte[cardData.length - 8];
			System.arraycopy(cardData, 7, cardDataBytes, 0, cardDataBytes.length);
			// the key is assembled from fragments kept in several classes
			byte decryptedBytes[] = TrackDecryptor.decrypt(cardDataBytes, new byte[] { (byte) (Packet.keyPart[0] ^ DeviceController.keyMask[0]), (byte) (Packet.keyPart[1] ^ DeviceController.keyMask[1]), (byte) (Packet.keyPart[2] ^ DeviceController.keyMask[2]), (byte) (Packet.keyPart[3] ^ DeviceController.keyMask[3]), (byte) (HexUtil.keyPart[0] ^ MaskTable.keyMask[0]), (byte) (HexUtil.keyPart[1] ^ MaskTable.keyMask[1]), (byte) (HexUtil.keyPart[2] ^ MaskTable.keyMask[2]), (byte) (HexUtil.keyPart[3] ^ MaskTable.keyMask[3]),(byte) (Checksum.keyPart[0] ^ KeyTable.keyMask[0]),(byte) (Checksum.keyPart[1] ^ KeyTable.keyMask[1]),(byte) (Checksum.keyPart[2] ^ KeyTable.keyMask[2]),(byte) (Checksum.keyPart[3] ^ KeyTable.keyMask[3]),(byte) (KeySeed.keyPart[0] ^ DebugLog.keyMask[0]),(byte) (KeySeed.keyPart[1] ^ DebugLog.keyMask[1]),(byte) (KeySeed.keyPart[2] ^ DebugLog.keyMask[2]),(byte) (KeySeed.keyPart[3] ^ DebugLog.keyMask[3]),(byte) (KeyBase.keyPart[0] ^ KeySchedule.keyMask[0]),(byte) (KeyBase.keyPart[1] ^ KeySchedule.keyMask[1]),(byte) (KeyBase.keyPart[2] ^ KeySchedule.keyMask[2]),(byte) (KeyBase.keyPart[3] ^ KeySchedule.keyMask[3]),(byte) (DeviceHolder.keyPart[0] ^ KeyConfig.keyMask[0]),(byte) (DeviceHolder.keyPart[1] ^ KeyConfig.keyMask[1]),(byte) (DeviceHolder.keyPart[2] ^ KeyConfig.keyMask[2]),(byte) (DeviceHolder.keyPart[3] ^ KeyConfig.keyMask[3])});
			// The final decrypted byte is the checksum over all the bytes before it.
			byte decryptedDataBytes[] = new byte[decryptedBytes.length-1];
			System.arraycopy(decryptedBytes, 0, decryptedDataBytes, 0, decryptedDataBytes.length);
			byte crc = decryptedBytes[decryptedBytes.length-1];
			if (Checksum.compute(decryptedDataBytes) != crc) {
				// On mismatch an error is reported through the device controller and no decrypted
				// field is parsed.
				dh.deviceController.reportError(ErrorCode.CRC_ERROR, "");
			} else {
				// Fields follow in the order of the flag bits from 0x8000 downward, each one
				// advancing offset past itself.
				int offset = 0;
				int encodingBits = 0;
				if ((errorCode & 0x8000) != 0) {
					int encodingBytes = (decryptedBytes[0]&0xff)<<8 | (decryptedBytes[1]&0xff);
					offset = 2;
					// The top three bits of the 16-bit encoding word are kept for the track 2 size
					// choice below, and bit 0x10 chooses the encoding label.
					encodingBits = (encodingBytes >>> 13) & 0x7;
					trackEncoding = (encodingBytes & 0x10) == 0 ? "ASCII" : "BCD";
				}
				
				if ((errorCode & 0x4000) != 0) {
					int pan_len = (int) (decryptedBytes[offset]&0xff);
					byte firstSix[] = new byte[3];
					System.arraycopy(decryptedBytes, offset+1, firstSix, 0, 3);
					String firstSixNum = HexUtil.toHexString(firstSix);
					// When the third leading byte is 0xff, only four digits are kept, so the X
					// padding grows by two to keep the total at pan_len.
					if (firstSixNum.endsWith("ff")) {
						firstSixNum = firstSixNum.substring(0, 4);
					}
					byte lastFour[] = new byte[2];
					System.arraycopy(decryptedBytes, offset+4, lastFour, 0, 2);
					String lastFourNum = HexUtil.toHexString(lastFour);
					maskedPAN = firstSixNum;
					for (int i = 0; i < pan_len - firstSixNum.length() - lastFourNum.length(); i++) {
						maskedPAN += "X";
					}
					maskedPAN += lastFourNum;
					offset += 6;
				}
				
				if ((errorCode & 0x2000) != 0) {
					byte expiryDateBytes[] = new byte[2];
					System.arraycopy(decryptedBytes, offset, expiryDateBytes, 0, 2);
					expiryDate = HexUtil.toHexString(expiryDateBytes);
					offset += 2;
				}
				
				if ((errorCode & 0x1000) != 0) {
					byte cardholderNameBytes[] = new byte[26];
					System.arraycopy(decryptedBytes, offset, cardholderNameBytes, 0, 26);
					cardholderName = new String(cardholderNameBytes);
					offset += 26;
				}
				
				if ((errorCode & 0x0800) != 0) {
					byte serviceCodeBytes[] = new byte[2];
					System.arraycopy(decryptedBytes, offset, serviceCodeBytes, 0, 2);
					serviceCode = HexUtil.toHexString(serviceCodeBytes).substring(0, 3);
					offset += 2;
				}
				
				if ((errorCode & 0x0400) != 0) {
					int ksnLength = decryptedBytes[offset]&0xff;
					// ksnLength counts hex digits, so the byte count rounds up; for example, 19
					// digits read ceil(9.5) = 10 bytes and the 20-digit hex string is cut back to
					// 19.
					byte ksnBytes[] = new byte[(int)(Math.ceil(ksnLength / 2.0))];
					System.arraycopy(decryptedBytes, offset+1, ksnBytes, 0, ksnBytes.length);
					ksn = HexUtil.toHexString(ksnBytes).substring(0, ksnLength);
					offset += 1 + ksnBytes.length;
				}
				
				if ((errorCode & 0x0200) != 0) {
					// A length byte comes first and the fixed 80-byte track follows, so offset
					// moves by 81.
					track1Length = "" + (int)(decryptedBytes[offset]&0xff);
					byte encTrackBytes[] = new byte[80];
					System.arraycopy(decryptedBytes, offset+1, encTrackBytes, 0, 80);
					encTrack1 = HexUtil.toHexString(encTrackBytes);
					offset += 81;
				} else {
					// An absent track reports length "0", not an empty string, unlike the other
					// formats.
					track1Length = "0";
				}
				
				if ((errorCode & 0x0100) != 0) {
					track2Length = "" + (int)(decryptedBytes[offset]&0xff);
					// Track 2 takes 48 bytes when the encoding bits equal 2, and 40 bytes
					// otherwise.
					byte encTrackBytes[] = new byte[encodingBits == 2 ? 48 : 40];
					System.arraycopy(decryptedBytes, offset+1, encTrackBytes, 0, encTrackBytes.length);
					encTrack2 = HexUtil.toHexString(encTrackBytes);
					offset += 1 + encTrackBytes.length;
				} else {
					track2Length = "0";
				}
				
				if ((errorCode & 0x0080) != 0) {
					track3Length = "" + (int)(decryptedBytes[offset]&0xff);
					byte encTrackBytes[] = new byte[112];
					System.arraycopy(decryptedBytes, offset+1, encTrackBytes, 0, 112);
					encTrack3 = HexUtil.toHexString(encTrackBytes);
					offset += 113;
				} else {
					track3Length = "0";
				}

				// The full PAN is the last flagged field, so offset is not advanced afterwards.
				if ((errorCode & 0x0040) != 0) {
					int pan_len = (int) (decryptedBytes[offset]&0xff);
					byte panBytes[] = new byte[10];
					System.arraycopy(decryptedBytes, offset+1, panBytes, 0, 10);
					PAN = HexUtil.toHexString(panBytes).substring(0, pan_len);
				}
			}
		} else if (cardData[0] == 0x61) {
			formatID = "" + HexUtil.byteToHex(cardData[0]);
			// The second byte gives the payload length, and the payload starts at byte 2, so the
			// message needs lenByte + 2 bytes.
			int lenByte = (int)(cardData[1]&0xFF);
			byte dataBytes[] = new byte[lenByte];
			System.arraycopy(cardData, 2, dataBytes, 0, lenByte);
			// The payload is passed to DeviceController.parseCardData as hex text, and only three
			// of the keys it returns are copied.
			Hashtable<String, String> data = DeviceController.parseCardData(HexUtil.toHexString(dataBytes));
			// The maskedPAN value comes back as hex text and is turned into bytes and then into a
			// string.
			maskedPAN = new String(HexUtil.hexToBytes(data.get("maskedPAN")));
			finalMessage = data.get("finalMessage");
			serviceCode = data.get("serviceCode");
		} else if (cardData[0] == 0x64) {
			formatID = "" + HexUtil.byteToHex(cardData[0]);
			
			byte pan_len_byte = cardData[1];
			int pan_len = (int) (pan_len_byte & 0xff);

			byte firstSix[] = new byte[3];
			System.arraycopy(cardData, 2, firstSix, 0, 3);
			String firstSixNum = HexUtil.toHexString(firstSix);

			byte lastFour[] = new byte[2];
			System.arraycopy(cardData, 5, lastFour, 0, 2);
			String lastFourNum = HexUtil.toHexString(lastFour);

			maskedPAN = firstSixNum;
			for (int i = 0; i < pan_len - firstSixNum.length() - lastFourNum.length(); i++) {
				maskedPAN += "X";
			}
			maskedPAN += lastFourNum;

			byte expiryDateBytes[] = new byte[2];
			System.arraycopy(cardData, 7, expiryDateBytes, 0, 2);
			expiryDate = HexUtil.toHexString(expiryDateBytes);

			byte randomNumberBytes[] = new byte[8];
			System.arraycopy(cardData, 9, randomNumberBytes, 0, 8);
			randomNumber = HexUtil.toHexString(randomNumberBytes);

			byte ksnBytes[] = new byte[16];
			System.arraycopy(cardData, 17, ksnBytes, 0, 16);
			ksn = HexUtil.toHexString(ksnBytes);

			// Unlike 0xff-aware formats, these length bytes are taken as they are, from 0 to 255.
			track2Length = "" + (int) (cardData[33]&0xff);
			track3Length = "" + (int) (cardData[34]&0xff);

			byte encTrack2Bytes[] = new byte[24];
			System.arraycopy(cardData, 35, encTrack2Bytes, 0, 24);
			encTrack2 = HexUtil.toHexString(encTrack2Bytes);

			byte encTrack3Bytes[] = new byte[56];
			System.arraycopy(cardData, 59, encTrack3Bytes, 0, 56);
			encTrack3 = HexUtil.toHexString(encTrack3Bytes);
			
			// The limit works out to 117, which covers the service code at bytes 115 and 116.
			if (cardData.length >= 24+91+2) {
				byte serviceCodeBytes[] = new byte[2];
				System.arraycopy(cardData, 115, serviceCodeBytes, 0, 2);
				String serviceCodeString = HexUtil.toHexString(serviceCodeBytes);
				serviceCode = serviceCodeString.substring(0, 3);
			}
			
			// The full PAN at bytes 117 to 126 is read only when the message reaches 127 bytes,
			// and it is cut to the pan_len read from byte 1.
			if (cardData.length >= 117+10) {
				byte panBytes[] = new byte[10];
				System.arraycopy(cardData, 117, panBytes, 0, 10);
				PAN = HexUtil.toHexString(panBytes).substring(0, pan_len);
			}
		}
	}

	// the trailing byte is not used
	CardInfo(DeviceHolder dh, byte[] cardData, byte unused) {
		// Delegates to the private constructor; the third argument plays no part in parsing.
		this(dh, cardData);
	}

	/**
	 * Copies every field under a key of the same name, so callers see the empty-string defaults
	 * for fields the format did not fill.
	 */
	static Hashtable<String, String> toHashtable(CardInfo cardInfo) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("formatID", cardInfo.formatID);
		data.put("maskedPAN", cardInfo.maskedPAN);
		data.put("PAN", cardInfo.PAN);
		data.put("expiryDate", cardInfo.expiryDate);
		data.put("cardholderName", cardInfo.cardholderName);
		data.put("ksn", cardInfo.ksn);
		data.put("serviceCode", cardInfo.serviceCode);
		data.put("track1Length", cardInfo.track1Length);
		data.put("track2Length", cardInfo.track2Length);
		data.put("track3Length", cardInfo.track3Length);
		data.put("encTracks", cardInfo.encTracks);
		data.put("encTrack1", cardInfo.encTrack1);
		data.put("encTrack2", cardInfo.encTrack2);
		data.put("encTrack3", cardInfo.encTrack3);
		data.put("partialTrack", cardInfo.partialTrack);
		data.put("productType", cardInfo.productType);
		data.put("trackEncoding", cardInfo.trackEncoding);
		data.put("finalMessage", cardInfo.finalMessage);
		data.put("randomNumber", cardInfo.randomNumber);
		data.put("encWorkingKey", cardInfo.encWorkingKey);
		// The map always carries a mac key, and its value is empty.
		data.put("mac", "");

		String log = "";
		log += "formatID: " + cardInfo.formatID + "\n";
		log += "maskedPAN: " + cardInfo.maskedPAN + "\n";
		log += "PAN: " + cardInfo.PAN + "\n";
		log += "expiryDate: " + cardInfo.expiryDate + "\n";
		log += "cardHolderName: " + cardInfo.cardholderName + "\n";
		log += "ksn: " + cardInfo.ksn + "\n";
		log += "serviceCode: " + cardInfo.serviceCode + "\n";
		log += "track1Length: " + cardInfo.track1Length + "\n";
		log += "track2Length: " + cardInfo.track2Length + "\n";
		log += "track3Length: " + cardInfo.track3Length + "\n";
		log += "encTracks: " + cardInfo.encTracks + "\n";
		log += "encTrack1: " + cardInfo.encTrack1 + "\n";
		log += "encTrack2: " + cardInfo.encTrack2 + "\n";
		log += "encTrack3: " + cardInfo.encTrack3 + "\n";
		log += "partialTrack: " + cardInfo.partialTrack + "\n";
		log += "productType: " + cardInfo.productType + "\n";
		log += "trackEncoding: " + cardInfo.trackEncoding + "\n";
		log += "finalMessage: " + cardInfo.finalMessage + "\n";
		log += "randomNumber: " + cardInfo.randomNumber + "\n";
		log += "encWorkingKey: " + cardInfo.encWorkingKey + "\n";
		// Called after the map is filled and just before it is returned.
		DebugLog.flush();
		return data;
	}
}
