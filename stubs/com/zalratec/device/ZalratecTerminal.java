// Stands in for the zalratec card terminal (the app's Vpos on the audio jack and BlueVpos over
// Bluetooth SPP), playing its side of the protocol com.zalratec.command speaks. Inner frame:
// len(2) | seq | cmd(2) | result | bodyLen(2) | body [| MAC(4)], len counting the bytes after itself;
// with a session key the phone's frames come DES/ECB-encrypted after their 2 length bytes and the
// replies carry the DES CBC-MAC (zero IV, first 4 bytes) of bytes 2..end-4. Commands: 0100 device
// info (PSAM(8) | terminal id(10) | L version), 0101 cancel, 0102 read card (an ack 0x80, then the
// card: flags | [0x08: L card-number cipher] | L track cipher | L PIN block | L PSAM | L terminal id |
// L MAC), 0103 MAC (the ANSI X9.9 MAC under the MAK, first 4 bytes, as hex text), 0200 load keys
// (L PIK | L MAK | L TDK, each key with its 4-byte check value). The card it was given is encrypted
// with the loaded keys: track 2 ('=' as 'D', F-padded) and the card number under the TDK, the ISO-0
// PIN block under the PIK. Replies to the phone are 'm' | inner frame | XOR.
// SPP: each socket opened to its address (ShadowSppBluetoothDevice) is served through the
// ShadowBluetoothSocket's input-stream feeder and output-stream sink; the phone's frames are
// 0x4D | len(2) | inner frame | XOR. Audio jack (plugIntoJack): it hears the phone's FSK tones through
// ShadowAudioTrack's data listener, answers with F2F tones into ShadowAudioRecord's source, and
// announces itself with a sticky ACTION_HEADSET_PLUG broadcast.
package com.zalratec.device;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import zenmeza.qpos.device.AudioJack;
import zenmeza.qpos.device.ShadowSppBluetoothDevice;

import static zenmeza.qpos.device.QposReader.concat;
import static zenmeza.qpos.device.QposReader.hex;
import static zenmeza.qpos.device.QposReader.pad;
import static zenmeza.qpos.device.QposReader.toHex;
import static zenmeza.qpos.device.QposReader.xor;
import static zenmeza.qpos.device.QposReader.xorBytes;

public class ZalratecTerminal implements ShadowSppBluetoothDevice.Peer, AudioJack.Peer {
	public static final int FAULT_BAD_MAC = 1, FAULT_BAD_XOR = 2, FAULT_SILENT = 3, FAULT_USER_CANCEL = 4;

	private final byte[] psam, terminalId, sessionKey;
	private final String pan, track2, pin;
	private byte[] pik, mak, tdk;
	public volatile int fault;
	/** How long after its ack the card is read (the user swiping and typing the PIN). */
	public volatile long cardDelayMs = 500;
	public volatile String shownAmount;

	/** sessionKey is the terminal's 8-byte transport key, null for a link without encryption and MACs. */
	public ZalratecTerminal(String address, String psamHex, String terminalIdHex, byte[] sessionKey, String pan,
			String track2, String pin) {
		this.psam = hex(psamHex);
		this.terminalId = hex(terminalIdHex);
		this.sessionKey = sessionKey;
		this.pan = pan;
		this.track2 = track2;
		this.pin = pin;
		if (address != null) {
			ShadowSppBluetoothDevice.attach(address, this);
		}
	}

