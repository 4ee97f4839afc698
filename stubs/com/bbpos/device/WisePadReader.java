// Stands in for the WisePad card reader at the far end of its Bluetooth SPP link (the socket
// ShadowSppBluetoothDevice hands out) or of its BLE link (the GATT connection ShadowWisePadGatt
// hands it), playing the reader's side of the link com.bbpos.connection
// speaks: the 0x55 envelope (the host's opening frame T=3F answered with T=02, host commands T=43
// acked with T=41, reader data T=42 resent until the host acks it with T=02), envelope checksum
// 0x55 - sum, payload checksum 117 - (sum + 2 len); inside, packets "cmd status len(2) data xor"
// framed AA..BB with CC escapes, status packets "F1 cmd status xor" (F2: resend, F5: battery low).
// It answers device info (08/09, pinKsn), check card (7A/7B: swipe = format 0x64, chip = ICC),
// PIN entry (70/71, 0A resets the keypad), EMV (86/05, amount 04/0B+23, final confirm 24/15 online TLV,
// result 12/11), cancel (0C, 04 F4) and MAC data (42/43) with the card it was given. The BBPOS sign-in loads no
// keys into the reader, so it encrypts track and PIN block and MACs with its own keys (3DES/DES).
package com.bbpos.device;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import zenmeza.qpos.device.ShadowSppBluetoothDevice;

public class WisePadReader implements ShadowSppBluetoothDevice.Peer {
	/** The reader's own keys, hex: PIN key and data key 16 bytes, MAC key 8. */
	public final String pinKsn, pinKey = random(16), dataKey = random(16), macKey = random(8);
	private String pan, track2, pin, expiry;
	private boolean chip;
	/** lowBattery: status F5 to the info request; cancelPin: the holder presses cancel; holdPin: the holder has not finished the PIN; holdAmount: the holder has not confirmed the amount; nakNext: the next host packet arrives garbled; garbleNext: the next data frame goes out with a bad envelope checksum. */
	public volatile boolean lowBattery, cancelPin, holdPin, holdAmount, nakNext, garbleNext;
	/** Host packets as received (hex), for the tests. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private InputStream sink;
	private OutputStream feeder;
	private final LinkedList<byte[]> outbox = new LinkedList<byte[]>();
	private byte[] inFlight;
	private long sentAt;
	private int seq;
	private final ByteArrayOutputStream macData = new ByteArrayOutputStream();
	private String amount = "";

	public WisePadReader(String address, String pinKsn) {
		this.pinKsn = pinKsn;
		ShadowSppBluetoothDevice.attach(address, this);
	}

	/** pan, track 2 ('=' separator), PIN, expiry YYMM; chip: inserted rather than swiped. */
	public void setCard(String pan, String track2, String pin, String expiry, boolean chip) {
		this.pan = pan;
		this.track2 = track2;
		this.pin = pin;
		this.expiry = expiry;
		this.chip = chip;
	}

