/*
 * Parses a device reply on a worker thread and forwards device info to the controller when the
 * reply is a well-formed info frame. A frame starting 0x50 0x01 is checked against its final
 * checksum byte, its body length is read from bytes 3 and 4, and the TLV body's D7, D3, D4 and
 * DF3A values go to onDeviceInfoReceived. After that step, unless an exception was thrown, it
 * marks firmwareVersion as answered and wakes one thread waiting on DeviceController.lock.
 */
package com.bbpos.card;

import com.bbpos.connection.Checksum;
import com.bbpos.connection.ErrorCode;
import com.bbpos.connection.HexUtil;
import com.bbpos.connection.TlvParser;

import java.util.Hashtable;
import java.util.List;

final class PacketParseTask implements Runnable {
	private DeviceHolder holder;
	private final byte[] data;

	PacketParseTask(DeviceHolder b, byte[] data) {
		super();
		holder = b;
		this.data = data;
	}

	public void run() {
		// Any exception, for example from a frame shorter than two bytes, is swallowed, and then
		// the waiting thread is not woken.
		try {
			if (data[0] == 0x50 && data[1] == 0x01) {
				byte[] packetNoCRC = new byte[data.length - 1];
				System.arraycopy(data, 0, packetNoCRC, 0, packetNoCRC.length);
				
				// The checksum covers every byte except the last, which must equal it; a mismatch
				// reports CRC_ERROR, but the waiter is still woken below.
				if (Checksum.compute(packetNoCRC) != data[packetNoCRC.length]) {
					holder.controller.reportError(ErrorCode.CRC_ERROR, "");
				} else {
					if (data.length <= 2) {
					} else if (data[0] == 0x50 && data[1] == 0x01) {
						if (data.length < 5) {
						} else {
							// Big-endian 16-bit length: bytes 0x00 0x0C give 12, so at least 18
							// bytes are needed (5 header, 12 body, 1 checksum).
							int commandLength = ((data[3] & 0xFF) << 8 | (data[4] & 0xFF));
							if (data.length < 6 + commandLength) {
							} else {
								byte[] packet = new byte[5 + commandLength];
								System.arraycopy(data, 0, packet, 0, packet.length);
								if (Checksum.compute(packet) != data[packet.length]) {
								} else {
									byte[] command = new byte[commandLength];
									System.arraycopy(data, 5, command, 0, command.length);
									
									List tlvList = TlvParser.parse(HexUtil.toHexString(command));
									
									String firmwareVersion = TlvParser.find(tlvList, "D7").value;
									String productId = TlvParser.find(tlvList, "D3").value;
									String packetFormatId = TlvParser.find(tlvList, "D4").value;
									String maxSendPacketSize = TlvParser.find(tlvList, "DF3A").value;
									
									Hashtable hashtable = new Hashtable();
									hashtable.put("firmwareVersion", firmwareVersion);
									hashtable.put("productId", productId);
									hashtable.put("packetFormatId", packetFormatId);
									hashtable.put("maxSendPacketSize", maxSendPacketSize);
									holder.controller.onDeviceInfoReceived(hashtable);
								}
							}
						}
					}
				}
				// finish processing and wake up the waiting thread; a reply that could not be read
				// still counts as answered
				if (DeviceController.firmwareVersion == null) {
					DeviceController.firmwareVersion = new byte[0];
				}
				synchronized (DeviceController.lock) {
					DeviceController.lock.notify();
				}
			}
		} catch (Exception e) {
		}
	}

}
