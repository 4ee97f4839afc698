/*
 * Decodes response packets from the card reader and turns each one into a controller notification.
 * handleMessage switches on the command byte. Most branches read the payload at fixed offsets,
 * call acknowledge to record and signal the command, then call a static WisePadController notifier
 * or a callback on the controller instance. Multi-packet responses pass through assembleChunks,
 * which keeps a single buffer and counter for all chunked commands, so each series must start at
 * chunk 1 and arrive in order. A parsing exception in any branch is caught at the end of
 * handleMessage and reported with notifyByteAlt; getLastCommand exposes the last acknowledged
 * command until reset clears it.
 */
package com.bbpos.connection;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.card.TrackDataParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds per-connection parsing state: the chunk buffer and its counters, the 0x07 list in progress
 * and the last acknowledged command. All of it is updated only while a packet is being decoded.
 */
final class ResponseHandler {
	protected static final byte[] tagPrefix = new byte[] { 0x44, 0x45, 0x53,
			0x65, 0x64, 0x65, 0x2F, 0x45 };
	protected static final byte[] magicBytes = new byte[] { (byte) 0xC4, 0x1D,
			0x45, 0x71 };

	/**
	 * Controller instance whose fields this handler reads or writes directly (useOnlineFlag,
	 * useNewFlag, useAlternateHandler, pendingBytes, decimalPlacesByCurrency) and whose instance
	 * callbacks some branches invoke; most results go out through static WisePadController methods
	 * instead.
	 */
	WisePadController callback;
	/**
	 * Payload bytes of the chunk series in progress, without the two header bytes. It is shared by
	 * every chunked command, including the inline assembly in the 0x43 branch, and is cleared only
	 * when a chunk numbered 1 arrives.
	 */
	private ByteArrayOutputStream chunkBuffer = new ByteArrayOutputStream();
	/**
	 * Number of chunks accepted into chunkBuffer in the current series; the next chunk is accepted
	 * only if it is numbered receivedChunks + 1.
	 */
	private int receivedChunks = 0;
	/**
	 * Progression counter for the second-level series that the 0x07 branch reads from each fully
	 * assembled payload, kept separately from receivedChunks.
	 */
	private int listChunks = 0;
	/**
	 * Command byte of the most recently acknowledged packet; written only by acknowledge, cleared
	 * to 0 by reset and read through getLastCommand.
	 */
	private byte lastCommand;

	/**
	 * Entries of the 0x07 list; replaced by a new list when an assembled payload carries entry
	 * number 1, and passed to notifyList once the final entry number arrives.
	 */
	private ArrayList partialList; // Partial list storage for multi-packet
									// transfers

	private static final double[] batteryVoltageTable = new double[] { 3.402,
			3.561, 3.609, 3.63, 3.653, 3.671, 3.689, 3.7, 3.713, 3.726, 3.745,
			3.762, 3.783, 3.807, 3.833, 3.864, 3.893, 3.927, 3.963, 4.002,
			4.044 };

	/**
	 * The handler passes itself on to TrackDataParser and to PollTask threads, so those receive
	 * this same instance and its state.
	 */
	protected ResponseHandler(WisePadController objReference) {
		callback = objReference;
	}

	/**
	 * Marks a packet as accepted by recording its command and reporting it with notifyByte. Where
	 * a branch calls this only after parsing, a payload that throws during parsing is never
	 * acknowledged and is reported by the catch in handleMessage instead.
	 */
	private void acknowledge(Packet packetReceived) {
		lastCommand = packetReceived.getCommand();
		packetReceived.getData();
		WisePadController.notifyByte(lastCommand);
	}

	/**
	 * Handle a chunked packet. Each packet has format: [total_chunks:1][chunk_number:1][data...] Returns complete data
	 * when all chunks received, null otherwise.
	 * 
	 * Acknowledges ONLY chunks that have been accepted as part of the current progression. A chunk that does not
	 * match the current expected progression (e.g. chunk 1 received in the middle of a transfer) is reported instead.
	 */
	private String assembleChunks(Packet packetReceived) {
		String result = null;
		byte[] data = packetReceived.getData();
		// Both header bytes are read unsigned, so counts up to 255 work. A payload shorter than
		// two bytes throws here and is reported by the caller's catch. Example: data 03 02 AA BB
		// is chunk 2 of 3 carrying AA BB.
		int totalChunks = (data[0] & 0xFF);
		int chunkNumber = (data[1] & 0xFF);

		// Start new series - reset buffer
		if (chunkNumber == 1) {
			// A chunk numbered 1 always restarts the series. An early or repeated chunk 1 drops
			// whatever was buffered and is then accepted, not reported.
			chunkBuffer.reset();
			receivedChunks = 0;
		}

		// Check for chunk progression
		if (receivedChunks + 1 != chunkNumber) {
			// A rejected chunk leaves the buffer and counter untouched, so the transfer can still
			// continue with the expected number. Example: after chunks 1 and 2 of 3, a second
			// chunk 2 fails 2 + 1 != 2. A chunk numbered 0 can never match.
			WisePadController.notifyByteAlt(packetReceived.getCommand());
			return null;
		}

		// Append data (skip first 2 control bytes)
		chunkBuffer.write(data, 2, data.length - 2);
		receivedChunks++;
		// Each accepted chunk is acknowledged here, one by one, so callers of assembleChunks do
		// not acknowledge the chunked packets themselves.
		acknowledge(packetReceived);

		// If this is the last chunk, build and return the result
		if (chunkNumber == totalChunks) {
			// Completion depends only on the chunk number, and the buffer is not cleared
			// afterwards. A single-packet response with header 01 01 completes at once. The result
			// is returned as a hex string, which several callers turn back into bytes with
			// hexToBytes.
			result = HexUtil.toHexString(chunkBuffer.toByteArray());
		}

		return result;
	}

	/**
	 * Clears only lastCommand; the chunk buffer, the counters and the 0x07 list keep their
	 * contents.
	 */
	protected final void reset() {
		lastCommand = 0;
	}