	@Override
	public void serve(final BluetoothSocket socket) {
		final ShadowBluetoothSocket shadow = Shadow.extract(socket);
		serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), socket::isConnected);
	}

	/** Plays the reader on one link: the host's bytes come from host, the reader's go out through reply, while open holds. */
	void serve(final InputStream host, final OutputStream reply, final BooleanSupplier open) {
		new Thread("WisePad reader stand-in") {
			@Override
			public void run() {
				sink = host;
				feeder = reply;
				ByteArrayOutputStream got = new ByteArrayOutputStream();
				try {
					for (int i = 0; i < 500 && !open.getAsBoolean(); i++) {
						Thread.sleep(10);
					}
					while (open.getAsBoolean()) {
						int n = sink.available();
						if (n > 0) {
							byte[] b = new byte[n];
							got.write(b, 0, sink.read(b));
							byte[] all = got.toByteArray();
							int used = 0;
							while (all.length - used >= 2 && all.length - used >= (all[used + 1] & 0xFF) + 3) {
								int len = (all[used + 1] & 0xFF) + 3;
								byte[] frame = new byte[len];
								System.arraycopy(all, used, frame, 0, len);
								used += len;
								frame(frame);
							}
							got.reset();
							got.write(all, used, all.length - used);
						}
						if (inFlight == null && !outbox.isEmpty()) {
							inFlight = outbox.removeFirst();
							sendFrame(inFlight, garbleNext);
							garbleNext = false;
						} else if (inFlight != null && System.currentTimeMillis() - sentAt > 500) {
							sendFrame(inFlight, false);
						}
						Thread.sleep(5);
					}
				} catch (Exception e) {
					// link closed
				}
			}
		}.start();
	}

	/** One whole envelope from the host; a bad envelope checksum gets no ack, so the host sends it again. */
	private void frame(byte[] f) throws Exception {
		if (f[f.length - 1] != envelopeSum(f, f.length - 1)) {
			return;
		}
		if (f[3] == 0x3F) {
			write(envelope(new byte[] { 0x55, 0x04, 0x00, 0x02, 0x00, 0x00 }));
		} else if (f[3] == 0x02 && f.length > 7 && f[7] == 0x42) {
			if (inFlight != null && f[4] == inFlight[0] && f[5] == inFlight[1]) {
				inFlight = null;
			}
		} else if (f[3] == 0x43) {
			int n = f[14] & 0xFF;
			byte[] cmd = new byte[n];
			System.arraycopy(f, 15, cmd, 0, n);
			if (f[15 + n] != payloadSum(cmd)) {
				return;
			}
			write(envelope(new byte[] { 0x55, 0x04, 0x00, 0x41, f[4], f[5] }));
			packet(cmd);
		}
	}

	private void packet(byte[] p) throws Exception {
		if (p[0] == (byte) 0xF1) {
			return; // the host's ack of a reader packet
		}
		if (nakNext) {
			nakNext = false;
			p[p.length - 2] ^= 0x01;
		}
		if (xor(p, p.length - 1) != p[p.length - 1]) {
			status(p[0], 0xF2);
			return;
		}
		received.add(hex(p));
		byte[] d = new byte[((p[2] & 0xFF) << 8) | (p[3] & 0xFF)];
		System.arraycopy(p, 4, d, 0, d.length);
		switch (p[0] & 0xFF) {
		case 0x08:
			if (lowBattery) {
				status(0x08, 0xF5);
			}
			send(0x09, cat(bytes("007B0100010002010000" + (lowBattery ? "2E00" : "3D00") + "5701070B630A" + pinKsn
					+ "0A" + pinKsn + "0000")));
			break;
		case 0x7A:
			if (chip) {
				send(0x7B, new byte[] { 1, 1, 0x01 });
			} else {
				byte[] card = cat(new byte[] { 0x04 }, swipeData());
				for (int i = 0, total = (card.length + 59) / 60; i < total; i++) {
					byte[] part = new byte[Math.min(60, card.length - i * 60)];
					System.arraycopy(card, i * 60, part, 0, part.length);
					send(0x7B, cat(new byte[] { (byte) total, (byte) (i + 1) }, part));
				}
			}
			break;
		case 0x0A:
			send(0x71, new byte[] { (byte) 0xE3 });
			break;
		case 0x0C:
			send(0x7B, new byte[] { 1, 1, 0x0A });
			break;
		case 0x70:
			if (holdPin) {
				status(0x70, 0x00);
				break;
			}
			send(0x71, cancelPin ? new byte[] { (byte) 0xE3 } : cat(new byte[] { 0 }, pinBlock(), bytes(pinKsn)));
			break;
		case 0x86:
			send(0x05, new byte[0]);
			break;
		case 0x04:
			if (d.length == 1 && d[0] == (byte) 0xF4) {
				send(0x11, new byte[] { 0x03 });
			} else if (holdAmount) {
				status(0x04, 0x00);
			} else {
				amount = hex(d).substring(0, 12);
				send(0x0B, new byte[0]);
				send(cancelPin ? 0x11 : 0x23, cancelPin ? new byte[] { 0x03 } : new byte[0]);
			}
			break;
		case 0x24:
			if (d[0] != 0) {
				send(0x11, new byte[] { 0x03 });
				break;
			}
			String icc = "9F0206" + amount + "5F2A020156" + "9F2608" + hex(des(macKey, bytes(amount + "0156")));
			String tlv = "57" + "18" + hex(des(dataKey, track2Block())) + "5F340101" + "99" + "08" + hex(pinBlock())
					+ "DF823E" + String.format("%02X", icc.length() / 2) + icc;
			send(0x15, cat(new byte[] { 1, 1 }, bytes(tlv)));
			break;
		case 0x12:
			send(0x11, new byte[] { (byte) (hex(d).equals("8A023030") ? 0x00 : 0x02) });
			break;
		case 0x42:
			if (d[1] == 1) {
				macData.reset();
			}
			macData.write(d, 2, d.length - 2);
			if (d[0] == d[1]) {
				byte[] out = cat(new byte[] { 1, 1 }, bytes(pinKsn), x99(macData.toByteArray()));
				int sum = 0;
				for (byte b : out) {
					sum += b & 0xFF;
				}
				send(0x43, cat(out, new byte[] { (byte) sum }));
			}
			break;
		default:
			status(p[0], 0xF1);
		}
	}

	/** Format 0x64: PAN length, first six and last four (BCD), expiry, random, KSN(16), track lengths, track 2 and 3 under the data key, service code, PAN. */
	private byte[] swipeData() throws Exception {
		String sep = track2.substring(track2.indexOf('=') + 1);
		String panF = (pan + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20);
		return cat(new byte[] { 0x64, (byte) pan.length() }, bytes(pan.substring(0, 6) + pan.substring(pan.length() - 4) + expiry),
				bytes(random(8)), bytes(pinKsn + "000000000000"), new byte[] { (byte) track2.length(), 0 },
				des(dataKey, track2Block()), new byte[56], bytes(sep.substring(4, 7) + "F"), bytes(panF));
	}

	/** Track 2 as hex digits, 'D' for the separator, F-filled to 24 bytes. */
	private byte[] track2Block() {
		return bytes((track2.replace('=', 'D') + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 48));
	}

	/** ISO 9564 format 0 under the PIN key. */
	private byte[] pinBlock() throws Exception {
		byte[] p = bytes(("0" + pin.length() + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		byte[] a = bytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			p[i] ^= a[i];
		}
		return des(pinKey, p);
	}

	private byte[] x99(byte[] data) throws Exception {
		byte[] block = new byte[8];
		for (int i = 0; i < data.length; i += 8) {
			for (int j = 0; j < 8 && i + j < data.length; j++) {
				block[j] ^= data[i + j];
			}
			block = des(macKey, block);
		}
		return block;
	}

	private void status(int cmd, int status) {
		byte[] s = { (byte) 0xF1, (byte) cmd, (byte) status, 0 };
		s[3] = xor(s, 3);
		queue(s);
	}

	private void send(int cmd, byte[] data) {
		byte[] p = new byte[data.length + 5];
		p[0] = (byte) cmd;
		p[2] = (byte) (data.length >> 8);
		p[3] = (byte) data.length;
		System.arraycopy(data, 0, p, 4, data.length);
		p[p.length - 1] = xor(p, p.length - 1);
		queue(p);
	}

	/** A reader packet, framed AA..BB with CC escapes, into a T=42 envelope with the next sequence. */
	private void queue(byte[] p) {
		ByteArrayOutputStream esc = new ByteArrayOutputStream();
		esc.write(0xAA);
		for (byte b : p) {
			if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) {
				esc.write(0xCC);
			}
			esc.write(b);
		}
		esc.write(0xBB);
		byte[] payload = esc.toByteArray();
		int n = payload.length;
		byte[] head = { (byte) (seq >> 8), (byte) seq, 0x55, (byte) (n + 15), 0x00, 0x42, (byte) (seq >> 8), (byte) seq, 0x00, 0x01,
				(byte) 0x95, 0x19, (byte) (n + 9), 0x1B, 0x12, (byte) 0x82, 0x00, (byte) n };
		seq = (seq + 1) & 0xFFFF;
		outbox.add(cat(head, payload, new byte[] { payloadSum(payload), 0 }));
	}

	/** The queued frame behind its two sequence bytes, checksum filled in (spoilt when garbled). */
	private void sendFrame(byte[] queued, boolean garbled) throws Exception {
		byte[] f = new byte[queued.length - 2];
		System.arraycopy(queued, 2, f, 0, f.length);
		f[f.length - 1] = envelopeSum(f, f.length - 1);
		if (garbled) { // a byte spoilt on the air after the envelope checksum was taken: only that checksum shows it
			int n = f[15] & 0xFF;
			f[17] ^= 0x01;
			byte[] payload = new byte[n];
			System.arraycopy(f, 16, payload, 0, n);
			f[16 + n] = payloadSum(payload);
		}
		write(f);
		sentAt = System.currentTimeMillis();
	}

	private byte[] envelope(byte[] head) {
		return cat(head, new byte[] { envelopeSum(head, head.length) });
	}

	private void write(byte[] b) throws Exception {
		feeder.write(b);
		feeder.flush();
	}

	private static byte envelopeSum(byte[] f, int n) {
		int sum = 0;
		for (int i = 0; i < n; i++) {
			sum += f[i];
		}
		return (byte) (0x55 - (sum & 0xFF));
	}

	private static byte payloadSum(byte[] p) {
		int sum = 2 * p.length;
		for (byte b : p) {
			sum += b;
		}
		return (byte) (117 - (sum & 0xFF));
	}

	private static byte xor(byte[] b, int n) {
		byte x = 0;
		for (int i = 0; i < n; i++) {
			x ^= b[i];
		}
		return x;
	}

	/** DES with an 8-byte key, 3DES (EDE, K1 K2 K1) with a 16-byte one; ECB. */
	public static byte[] des(String keyHex, byte[] data) throws Exception {
		byte[] k = bytes(keyHex);
		Cipher c = Cipher.getInstance(k.length == 8 ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k.length == 8 ? k : cat(k, new byte[] { k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7] }),
				k.length == 8 ? "DES" : "DESede"));
		return c.doFinal(data);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	private static String random(int n) {
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		return hex(b);
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
