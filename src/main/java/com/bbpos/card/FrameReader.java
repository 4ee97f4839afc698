/*
 * Runs a read loop over the link's input while link.running holds, turning raw bytes into 16-bit
 * samples for the link's decoder. Each completed frame is checked against its declared length and
 * checksum, trimmed to its exact size, and passed to the controller as a status or data packet.
 * State that lasts across reads sits on the link: skip counts bytes still to discard, errorCount
 * counts bad frames in a row, and handshake is raised by certain bad frames.
 */
package com.bbpos.card;

import com.bbpos.connection.Checksum;
import com.bbpos.connection.ErrorCode;
import com.bbpos.connection.HexUtil;
import com.bbpos.connection.StatusPacket;

import java.util.Locale;

final class FrameReader implements Runnable {
	private Link link;
	
	FrameReader(Link input) {
		link = input;
	}
	
	@Override
	public final void run() {
		int r;
		byte a[], h[]=new byte[4096];
		short t=0;
		boolean bo=false;
		FrameStatus fo;
		// number of bytes discarded before decoding starts
		link.skip = 26460;
		while (link.running) {
			r = link.input.read(h, 0, h.length);
			// Whole reads are dropped while the budget is positive, so the read that uses it up is
			// also dropped, even if only part of it was needed.
			if (link.skip > 0) {
				link.skip -= r;
				continue;
			}
			if (r > 0) {
				Link.onReadStart();
				// 16-bit little-endian samples
				for (int j=0; j<r-1; j+=2) {
					// Low byte first, so the bytes 0x34 and 0x12 give the sample 0x1234.
					t = (short) ((h[j]&0x00ff) | (h[j+1]&0x00ff)<<8); 
					a = null;
					bo = link.decoder.decode(t);
					if (bo) a = link.decoder.getFrame();
					if (a != null) {
						if (a.length >= 4) { 
							// Frames with this first byte are fixed four-byte status frames, where
							// the checksum of the first three bytes sits in the fourth.
							if (a[0] == -15){
								byte[] tmpPacketArray = new byte[3];
								System.arraycopy(a, 0, tmpPacketArray, 0, 3);
								if (Checksum.compute(tmpPacketArray) != a[3]) {
									fo = FrameStatus.CRC_ERROR;
								} else {
									byte[] ackBuf = new byte[4];
									System.arraycopy(a, 0, ackBuf, 0, 4);
									a = ackBuf;
									fo = FrameStatus.SUCCESS;
								}
								
							} else if (a.length >= 5) {
								// The payload length is big-endian in bytes 2 and 3, and a full
								// frame is four header bytes, the payload and one checksum byte.
								int len = 0;
								len |= a[2] & 0x00ff;
								len <<= 8;
								len |= a[3] & 0x00ff;
								// For example, length bytes 0x00 0x05 give len 5, so at least 10
								// bytes are needed; the checksum of the first 9 is compared with
								// byte 9, and any extra bytes are cut off.
								if (a.length >= len + 5) {
									byte[] cBuf = new byte[len + 4];
									System.arraycopy(a, 0, cBuf, 0, cBuf.length);
									if (Checksum.compute(cBuf) != a[cBuf.length]) {
										fo = FrameStatus.CRC_ERROR;
									} else {
										byte[] oBuf = new byte[len + 5];
										System.arraycopy(a, 0, oBuf, 0, oBuf.length);
										a = oBuf;
										fo = FrameStatus.SUCCESS;
									}
								} else if (a[0] == 0x51 && (a[1]&0x80) != 0) { // command 0x51 with the high bit of the second byte set carries one byte less
									len-=1;
									if (a.length < len + 5) {
										fo = FrameStatus.LENGTH_INCORRECT;
									} else {
										byte[] cBuf2 = new byte[len + 4];
										System.arraycopy(a, 0, cBuf2, 0, cBuf2.length);
										if (Checksum.compute(cBuf2) != a[cBuf2.length]) {
											// In this branch a checksum mismatch is reported as
											// LENGTH_INCORRECT, not CRC_ERROR.
											fo = FrameStatus.LENGTH_INCORRECT;
										} else {
											byte[] oBuf2 = new byte[len + 5];
											System.arraycopy(a, 0, oBuf2, 0, oBuf2.length);
											a = oBuf2;
											fo = FrameStatus.SUCCESS;
										}
									}
								} else {
									fo = FrameStatus.LENGTH_INCORRECT;
								}
							} else {
								fo = FrameStatus.LENGTH_INCORRECT;
							}
						} else {
							fo = FrameStatus.LENGTH_INCORRECT;
						}
						String sLog = "in: " + HexUtil.toHexString(a);
						if (fo == FrameStatus.SUCCESS) {
							sLog += " (CRC Success)";
						} else {
							String sHex = HexUtil.toHexString(a).toLowerCase(Locale.ENGLISH);
							// The handshake flag is set only by failed frames with these prefixes.
							if (sHex.startsWith("4b0000fe") || sHex.startsWith("0212")) {
								link.handshake = true;
							}
							if (fo == FrameStatus.CRC_ERROR) {
								sLog += " (CRC Error)";
							} else if (fo == FrameStatus.LENGTH_INCORRECT) {
								sLog += " (Length Incorrect)";
							}
						}
						Session.flush();
						// Pending state is cleared for every completed frame, whether it passed or
						// failed.
						link.controller.clearPending();
						if (fo == FrameStatus.SUCCESS) {
							// A good frame resets the count of failures in a row.
							link.errorCount = 0;
							if (a[0] == -15) {
								link.controller.dispatch(new StatusPacket(a[1], a[2]));
							} else {
								try {
									int length = 0;
									length |= a[2] & 0x00ff;
									length <<= 8;
									length |= a[3] & 0x00ff;
									byte[] data = new byte[length];
									// Bytes 2 and 3 are read again to size the payload, which is
									// copied from byte 4 into the packet.
									System.arraycopy(a, 4, data, 0, length);
									link.controller.onPacket(new Packet(a[0], a[1], data));
								} catch (Exception e) {
								}
							}
						} else {
							link.errorCount++;
							// The test is for equality, so the error is reported once, on the
							// third failure in a row, and not again until a good frame resets the
							// count.
							if (link.errorCount == 3) {
								link.controller.onError(ErrorCode.COMM_ERROR, "");
							}
						}
					}
				}
			}	
		}
	}
}