	/**
	 * Synchronized, so two packets handed to this method are never decoded at the same time, and
	 * the shared chunk state changes one packet at a time.
	 */
	protected final synchronized void handleMessage(Packet packetReceived) {
		byte command = packetReceived.getCommand();

		try {
			// Command is a signed Java byte. Codes of 0x80 and above are compared through (byte)
			// casts, because an int literal such as 0x87 (135) can never equal a byte value, whose
			// range ends at 127.
			if (command == 0x7B) {
				String dataString = assembleChunks(packetReceived);
				if (dataString != null) {
					byte[] data = HexUtil.hexToBytes(dataString);

					// Swipe result: the assembled payload starts with a status byte, and for the
					// MCR, USE_ICC_CARD and TRACK2_ONLY statuses the track data follows it.
					byte status = data[0];
					if (status == 0x0) {
						WisePadController.notifyError(SwipeStatus.NONE);
					} else if (status == 0x1) {
						WisePadController.notifyError(SwipeStatus.ICC);
					} else if (status == 0x4) {
						// For statuses 0x4 and 0x7, the bytes after the status go to
						// TrackDataParser even when there are none. Only 0x9 checks the length
						// first and reports null data for a lone status byte.
						byte[] trackData = new byte[data.length - 1];
						System.arraycopy(data, 1, trackData, 0, trackData.length);
						TrackDataParser trackDataParser = new TrackDataParser(this, trackData);
						WisePadController.notifyErrorWithData(SwipeStatus.MCR, trackDataParser.getData());
					} else if (status == 0x5) {
						WisePadController.notifyError(SwipeStatus.MAG_HEAD_FAIL);
					} else if (status == 0x9) {
						if (data.length > 1) {
							byte[] trackData = new byte[data.length - 1];
							System.arraycopy(data, 1, trackData, 0, trackData.length);
							TrackDataParser trackDataParser = new TrackDataParser(this, trackData);
							WisePadController.notifyErrorWithData(SwipeStatus.USE_ICC_CARD, trackDataParser.getData());
						} else {
							WisePadController.notifyErrorWithData(SwipeStatus.USE_ICC_CARD, null);
						}
					} else if (status == 0x3) {
						WisePadController.notifyError(SwipeStatus.BAD_SWIPE);
					} else if (status == 0xA) {
						WisePadController.notifyBoolean(true);
					} else if (status == 0x2) {
						WisePadController.notifyError(SwipeStatus.NOT_ICC);
					} else if (status == 0x7) {
						byte[] trackData = new byte[data.length - 1];
						System.arraycopy(data, 1, trackData, 0, trackData.length);
						TrackDataParser trackDataParser = new TrackDataParser(this, trackData);
						WisePadController.notifyErrorWithData(SwipeStatus.TRACK2_ONLY, trackDataParser.getData());
					} else if (status == 0x6) {
						WisePadController.notifyError(SwipeStatus.NO_RESPONSE);
					}
					// Every completed status except 0x3 resets the transaction state, including
					// status values not matched above.
					if (status != 0x3) {
						WisePadController.resetTransactionState();
					}
				}

			} else if (command == 0x71) {
				byte[] data = packetReceived.getData();
				// Keys are filled with empty strings first, so listeners find all four whatever
				// the status. randomNumber and encWorkingKey keep their empty values in every
				// branch.
				Hashtable<String, String> result = new Hashtable<String, String>();
				result.put("epb", "");
				result.put("ksn", "");
				result.put("randomNumber", "");
				result.put("encWorkingKey", "");

				if (data[0] == (byte) 0x0) {
					// Layout for status 0: [status][8-byte EPB][10-byte KSN], then optionally a
					// length byte and a block of that length. A payload shorter than 19 bytes
					// throws before acknowledge.
					byte[] tmpData;
					int index = 1;
					tmpData = new byte[8];
					System.arraycopy(data, index, tmpData, 0, tmpData.length);
					String epb = HexUtil.toHexString(tmpData);
					index += tmpData.length;
					tmpData = new byte[10];
					System.arraycopy(data, index, tmpData, 0, tmpData.length);
					String ksn = HexUtil.toHexString(tmpData);
					index += tmpData.length;
					// The length-prefixed block that follows is read but not reported
					if (index < data.length) {
						// The length byte is read unsigned. If it exceeds the bytes that remain,
						// arraycopy throws and the packet goes unacknowledged.
						tmpData = new byte[data[index++] & 0xFF];
						System.arraycopy(data, index, tmpData, 0, tmpData.length);
						HexUtil.toHexString(tmpData);
					}

					acknowledge(packetReceived);
					result.put("epb", epb);
					result.put("ksn", ksn);
					WisePadController.notifyTransactionResult(PinResult.ENTERED, result);
				} else if (data[0] == (byte) 0x1) {
					acknowledge(packetReceived);
					WisePadController.notifyTransactionResult(PinResult.KEY_ERROR, result);
				} else if (data[0] == (byte) 0x2) {
					acknowledge(packetReceived);
					WisePadController.notifyTransactionResult(PinResult.NO_PIN, result);
				} else if (data[0] == (byte) 0xE1) {
					acknowledge(packetReceived);
					WisePadController.notifyTransactionResult(PinResult.TIMEOUT, result);
				} else if (data[0] == (byte) 0xE2) {
					acknowledge(packetReceived);
					WisePadController.notifyTransactionResult(PinResult.WRONG_PIN_LENGTH, result);
				} else if (data[0] == (byte) 0xE3) {
					acknowledge(packetReceived);
					WisePadController.notifyTransactionResult(PinResult.CANCEL, result);
				} else if (data[0] == (byte) 0xE4) {
					acknowledge(packetReceived);
					WisePadController.notifyTransactionResult(PinResult.NO_PIN, result);
				}

			} else if (command == 0x73) {
				byte[] data = packetReceived.getData();
				if (data[0] == (byte) 0x0) {
					// The text after the status byte is decoded with the platform default charset;
					// an empty remainder gives "".
					byte[] pinText = new byte[data.length - 1];
					System.arraycopy(data, 1, pinText, 0, pinText.length);
					acknowledge(packetReceived);
					WisePadController.notifyResult(PinTextResult.ENTERED, new String(pinText));
				} else if (data[0] == (byte) 0xE1) {
					acknowledge(packetReceived);
					WisePadController.notifyResult(PinTextResult.TIMEOUT, "");
				} else if (data[0] == (byte) 0xE2) {
					acknowledge(packetReceived);
					WisePadController.notifyResult(PinTextResult.WRONG_LENGTH, "");
				} else if (data[0] == (byte) 0xE3) {
					acknowledge(packetReceived);
					WisePadController.notifyResult(PinTextResult.CANCEL, "");
				} else if (data[0] == (byte) 0xE4) {
					acknowledge(packetReceived);
					WisePadController.notifyResult(PinTextResult.BYPASS, "");
				}

			} else if (command == (byte) 0x87) {
				byte[] data = packetReceived.getData();
				// The payload length picks the meaning: a single byte is a status (0 means
				// success, any other value fail), exactly 10 bytes is a success carrying their
				// hex, and any other length is reported with notifyByteAlt without
				// acknowledgement.
				if (data.length == 1) {
					if (data[0] == (byte) 0x00) {
						acknowledge(packetReceived);
						WisePadController.notifyPinResult(OperationResult.SUCCESS);
					} else {
						acknowledge(packetReceived);
						WisePadController.notifyPinResult(OperationResult.FAIL);
					}
				} else if (data.length == 10) {
					acknowledge(packetReceived);
					WisePadController.notifyPinResultWithMessage(OperationResult.SUCCESS, HexUtil.toHexString(data));
				} else {
					WisePadController.notifyByteAlt(command);
				}

			} else if (command == (byte) 0x05) {
				acknowledge(packetReceived);
				// Any non-empty payload sets the flag, whatever its bytes; an empty one clears it.
				// The flag is set before retryTransaction is called.
				if (packetReceived.getData().length > 0) {
					callback.useOnlineFlag = true;
				} else {
					callback.useOnlineFlag = false;
				}
				callback.retryTransaction();

			} else if (command == 0x07) {
				// Two-level assembly: packets are first joined by assembleChunks, and each joined
				// payload is then one numbered entry of a list.
				String dataString = assembleChunks(packetReceived);
				if (dataString != null) {
					byte[] data = HexUtil.hexToBytes(dataString);
					// The assembled payload carries its own header: byte 0 is the list total and
					// byte 1 is this entry's number, checked against listChunks the same way
					// assembleChunks checks packet numbers.
					int totalChunks = (data[0] & 0xFF);
					int chunkNumber = (data[1] & 0xFF);

					// Start new series
					if (chunkNumber == 1) {
						partialList = new ArrayList();
						listChunks = 0;
					}

					if (listChunks + 1 != chunkNumber) {
						// An out-of-order entry is dropped without notifyByteAlt; its packets were
						// already acknowledged inside assembleChunks.
						return;
					}

					// Handle data and parse strings
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Reads from offset 2 up to the first zero byte or the end. Example: 02 01 41
					// 42 00 43 adds "AB" (default charset) as entry 1 of 2 and ignores the
					// trailing 43.
					for (int i = 2; i < data.length; i++) {
						if (data[i] == 0) break; // Null terminator found
						baos.write(data[i]);
					}

					// Every position contributes one string, each read up to the first zero byte.
					partialList.add(new String(baos.toByteArray()));
					
					listChunks++;

					// If this is the last chunk, deliver the complete list
					if (chunkNumber == totalChunks) {
						// The list object itself is passed on; it is replaced only when a later
						// entry 1 arrives.
						WisePadController.notifyList(partialList);
					}
				}

			} else if (command == 0x0B) {
				acknowledge(packetReceived);
				WisePadController.notifyEvent(InputType.KEYPAD);

			} else if (command == 0x09) {
				byte[] data = packetReceived.getData();
				Hashtable<String, String> result = new Hashtable<String, String>();
				String pinKSN = "";
				String emvKSN = "";
				String track1KSN = "";
				String track2KSN = "";
				String coprocessorVersion = "";
				String mainProcessorVersion = "";

				String isSupportedTrack1;
				String isSupportedTrack2;
				String isSupportedTrack3;
				// Fixed layout: byte 1 holds a track-support code, bytes 2-3 the hardware version,
				// 4-5 the bootloader, 6-7 the main processor, 8 the USB flag, 9 the charging flag
				// and 10-11 the battery reading; byte 0 is not read. A code other than the three
				// listed leaves all three track flags empty rather than "false".
				if (data[1] == 0x0C) {
					isSupportedTrack1 = "true";
					isSupportedTrack2 = "true";
					isSupportedTrack3 = "false";
				} else if (data[1] == 0x17) {
					isSupportedTrack1 = "false";
					isSupportedTrack2 = "true";
					isSupportedTrack3 = "true";
				} else if (data[1] == 0x7B) {
					isSupportedTrack1 = "true";
					isSupportedTrack2 = "true";
					isSupportedTrack3 = "true";
				} else {
					isSupportedTrack1 = "";
					isSupportedTrack2 = "";
					isSupportedTrack3 = "";
				}

				// Example: bytes 01 02 give "1.2". If either byte is 0xFF the version is reported
				// as empty.
				String hardwareVersion = (data[2] & 0xFF) + "." + (data[3] & 0xFF);
				if (data[2] == (byte) 0xFF || data[3] == (byte) 0xFF) {
					hardwareVersion = "";
				}

				String bootloaderVersion = (data[4] & 0xFF) + "." + (data[5] & 0xFF);

				mainProcessorVersion = (data[6] & 0xFF) + "." + (data[7] & 0xFF);
				
				String firmwareVersion = mainProcessorVersion;

				// Only the exact value 1 counts as true; any other value, 2 included, is false.
				boolean isUsbConnected = (data[8] == 0x1 ? true : false);
				boolean isCharging = (data[9] == 0x1 ? true : false);

				byte[] tmpBytes = new byte[2];
				System.arraycopy(data, 10, tmpBytes, 0, 2);
				// The two bytes form a big-endian unsigned value, which is scaled, rounded to an
				// integer and divided by 1000. Example: 3D 00 = 15616 gives about 3694.08, rounded
				// to 3694, so batteryLevel is "3.694".
				String batteryLevel = "" + Math.round(Integer.parseInt(HexUtil.toHexString(tmpBytes), 16) / 47.0 * 69.0 / 5.0 * 3.3 / 4.096) / 1000.0;

				String batteryPercentage = "";
				if (!isCharging) {
					// Walks the ascending table and keeps 5 times the index of the last entry that
					// the voltage exceeds, stopping at the first entry it does not. Example: 3.694
					// exceeds entries 0 to 6 but not 3.7, so the result is "30". A reading of
					// 3.402 or below leaves "", one above 4.044 gives "100", and while charging
					// the value stays "".
					for (int i = 0; i < batteryVoltageTable.length; i++) {
						if (Double.parseDouble(batteryLevel) > batteryVoltageTable[i]) {
							batteryPercentage = "" + i * 5;
						} else {
							break;
						}
					}
				}

				String productId = "";
				String uid = "";
				String terminalSettingVersion = "";
				String deviceSettingVersion = "";
				String vendorID = "";
				String formatID = "";
				String isSupportedNfc = "";
				String csn = "";

				int index;
				// Payloads of 18 bytes or more carry an extended block: bytes 12-13 are the
				// product ID, 14-16 the coprocessor version, and from byte 17 come four
				// length-prefixed KSN fields.
				if (data.length >= 18) {
					tmpBytes = new byte[2];
					System.arraycopy(data, 12, tmpBytes, 0, tmpBytes.length);
					productId = HexUtil.toHexString(tmpBytes);
					tmpBytes = new byte[3];
					System.arraycopy(data, 14, tmpBytes, 0, tmpBytes.length);
					// Example: main processor "3.5" and bytes 01 02 03 give firmwareVersion
					// "3.5.010203" and coprocessorVersion "010203".
					firmwareVersion = mainProcessorVersion + "." + HexUtil.toHexString(tmpBytes);
					coprocessorVersion = HexUtil.toHexString(tmpBytes);
					index = 17;
					// In each KSN field the length byte is read unsigned; a zero length consumes
					// only that length byte and leaves the KSN empty. Example: 00 0A followed by
					// 10 bytes gives an empty pinKSN and a 10-byte emvKSN.
					tmpBytes = new byte[data[index++] & 0xFF];
					if (tmpBytes.length > 0) {
						System.arraycopy(data, index, tmpBytes, 0, tmpBytes.length);
						index += tmpBytes.length;
						pinKSN = HexUtil.toHexString(tmpBytes);
					}
					tmpBytes = new byte[data[index++] & 0xFF];
					if (tmpBytes.length > 0) {
						System.arraycopy(data, index, tmpBytes, 0, tmpBytes.length);
						index += tmpBytes.length;
						emvKSN = HexUtil.toHexString(tmpBytes);
					}
					tmpBytes = new byte[data[index++] & 0xFF];
					if (tmpBytes.length > 0) {
						System.arraycopy(data, index, tmpBytes, 0, tmpBytes.length);
						index += tmpBytes.length;
						track1KSN = HexUtil.toHexString(tmpBytes);
					}
					tmpBytes = new byte[data[index++] & 0xFF];
					if (tmpBytes.length > 0) {
						System.arraycopy(data, index, tmpBytes, 0, tmpBytes.length);
						index += tmpBytes.length;
						track2KSN = HexUtil.toHexString(tmpBytes);
					}
				} else {
					// Without the extended block, any TLV section starts right after the battery
					// bytes.
					index = 12;
				}

				// Optional TLV section following the fixed structure
				try {
					if (index < data.length) {
						// The TLV section is one unsigned length byte followed by that many bytes,
						// which are parsed as hex and looked up by tag.
						int tlvLength = data[index++] & 0xFF;
						byte[] tmpBytes2 = new byte[tlvLength];
						System.arraycopy(data, index, tmpBytes2, 0, tlvLength);
						List<TlvEntry> tlvEntries = TlvParser.parse(HexUtil.toHexString(tmpBytes2));
						
						// Extract all TLV fields
						TlvEntry tlvProductID = TlvParser.find(tlvEntries, "D3");
						TlvEntry tlvUID = TlvParser.find(tlvEntries, "D8");
						TlvEntry tlvVendorID = TlvParser.find(tlvEntries, "DF25");
						TlvEntry tlvTerminalSettingVersion = TlvParser.find(tlvEntries, "DF5E");
						TlvEntry tlvDeviceSettingVersion = TlvParser.find(tlvEntries, "DF5D");
						TlvEntry tlvMainProcessorVersion = TlvParser.find(tlvEntries, "D7");
						TlvEntry tlvCoprocessorVersion = TlvParser.find(tlvEntries, "DF10");
						
						// Set TLV values
						if (tlvProductID != null) {
							productId = tlvProductID.value;
							}
						if (tlvUID != null) {
							uid = tlvUID.value;
						}
						if (tlvVendorID != null) {
							vendorID = tlvVendorID.value;
						}
						if (tlvTerminalSettingVersion != null) {
							terminalSettingVersion = new String(HexUtil.hexToBytes(tlvTerminalSettingVersion.value));
						}
						if (tlvDeviceSettingVersion != null) {
							deviceSettingVersion = new String(HexUtil.hexToBytes(tlvDeviceSettingVersion.value));
						}
						if (tlvMainProcessorVersion != null) {
							mainProcessorVersion = new String(HexUtil.hexToBytes(tlvMainProcessorVersion.value));
						}
						if (tlvCoprocessorVersion != null) {
							coprocessorVersion = new String(HexUtil.hexToBytes(tlvCoprocessorVersion.value));
						}
						
						// Apply coprocessor logic
						if (coprocessorVersion.equals("")) {
							firmwareVersion = mainProcessorVersion;
							mainProcessorVersion = "";
						}
					}
				} catch (Exception e) {
					// Malformed TLV data is ignored; the fixed-structure values stay
				}

					// Fill result hashtable
					result.put("bootloaderVersion", bootloaderVersion);
					result.put("firmwareVersion", firmwareVersion);
					result.put("isUsbConnected", String.valueOf(isUsbConnected));
					result.put("isCharging", String.valueOf(isCharging));
					result.put("batteryLevel", batteryLevel);
					result.put("batteryPercentage", batteryPercentage);
					result.put("hardwareVersion", hardwareVersion);
					result.put("isSupportedTrack1", isSupportedTrack1);
					result.put("isSupportedTrack2", isSupportedTrack2);
					result.put("isSupportedTrack3", isSupportedTrack3);
					result.put("productId", productId);
					// The same product ID is stored under both key spellings.
					result.put("productID", productId);
					result.put("pinKsn", pinKSN);
					result.put("emvKsn", emvKSN);
					// trackKsn holds the KSN read from the third length-prefixed field.
					result.put("trackKsn", track1KSN);
					result.put("terminalSettingVersion", terminalSettingVersion);
					result.put("deviceSettingVersion", deviceSettingVersion);
					result.put("vendorID", vendorID);
					result.put("formatID", formatID);
					result.put("isSupportedNfc", isSupportedNfc);
					result.put("uid", uid);
					result.put("csn", csn);
					result.put("mainProcessorVersion", mainProcessorVersion);
					result.put("coprocessorVersion", coprocessorVersion);

					// Acknowledged only after the whole table is built, so a payload too short for
					// the fixed layout is never acknowledged.
					acknowledge(packetReceived);
					WisePadController.notifyTable(result);

			} else if (command == (byte) 0x81) {
				acknowledge(packetReceived);
				callback.sendIdentifyCommand();

			} else if (command == (byte) 0x1D) {
				byte[] data = packetReceived.getData();
				String log = null;
				// The whole payload is forwarded as hex with no parsing; an empty payload gives
				// whatever HexUtil returns for no bytes.
				log = HexUtil.toHexString(data);
				acknowledge(packetReceived);
				WisePadController.notifyStringC(log);

			} else if (command == (byte) 0x0D) {
				acknowledge(packetReceived);
				callback.onResponse0D();

			} else if (command == (byte) 0x0F) {
				// The chunked hex-string responses are routed as follows: 0x0F, 0x95 and 0x97 go
				// to notifyStringD; 0x15, 0x4D and 0x93 go to notifyText; 0x19 goes to
				// notifyTextAlt; 0x1B goes to notifyStringF.
				String events = assembleChunks(packetReceived);
				if (events != null) {
					WisePadController.notifyStringD(events);
				}

			} else if (command == (byte) 0x15) {
				String result = assembleChunks(packetReceived);
				if (result != null) {
					WisePadController.notifyText(result);
				}

			} else if (command == (byte) 0x19) {
				String result = assembleChunks(packetReceived);
				if (result != null) {
					WisePadController.notifyTextAlt(result);
				}

			} else if (command == (byte) 0x1B) {
				String serial = assembleChunks(packetReceived);
				if (serial != null) {
					WisePadController.notifyStringF(serial);
				}

			} else if (command == (byte) 0x11) {
				byte[] data = packetReceived.getData();
				TransactionResult transactionResult;

				// Status is compared as an unsigned value. A status matched by no branch is
				// reported with notifyByteAlt and returns before acknowledgement.
				if ((data[0] & 0xFF) == 0x00) {
					transactionResult = TransactionResult.APPROVED;
				} else if ((data[0] & 0xFF) == 0x02) {
					transactionResult = TransactionResult.DECLINED;
				} else if ((data[0] & 0xFF) == 0x05) {
					transactionResult = TransactionResult.NOT_ICC;
				} else if ((data[0] & 0xFF) == 0x07) {
					transactionResult = TransactionResult.DEVICE_ERROR;
				} else if ((data[0] & 0xFF) == 0x03) {
					transactionResult = TransactionResult.CANCEL;
				} else if ((data[0] & 0xFF) == 0x06) {
					transactionResult = TransactionResult.SELECT_APP_FAIL;
				} else if ((data[0] & 0xFF) == 0x04) {
					transactionResult = TransactionResult.CAPK_FAIL;
				} else if ((data[0] & 0xFF) == 0x0D) {
					transactionResult = TransactionResult.APPLICATION_BLOCKED;
				} else if ((data[0] & 0xFF) == 0x01) {
					transactionResult = TransactionResult.TERMINATED;
				} else if ((data[0] & 0xFF) == 0x14) {
					transactionResult = TransactionResult.ICC_CARD_REMOVED;
				} else {
					WisePadController.notifyByteAlt(command);
					return;
				}

				Hashtable<String, String> result = new Hashtable<String, String>();
				if (data.length > 1) {
					int index = 1;
					// Optional receipt: data[1] is an unsigned length and that many bytes follow.
					// Example: 00 03 AA BB CC gives APPROVED with receiptData "AABBCC"; a lone
					// status byte gives an empty table.
					byte[] tmpData = new byte[data[index++] & 0xFF];
					System.arraycopy(data, index, tmpData, 0, tmpData.length);
					index += tmpData.length;
					String receiptData = HexUtil.toHexString(tmpData);
					result.put("receiptData", receiptData);
				}

				acknowledge(packetReceived);
				WisePadController.notifyDataWithTable(transactionResult, result);

			} else if (command == (byte) 0x21) {
				byte[] data = packetReceived.getData();
				byte displayMsg = data[0];
				DisplayMessage message;
				// Codes 0x01 and 0x08, and codes with no branch such as 0x1C to 0x1E or 0x20, are
				// acknowledged with no status notification.
				if (displayMsg == (byte) 0x01) {
					acknowledge(packetReceived);
					return;
				} else if (displayMsg == (byte) 0x02) {
					message = DisplayMessage.AMOUNT_OK_OR_NOT;
				} else if (displayMsg == (byte) 0x03) {
					message = DisplayMessage.APPROVED;
				} else if (displayMsg == (byte) 0x04) {
					message = DisplayMessage.CALL_YOUR_BANK;
				} else if (displayMsg == (byte) 0x05) {
					message = DisplayMessage.CANCEL_OR_ENTER;
				} else if (displayMsg == (byte) 0x06) {
					message = DisplayMessage.CARD_ERROR;
				} else if (displayMsg == (byte) 0x07) {
					message = DisplayMessage.DECLINED;
				} else if (displayMsg == (byte) 0x08) {
					acknowledge(packetReceived);
					return;
				} else if (displayMsg == (byte) 0x09) {
					message = DisplayMessage.ENTER_PIN;
				} else if (displayMsg == (byte) 0x0A) {
					message = DisplayMessage.INCORRECT_PIN;
				} else if (displayMsg == (byte) 0x0B) {
					message = DisplayMessage.INSERT_CARD;
				} else if (displayMsg == (byte) 0x0C) {
					message = DisplayMessage.NOT_ACCEPTED;
				} else if (displayMsg == (byte) 0x0D) {
					message = DisplayMessage.PIN_OK;
				} else if (displayMsg == (byte) 0x0E) {
					message = DisplayMessage.PLEASE_WAIT;
				} else if (displayMsg == (byte) 0x0F) {
					message = DisplayMessage.PROCESSING_ERROR;
				} else if (displayMsg == (byte) 0x10) {
					message = DisplayMessage.REMOVE_CARD;
				} else if (displayMsg == (byte) 0x11) {
					message = DisplayMessage.USE_CHIP_READER;
				} else if (displayMsg == (byte) 0x12) {
					message = DisplayMessage.USE_MAG_STRIPE;
				} else if (displayMsg == (byte) 0x13) {
					message = DisplayMessage.TRY_AGAIN;
				} else if (displayMsg == (byte) 0x14) {
					message = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
				} else if (displayMsg == (byte) 0x15) {
					message = DisplayMessage.TRANSACTION_TERMINATED;
				} else if (displayMsg == (byte) 0x16) {
					message = DisplayMessage.TRY_ANOTHER_INTERFACE;
				} else if (displayMsg == (byte) 0x17) {
					message = DisplayMessage.ONLINE_REQUIRED;
				} else if (displayMsg == (byte) 0x18) {
					message = DisplayMessage.PROCESSING;
				} else if (displayMsg == (byte) 0x19) {
					message = DisplayMessage.WELCOME;
				} else if (displayMsg == (byte) 0x1A) {
					message = DisplayMessage.PRESENT_ONLY_ONE_CARD;
				} else if (displayMsg == (byte) 0x1B) {
					message = DisplayMessage.CAPK_LOADING_FAILED;
				} else if (displayMsg == (byte) 0x1F) {
					message = DisplayMessage.LAST_PIN_TRY;
				} else if (displayMsg == (byte) 0x21) {
					message = DisplayMessage.SELECT_ACCOUNT;
				} else {
					acknowledge(packetReceived);
					return;
				}

				acknowledge(packetReceived);
				WisePadController.notifyStatus(message);

			} else if (command == (byte) 0x23) {
				acknowledge(packetReceived);
				callback.onResponse23();

			} else if (command == (byte) 0x25) {
				acknowledge(packetReceived);
				callback.onResponse25();

			} else if (command == 0x30) {
				byte[] data = packetReceived.getData();
				int lidStatus = (data[0] & 0xFF);
				acknowledge(packetReceived);
				// A lid status of 0 is reported as true; any other value as false.
				WisePadController.notifyBooleanAlt(lidStatus == 0 ? true : false);

			} else if (command == (byte) 0x32) {
				acknowledge(packetReceived);
				WisePadController.notifyCheckCardMode(CheckCardMode.SWIPE_OR_INSERT);

			} else if (command == (byte) 0x35) {
				acknowledge(packetReceived);
				WisePadController.notifyCheckCardMode(CheckCardMode.INSERT);

			} else if (command == (byte) 0x43) {
				byte[] data = packetReceived.getData();
				// The last payload byte is a checksum over the bytes before it. A lone byte yields
				// COMM_ERROR, and an empty payload throws at the negative array size.
				if (data.length == 1) {
					acknowledge(packetReceived);
					WisePadController.notifyFailure(ErrorCode.COMM_ERROR, "");
					return;
				}

				byte[] verData = new byte[data.length - 1];
				System.arraycopy(data, 0, verData, 0, verData.length);
				byte verValue = data[data.length - 1];
				// The checksum byte is compared unsigned against Checksum.sum; on a mismatch the
				// packet is acknowledged and UNKNOWN is reported.
				if ((verValue & 0xFF) != Checksum.sum(verData)) {
					acknowledge(packetReceived);
					WisePadController.notifyFailure(ErrorCode.UNKNOWN, "");
					return;
				} else {
					// Chunk payload without the trailing checksum byte
					byte[] packetData = packetReceived.getData();
					// Repeats the assembleChunks rules on the payload without its checksum byte,
					// using the same shared buffer and counter.
					byte[] chunkData = new byte[packetData.length - 1];
					System.arraycopy(packetData, 0, chunkData, 0, chunkData.length);
					int totalChunks = (chunkData[0] & 0xFF);
					int chunkNumber = (chunkData[1] & 0xFF);
					if (chunkNumber == 1) {
						chunkBuffer.reset();
						receivedChunks = 0;
					}
					String chunked;
					if (receivedChunks + 1 != chunkNumber) {
						WisePadController.notifyByteAlt(packetReceived.getCommand());
						chunked = null;
					} else {
						chunkBuffer.write(chunkData, 2, chunkData.length - 2);
						receivedChunks++;
						acknowledge(packetReceived);
						if (chunkNumber == totalChunks) {
							chunked = HexUtil.toHexString(chunkBuffer.toByteArray());
						} else {
							chunked = null;
						}
					}
					if (chunked != null) {
						// The first 20 hex characters (10 bytes) are the KSN and the rest is
						// encData. Example: 12 assembled bytes give a 20-character ksn and a
						// 4-character encData; fewer than 10 bytes make substring throw.
						String ksn = chunked.substring(0, 20);
						String encData = chunked.substring(20);
						Hashtable<String, String> result = new Hashtable<String, String>();
						result.put("ksn", ksn);
						result.put("encData", encData);
						WisePadController.notifyBooleanTable(true, result);
					} else {
						// Whenever no complete result exists, whether from an intermediate chunk
						// or a rejected one, a new PollTask thread is started with this handler.
						new Thread(new PollTask(this)).start();
					}
				}

			} else if (command == (byte) 0x33) {
				byte[] data = packetReceived.getData();
				PinResult pinResult;
				byte pinResultByte = data[0];
				// Values are compared as signed bytes through casts. A byte matched by no branch
				// is reported with notifyByteAlt without acknowledgement.
				if (pinResultByte == (byte) 0xF8) {
					pinResult = PinResult.ENTERED;
				} else if (pinResultByte == (byte) 0xFF) {
					pinResult = PinResult.BYPASS;
				} else if (pinResultByte == (byte) 0xFE) {
					pinResult = PinResult.CANCEL;
				} else if (pinResultByte == (byte) 0xFD) {
					pinResult = PinResult.TIMEOUT;
				} else if (pinResultByte == (byte) 0xFC) {
					pinResult = PinResult.INCORRECT_PIN;
				} else {
					WisePadController.notifyByteAlt(command);
					return;
				}

				acknowledge(packetReceived);
				WisePadController.notifyTransactionResult(pinResult, new Hashtable<String, String>());

			} else if (command == (byte) 0x7D) {
				byte[] data = packetReceived.getData();
				byte error = data[0];
				acknowledge(packetReceived);
				// Acknowledged whatever the value; a zero byte produces no further notification.
				if (error != 0) {
					WisePadController.notifyFailure(ErrorCode.COMM_ERROR, "");
				}

			} else if (command == (byte) 0x91) {
				byte[] data = packetReceived.getData();
				acknowledge(packetReceived);
				// useNewFlag applies to one response only: it is cleared by the first 0x91 that
				// sees it set. Success then requires at least six bytes, with data[0] equal to
				// 0xA8 and data[5] equal to 0.
				if (callback.useNewFlag == true) {
					callback.useNewFlag = false;
					if (data != null && data.length >= 6 && data[0] == (byte) 0xA8 && data[5] == (byte) 0x00) {
						callback.notifyOtaResponse(true);
					} else {
						callback.notifyOtaResponse(false);
					}
				} else {
					try {
						if (data != null) {
							// Otherwise the payload goes to the OTA controller obtained with
							// getInstance(null, null): a null payload is passed as (true, "") and
							// any other payload as hex. Any Throwable, Errors included, becomes an
							// UNKNOWN failure.
							BBDeviceOTAController.getInstance(null, null).internalFunction1(false, HexUtil.toHexString(data));
						} else {
							BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
						}
					} catch (Throwable e) {
						WisePadController.notifyFailure(ErrorCode.UNKNOWN, "");
					}
				}

			} else if (command == 0x5F) {

			} else if (command == 0x57) {
				// Layout: 2 bytes of currency code, 6 bytes of amount, then 6 bytes of cashback
				// only if the payload has at least 14 bytes. Each value is kept as the hex text of
				// its bytes.
				byte[] data = packetReceived.getData();
				int index = 0;
				byte[] tmpData = new byte[2];
				System.arraycopy(data, index, tmpData, 0, tmpData.length);
				index += tmpData.length;
				String currencyCode = HexUtil.toHexString(tmpData);

				tmpData = new byte[6];
				System.arraycopy(data, index, tmpData, 0, tmpData.length);
				index += tmpData.length;
				String amount = HexUtil.toHexString(tmpData);

				String cashbackAmount = "";
				if (data.length >= 14) {
					tmpData = new byte[6];
					System.arraycopy(data, index, tmpData, 0, tmpData.length);
					index += tmpData.length;
					cashbackAmount = HexUtil.toHexString(tmpData);
				}

				// A currency code missing from the map yields null, and unboxing it throws; the
				// outer catch then reports the packet with notifyByteAlt, unacknowledged.
				int decimalPlaces = (Integer) callback.decimalPlacesByCurrency.get(currencyCode);

				// Inserts the decimal point decimalPlaces digits from the right, then strips
				// leading zeros. Example: "000000012345" with 2 places becomes "0000000123.45" and
				// then "123.45".
				String amountWithDecimalPoint = amount.substring(0, amount.length() - decimalPlaces) + "." + amount.substring(amount.length() - decimalPlaces);
				while (amountWithDecimalPoint.startsWith("0")) {
					amountWithDecimalPoint = amountWithDecimalPoint.substring(1);
				}

				if (!cashbackAmount.equals("")) {
					cashbackAmount = cashbackAmount.substring(0, cashbackAmount.length() - decimalPlaces)
							+ "." + cashbackAmount.substring(cashbackAmount.length() - decimalPlaces);
					while (cashbackAmount.startsWith("0")) {
						cashbackAmount = cashbackAmount.substring(1);
					}
				}

				// Repairs the edges left by stripping. Example: "000000000005" with 2 places
				// becomes ".05" and then "0.05"; with 0 places "000000000100." becomes "100." and
				// then "100"; an all-zero amount with 0 places ends as "0".
				if (amountWithDecimalPoint.startsWith(".")) {
					amountWithDecimalPoint = "0" + amountWithDecimalPoint;
				}
				if (amountWithDecimalPoint.endsWith(".")) {
					amountWithDecimalPoint = amountWithDecimalPoint.substring(0, amountWithDecimalPoint.length() - 1);
				}
				if (cashbackAmount.startsWith(".")) {
					cashbackAmount = "0" + cashbackAmount;
				}
				if (cashbackAmount.endsWith(".")) {
					cashbackAmount = cashbackAmount.substring(0, cashbackAmount.length() - 1);
				}

				Hashtable<String, String> result = new Hashtable<String, String>();
				result.put("amount", amountWithDecimalPoint);
				result.put("cashbackAmount", cashbackAmount);
				result.put("currencyCode", currencyCode);

				acknowledge(packetReceived);
				WisePadController.notifyTableC(result);

			} else if (command == 0x59) {
				byte[] data = packetReceived.getData();
				int keyId = (data[0] & 0xFF);
				// The key number is reported one lower than sent. Example: 01 01 gives (0, true);
				// only the exact value 1 counts as the default key.
				boolean isDefaultKey = (data[1] == 1 ? true : false);
				acknowledge(packetReceived);
				WisePadController.notifyIntBoolean(keyId - 1, isDefaultKey);

			} else if (command == 0x5B) {
				acknowledge(packetReceived);
				callback.onResponse5B();

			} else if (command == 0x47) {
				// Acknowledged before the status is examined, so unknown statuses are acknowledged
				// too. Note that this table maps 2 to LENGTH_INCORRECT and 4 to
				// BOOTLOADER_NOT_SUPPORT, while 0x49 maps 2 to TAG_INCORRECT and 3 to
				// BOOTLOADER_NOT_SUPPORT.
				byte status = packetReceived.getData()[0];
				acknowledge(packetReceived);
				if (status == 0) {
					WisePadController.notifyCardInfo(SettingStatus.SUCCESS);
				} else if (status == 1) {
					WisePadController.notifyCardInfo(SettingStatus.TAG_NOT_FOUND);
				} else if (status == 2) {
					WisePadController.notifyCardInfo(SettingStatus.LENGTH_INCORRECT);
				} else if (status == 3) {
					WisePadController.notifyCardInfo(SettingStatus.TLV_INCORRECT);
				} else if (status == 4) {
					WisePadController.notifyCardInfo(SettingStatus.BOOTLOADER_NOT_SUPPORT);
				} else {
					WisePadController.notifyFailure(ErrorCode.UNKNOWN, "");
				}

			} else if (command == 0x49) {
				byte status = packetReceived.getData()[0];
				if (status == 0) {
					// On success every byte after the status is the value, returned as hex; a lone
					// status byte gives an empty value.
					byte[] value = new byte[packetReceived.getData().length - 1];
					System.arraycopy(packetReceived.getData(), 1, value, 0, value.length);
					String valueHex = HexUtil.toHexString(value);
					acknowledge(packetReceived);
					WisePadController.notifyCardInfoWithMessage(SettingStatus.SUCCESS, valueHex);
				} else if (status == 1) {
					acknowledge(packetReceived);
					WisePadController.notifyCardInfoWithMessage(SettingStatus.TAG_NOT_FOUND, "");
				} else if (status == 2) {
					acknowledge(packetReceived);
					WisePadController.notifyCardInfoWithMessage(SettingStatus.TAG_INCORRECT, "");
				} else if (status == 3) {
					acknowledge(packetReceived);
					WisePadController.notifyCardInfoWithMessage(SettingStatus.BOOTLOADER_NOT_SUPPORT, "");
				} else {
					acknowledge(packetReceived);
					WisePadController.notifyFailure(ErrorCode.UNKNOWN, "");
				}

			} else if (command == 0x2D) {
				byte[] data = packetReceived.getData();
				// An empty payload is acknowledged and reported as false; otherwise the chunked
				// data is reported as true once complete.
				if (data == null || data.length == 0) {
					acknowledge(packetReceived);
					WisePadController.notifyBooleanMessage(false, "");
				} else {
					String chunked = assembleChunks(packetReceived);
					if (chunked != null) {
						WisePadController.notifyBooleanMessage(true, chunked);
					}
				}

			} else if (command == (byte) 0x4D) {
				String result = assembleChunks(packetReceived);
				if (result != null) {
					WisePadController.notifyText(result);
				}

			} else if (command == (byte) 0x95) {
				String result = assembleChunks(packetReceived);
				if (result != null) {
					WisePadController.notifyStringD(result);
				}

			} else if (command == (byte) 0x97) {
				String result = assembleChunks(packetReceived);
				if (result != null) {
					WisePadController.notifyStringD(result);
				}

			} else if (command == (byte) 0x93) {
				String result = assembleChunks(packetReceived);
				if (result != null) {
					WisePadController.notifyText(result);
				}

			} else if (command == 0x45) {
				byte[] data = packetReceived.getData();
				// The whole payload is reported as the KSN hex, or "" when the payload is null or
				// empty.
				String ksn = (data != null && data.length > 0
						? HexUtil.toHexString(data)
						: "");
				acknowledge(packetReceived);
				WisePadController.notifyStringH(ksn);

			} else if (command == (byte) 0x27) {
				byte[] data = packetReceived.getData();
				if (data == null || data.length == 0) {
					acknowledge(packetReceived);
					WisePadController.notifyBooleanStringStringInt(false, "", "", 0);
				} else {
					// Layout: 10 bytes of ICV, a 2-byte big-endian block size, the encrypted data,
					// then one checksum byte. Example: block-size bytes 01 00 give 256.
					byte[] verData = new byte[data.length - 1];
					System.arraycopy(data, 0, verData, 0, verData.length);
					byte verValue = data[data.length - 1];
					if ((verValue & 0xFF) != Checksum.sum(verData)) {
						acknowledge(packetReceived);
						WisePadController.notifyFailure(ErrorCode.UNKNOWN, "");
						return;
					}
					int index = 0;
					byte[] tmpData;
					tmpData = new byte[10];
					System.arraycopy(data, index, tmpData, 0, tmpData.length);
					index += tmpData.length;
					String icvData = HexUtil.toHexString(tmpData);
					int blockSize = (data[index++] & 0xFF) << 8;
					blockSize |= (data[index++] & 0xFF);
					// The data length is the total minus 13 (10 + 2 + 1 checksum). Example: a
					// 16-byte payload carries 3 data bytes, and a payload under 13 bytes throws.
					tmpData = new byte[data.length - 13];
					System.arraycopy(data, index, tmpData, 0, tmpData.length);
					index += tmpData.length;
					String encData = HexUtil.toHexString(tmpData);
					acknowledge(packetReceived);
					WisePadController.notifyBooleanStringStringInt(true, icvData, encData, blockSize);
				}

			} else if (command == (byte) 0x29) {
				byte[] data = packetReceived.getData();
				byte error = data[0];
				acknowledge(packetReceived);
				// Only an error byte of 0 is reported as true.
				if (error == 0) {
					WisePadController.notifyBooleanC(true);
				} else {
					WisePadController.notifyBooleanC(false);
				}

			} else if (command == (byte) 0x79) {
				byte[] data = packetReceived.getData();
				// useAlternateHandler picks which notifier receives the result, both for this
				// empty case and for the assembled one.
				if (data == null || data.length == 0) {
					acknowledge(packetReceived);
					if (callback.useAlternateHandler) {
						WisePadController.notifyBooleanStringC(false, "");
					} else {
						WisePadController.notifyBooleanStringInt(false, "", 0);
					}
				} else {
					String log = assembleChunks(packetReceived);
					if (log != null) {
						byte[] verBody = HexUtil.hexToBytes(log);
						byte[] data2 = new byte[verBody.length - 1];
						System.arraycopy(verBody, 0, data2, 0, data2.length);
						byte verValue = verBody[verBody.length - 1];
						// The checksum is checked only after every chunk has been acknowledged
						// inside assembleChunks, so a bad body is reported as UNKNOWN even though
						// its packets were accepted.
						if ((verValue & 0xFF) != Checksum.sum(data2)) {
							WisePadController.notifyFailure(ErrorCode.UNKNOWN, "");
							return;
						}
						int index = 0;
						// The body starts with a 2-byte big-endian size; the bytes between it and
						// the checksum, body length minus 3, are reported as hex.
						int size = (verBody[index++] & 0xFF) << 8;
						size |= verBody[index++] & 0xFF;
						byte[] bytes = new byte[verBody.length - 3];
						System.arraycopy(verBody, index, bytes, 0, bytes.length);
						index += bytes.length;
						if (callback.useAlternateHandler) {
							WisePadController.notifyBooleanStringC(true, HexUtil.toHexString(bytes));
						} else {
							WisePadController.notifyBooleanStringInt(true, HexUtil.toHexString(bytes), size);
						}
					}
				}

			} else if (command == 0x51) {
				byte[] expVer = packetReceived.getData();
				byte[] bytes = new byte[2];
				System.arraycopy(expVer, 0, bytes, 0, bytes.length);
				// The first two payload bytes are stored on the controller before acknowledgement;
				// a payload shorter than two bytes throws and goes unacknowledged.
				callback.pendingBytes = bytes;
				acknowledge(packetReceived);

				// For any mode other than BLUETOOTH_2 and BLUETOOTH_4 the packet is acknowledged
				// and nothing else happens.
				if (callback.getMode() == BluetoothVersion.BLUETOOTH_2) {
					WisePadController.notifyDevice(ProtocolVersion.connectedDevice);
				} else if (callback.getMode() == BluetoothVersion.BLUETOOTH_4) {
					callback.onResponse51();
				}

			} else {
				byte[] data;
				data = packetReceived.getData();
				// Commands not matched above are handled only if the payload starts with 0x50
				// 0x01, and they are never acknowledged. The last byte must equal Checksum.compute
				// over the bytes before it.
				if (data[0] == (byte) 0x50 && data[1] == (byte) 0x01) {
					// This checksum uses Checksum.compute and compares byte to byte, unlike
					// Checksum.sum compared unsigned elsewhere. A payload shorter than two bytes
					// throws and is reported by the catch.
					byte[] data2 = new byte[data.length - 1];
					System.arraycopy(data, 0, data2, 0, data2.length);
					if (Checksum.compute(data2) == data[data2.length]) {
						callback.close();
					} else {
						WisePadController.notifyFailure(ErrorCode.CRC_ERROR, "");
					}
				}
			}
		} catch (Exception e) {
			// Any Exception from any branch lands here and is reported with notifyByteAlt.
			// Branches that acknowledge only after parsing therefore stay unacknowledged on
			// failure, but chunks already accepted stay in the buffer.
			e.printStackTrace();
			WisePadController.notifyByteAlt(command);
		}

	}

	/**
	 * Returns 0 after reset or before any packet has been acknowledged.
	 */
	protected final byte getLastCommand() {
		return lastCommand;
	}
}