	/** Replies to one phone frame; waits gets the delay (ms) before each goes out. */
	List<byte[]> answer(byte[] frame, List<Long> waits) throws Exception {
		byte[] plain = Arrays.copyOfRange(frame, 2, frame.length);
		if (sessionKey != null) {
			plain = des(Cipher.DECRYPT_MODE, sessionKey, plain);
		}
		byte seq = plain[0];
		int cmd = ((plain[1] & 0xff) << 8) | (plain[2] & 0xff);
		byte[] body = Arrays.copyOfRange(plain, 6, 6 + (((plain[4] & 0xff) << 8) | (plain[5] & 0xff)));
		List<byte[]> out = new ArrayList<byte[]>();
		if (cmd == 0x0100) {
			out.add(reply(seq, cmd, 0, concat(psam, terminalId, lv("V1.0".getBytes()))));
		} else if (cmd == 0x0101) {
			out.add(reply(seq, cmd, 0, new byte[0]));
		} else if (cmd == 0x0200) {
			byte[] p = lvAt(body, 0), m = lvAt(body, 1 + p.length), t = lvAt(body, 2 + p.length + m.length);
			boolean ok = checked(p) && checked(m) && checked(t);
			if (ok) {
				pik = Arrays.copyOf(p, p.length - 4);
				mak = Arrays.copyOf(m, m.length - 4);
				tdk = Arrays.copyOf(t, t.length - 4);
			}
			out.add(reply(seq, cmd, ok ? 0 : 2, new byte[0]));
		} else if (cmd == 0x0103 && mak != null) {
			out.add(reply(seq, cmd, 0, toHex(Arrays.copyOf(x99(mak, body), 4)).getBytes()));
		} else if (cmd == 0x0102 && tdk != null) {
			shownAmount = body[5] == 0 ? null : new String(body, 6, body[5]);
			int flags = body[3] & 0x08;
			out.add(reply(seq, cmd, 0x80, new byte[0]));
			waits.add(0L);
			if (fault == FAULT_USER_CANCEL) {
				out.add(reply(seq, cmd, 10, new byte[0]));
			} else {
				byte[] track = crypt(tdk, hex(pad(track2.replace('=', 'D'), 16)));
				byte[] pinBlock = crypt(pik, xorBytes(hex(pad("0" + pin.length() + pin, 16)),
						hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1))));
				out.add(reply(seq, cmd, 0, concat(new byte[] { (byte) flags },
						flags != 0 ? lv(crypt(tdk, hex(pad(pan, 16)))) : new byte[0], lv(track), lv(pinBlock), lv(psam),
						lv(terminalId), lv(Arrays.copyOf(x99(mak, track), 4)))));
			}
			waits.add(cardDelayMs);
			return out;
		} else {
			out.add(reply(seq, cmd, -9, new byte[0]));
		}
		waits.add(0L);
		return out;
	}

	private byte[] reply(byte seq, int cmd, int result, byte[] body) throws Exception {
		int macLength = sessionKey != null ? 4 : 0;
		int len = 6 + body.length + macLength;
		byte[] f = new byte[2 + len];
		f[0] = (byte) (len >> 8);
		f[1] = (byte) len;
		f[2] = seq;
		f[3] = (byte) (cmd >> 8);
		f[4] = (byte) cmd;
		f[5] = (byte) result;
		f[6] = (byte) (body.length >> 8);
		f[7] = (byte) body.length;
		System.arraycopy(body, 0, f, 8, body.length);
		if (sessionKey != null) {
			byte[] mac = Arrays.copyOf(x99(sessionKey, Arrays.copyOfRange(f, 2, f.length - 4)), 4);
			if (fault == FAULT_BAD_MAC) {
				mac[0] ^= 0x01;
			}
			System.arraycopy(mac, 0, f, f.length - 4, 4);
		}
		// 'm' | inner frame | XOR
		byte[] m = concat(new byte[] { 'm' }, f, new byte[1]);
		m[m.length - 1] = (byte) (xor(m, m.length - 1) ^ (fault == FAULT_BAD_XOR ? 0x55 : 0));
		return m;
	}

	// ---------------------------------------------------------------- the SPP link

	@Override
	public void serve(final BluetoothSocket socket) {
		final ShadowBluetoothSocket shadow = Shadow.extract(socket);
		new Thread("zalratec terminal stand-in") {
			@Override
			public void run() {
				try {
					InputStream sink = shadow.getOutputStreamSink();
					OutputStream feeder = shadow.getInputStreamFeeder();
					for (int i = 0; i < 500 && !socket.isConnected(); i++) {
						Thread.sleep(10);
					}
					ByteArrayOutputStream got = new ByteArrayOutputStream();
					while (socket.isConnected()) {
						int n = sink.available();
						if (n == 0) {
							Thread.sleep(10);
							continue;
						}
						byte[] b = new byte[n];
						got.write(b, 0, sink.read(b));
						byte[] req = got.toByteArray();
						if (req.length < 3 || req.length < ((req[1] & 0xff) << 8) + (req[2] & 0xff) + 4) {
							continue;
						}
						got.reset();
						if (req[0] != 0x4D || xor(req, req.length - 1) != req[req.length - 1]) {
							continue;
						}
						List<Long> waits = new ArrayList<Long>();
						List<byte[]> replies = answer(Arrays.copyOfRange(req, 3, req.length - 1), waits);
						for (int i = 0; i < replies.size() && fault != FAULT_SILENT; i++) {
							Thread.sleep(waits.get(i));
							byte[] r = replies.get(i);
							// two writes, as a radio link splits a frame
							feeder.write(r, 0, r.length / 2);
							feeder.flush();
							Thread.sleep(20);
							feeder.write(r, r.length / 2, r.length - r.length / 2);
							feeder.flush();
						}
					}
				} catch (Exception e) {
					// link closed
				}
			}
		}.start();
	}

	// ---------------------------------------------------------------- the audio jack

	private int rate, hearF0, hearF1, hearBaud, speakF0, speakF1, speakBaud;
	/** Samples to play into the microphone, each with the time it may start. */
	private final LinkedList<Object[]> mic = new LinkedList<Object[]>();

	/**
	 * Plugs the terminal into the jack: it hears FSK at hearF0 (0 bits) / hearF1 (1 bits) and
	 * hearBaud, speaks F2F at speakF0 / speakF1 and speakBaud, both at this sample rate.
	 */
	public void plugIntoJack(Context context, int rate, int hearF0, int hearF1, int hearBaud, int speakF0, int speakF1,
			int speakBaud) {
		this.rate = rate;
		this.hearF0 = hearF0;
		this.hearF1 = hearF1;
		this.hearBaud = hearBaud;
		this.speakF0 = speakF0;
		this.speakF1 = speakF1;
		this.speakBaud = speakBaud;
		AudioJack.plugIn(context, this);
	}

	public void unplug(Context context) {
		AudioJack.unplug(context);
	}

	@Override
	public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
		return speak(buf, off, len);
	}

	@Override
	public void heard(byte[] pcm) {
		short[] s = new short[pcm.length / 2];
		boolean sound = false;
		for (int i = 0; i < s.length; i++) {
			s[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			sound |= Math.abs(s[i]) > 1000;
		}
		byte[] frame = sound ? demodulate(s) : null;
		if (frame == null) {
			return;
		}
		try {
			List<Long> waits = new ArrayList<Long>();
			List<byte[]> replies = answer(frame, waits);
			if (fault != FAULT_SILENT) {
				synchronized (mic) {
					if (isCancel(replies.get(0))) {
						// a cancel drops the card still to come
						for (Iterator<Object[]> it = mic.iterator(); it.hasNext();) {
							if ((Long) it.next()[1] > System.currentTimeMillis()) {
								it.remove();
							}
						}
					}
					long at = System.currentTimeMillis();
					for (int i = 0; i < replies.size(); i++) {
						at += waits.get(i);
						mic.add(new Object[] { modulate(replies.get(i)), at });
					}
				}
			}
		} catch (Exception e) {
			// not a frame
		}
	}

	private static boolean isCancel(byte[] m) {
		return m[4] == 0x01 && m[5] == 0x01;
	}

	/** The phone's bytes: after the carrier, a 0 start bit, 8 data bits LSB first, a 1 stop bit each. */
	private byte[] demodulate(short[] s) {
		double spb = (double) rate / hearBaud;
		int w = (int) spb;
		int est = -1;
		for (int i = 0; i + w < s.length; i++) {
			if (power(s, i, i + w, hearF0) > power(s, i, i + w, hearF1)) {
				est = i;
				break;
			}
		}
		for (int d = 0; est >= 0 && d <= w; d++) {
			int start = est + (d % 2 == 0 ? d / 2 : -(d + 1) / 2) + w / 2;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int k = 0;; k++) {
				int bit0 = (int) Math.round(start + k * 10 * spb);
				if (bit0 + 10 * spb > s.length || bit(s, bit0, spb, 0)) {
					break;
				}
				int v = 0;
				for (int b = 1; b <= 8; b++) {
					v |= (bit(s, bit0, spb, b) ? 1 : 0) << (b - 1);
				}
				out.write(v);
			}
			byte[] f = out.toByteArray();
			if (f.length > 2 && ((f[0] & 0xff) << 8 | (f[1] & 0xff)) == f.length - 2) {
				return f;
			}
		}
		return null;
	}

	private boolean bit(short[] s, int bit0, double spb, int b) {
		int from = (int) Math.round(bit0 + b * spb), to = (int) Math.round(bit0 + (b + 1) * spb);
		return power(s, from, to, hearF1) > power(s, from, to, hearF0);
	}

	private double power(short[] s, int from, int to, int f) {
		double re = 0, im = 0;
		for (int n = from; n < to; n++) {
			re += s[n] * Math.cos(2 * Math.PI * f * n / rate);
			im += s[n] * Math.sin(2 * Math.PI * f * n / rate);
		}
		return re * re + im * im;
	}

	/** F2F tones: 60 bits of carrier (1s), the bytes framed start/8 data/stop, 4 more 1s, then silence. */
	private byte[] modulate(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Boolean> bits = new ArrayList<Boolean>();
		for (int i = 0; i < 60; i++) {
			bits.add(true);
		}
		for (byte b : data) {
			bits.add(false);
			for (int i = 0; i < 8; i++) {
				bits.add(((b >> i) & 1) == 1);
			}
			bits.add(true);
		}
		for (int i = 0; i < 4; i++) {
			bits.add(true);
		}
		int spb = rate / speakBaud;
		for (boolean one : bits) {
			for (int n = 0; n < spb; n++) {
				int v = (int) Math.round(20000 * Math.sin(2 * Math.PI * (one ? speakF1 : speakF0) * (n + 0.5) / rate));
				out.write(v);
				out.write(v >> 8);
			}
		}
		out.write(new byte[rate / 10], 0, rate / 10);
		return out.toByteArray();
	}

	/** What the phone's microphone records next: replies whose time has come, else silence, in real time. */
	private int speak(byte[] buf, int off, int len) {
		Arrays.fill(buf, off, off + len, (byte) 0);
		synchronized (mic) {
			for (int n = 0; n < len && !mic.isEmpty() && (Long) mic.peek()[1] <= System.currentTimeMillis();) {
				Object[] head = mic.poll();
				byte[] pcm = (byte[]) head[0];
				int k = Math.min(len - n, pcm.length);
				System.arraycopy(pcm, 0, buf, off + n, k);
				n += k;
				if (k < pcm.length) {
					mic.addFirst(new Object[] { Arrays.copyOfRange(pcm, k, pcm.length), head[1] });
				}
			}
		}
		try {
			Thread.sleep(len * 1000L / (rate * 2));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return len;
	}

	// ---------------------------------------------------------------- crypto and bytes

	/** ECB: DES with an 8-byte key, triple DES (K1 K2 K1) with a 16-byte one. */
	static byte[] crypt(byte[] key, byte[] data) throws Exception {
		return des(Cipher.ENCRYPT_MODE, key, data);
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		Cipher c;
		if (key.length == 8) {
			c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "DES"));
		} else {
			c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
		}
		return c.doFinal(data);
	}

	/** ANSI X9.9: DES-CBC, zero IV, zero padding; the last block. */
	static byte[] x99(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
		byte[] all = c.doFinal(Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8)));
		return Arrays.copyOfRange(all, all.length - 8, all.length);
	}

	/** A key followed by its check value: the first 4 bytes of the key encrypting 8 zero bytes. */
	private static boolean checked(byte[] keyAndCheck) throws Exception {
		int n = keyAndCheck.length - 4;
		return (n == 8 || n == 16) && Arrays.equals(Arrays.copyOf(crypt(Arrays.copyOf(keyAndCheck, n), new byte[8]), 4),
				Arrays.copyOfRange(keyAndCheck, n, n + 4));
	}

	private static byte[] lvAt(byte[] b, int at) {
		return Arrays.copyOfRange(b, at + 1, at + 1 + (b[at] & 0xff));
	}

	private static byte[] lv(byte[] v) {
		return concat(new byte[] { (byte) v.length }, v);
	}
}
