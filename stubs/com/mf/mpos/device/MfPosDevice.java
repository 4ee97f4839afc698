/*
 * Stand-in for the MF card reader (the device com.mf.mpos.pub.Controler drives): it plays the
 * reader's side of the frame format that com.mf.mpos.message.MessageComm defines, over an SPP
 * socket (Robolectric's ShadowBluetoothSocket, its input-stream feeder and output-stream sink) or
 * the audio jack (ShadowAudioTrack's data listener in, ShadowAudioRecord's source out), where it
 * runs only while the phone plays the power tone and speaks the F2F code MfAudioTrack describes.
 * It answers with the card it is given (swipe or insert) and encrypts the track with the track key
 * that LoadWorkKey loaded; the keys are taken only when their check values match.
 */
package com.mf.mpos.device;

import android.bluetooth.BluetoothSocket;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import static org.robolectric.Shadows.shadowOf;

public class MfPosDevice {

	final String sn;
	/** The card on the reader: track 2 ("PAN=YYMM..."), and the PAN sequence number of a chip card. */
	volatile String track2;
	volatile String panSeq;
	/** Work keys as loaded: PIK, MAK, TDK. */
	byte[][] keys;
	volatile boolean corruptNext;

	/** The open-card-reader request waiting for a card, its deadline, and the next STATUS time. */
	byte[] waitCmd;
	long waitUntil;
	long nextStatus;
	long amount;

	public MfPosDevice(String sn) {
		this.sn = sn;
	}

	/** A magstripe card is swiped. */
	public void swipe(String track2) {
		this.panSeq = null;
		this.track2 = track2;
	}

	/** A chip card is inserted. */
	public void insert(String track2, String panSeq) {
		this.panSeq = panSeq;
		this.track2 = track2;
	}

	/** The next reply leaves with a wrong checksum, as after a line fault. */
	public void corruptNextReply() {
		corruptNext = true;
	}

	/**
	 * Serves the socket on its own thread from its connect until the host closes it; then ends the
	 * reader's input, as the link going down does.
	 */
	public void attach(final BluetoothSocket socket) {
		final InputStream sink = shadowOf(socket).getOutputStreamSink();
		final OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		Thread t = new Thread(new Runnable() {
			public void run() {
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				try {
					while (!socket.isConnected())
						Thread.sleep(5);
					while (socket.isConnected()) {
						int n = sink.available();
						if (n > 0) {
							byte[] b = new byte[n];
							sink.read(b, 0, n);
							in.write(b, 0, n);
							byte[] buf = in.toByteArray();
							int used = receive(buf, feeder);
							in.reset();
							in.write(buf, used, buf.length - used);
						}
						tick(feeder);
						Thread.sleep(5);
					}
					feeder.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "MfPosDevice");
		t.setDaemon(true);
		t.start();
	}

	/** Samples per bit at 44100 Hz (2450 bit/s), and the reply's level. */
	static final int BIT = 18;
	static final short LEVEL = 20000;
	/** Reply packets on their way to the phone's microphone input. */
	final ConcurrentLinkedQueue<short[]> mic = new ConcurrentLinkedQueue<short[]>();
	final ByteArrayOutputStream rx = new ByteArrayOutputStream();
	int rxLevel, rxRun, rxBits = -1, rxValue;
	boolean rxHalf;

	/** Plugs into the audio jack: hears the left (data) channel while the right one carries the power tone. */
	public void plugAudio() {
		final OutputStream out = new OutputStream() {
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				mic.add(f2f(b, off, len));
			}
		};
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
				try {
					hear(pcm, out);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			short[] cur;
			int pos;

			public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
				n = Math.min(n, 1024);
				for (int i = 0; i < n; i++) {
					if (cur == null || pos >= cur.length) {
						cur = mic.poll();
						pos = 0;
					}
					buf[off + i] = cur != null ? cur[pos++] : 0;
				}
				try {
					Thread.sleep(n * 1000L / 44100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return n;
			}
		});
	}

	/** Decodes 16-bit stereo from the phone; without the power tone the reader is off and forgets. */
	synchronized void hear(byte[] pcm, OutputStream out) throws IOException {
		boolean power = false;
		for (int i = 0; i + 3 < pcm.length; i += 4)
			power |= Math.abs((short) ((pcm[i + 2] & 0xFF) | (pcm[i + 3] << 8))) > 10000;
		if (!power) {
			rx.reset();
			rxBits = -1;
			waitCmd = null;
			return;
		}
		for (int i = 0; i + 3 < pcm.length; i += 4) {
			int v = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			int level = v > 8000 ? 1 : v < -8000 ? -1 : rxLevel;
			rxRun++;
			if (level != rxLevel) {
				if (rxRun * 2 > BIT * 5) { // a gap: start over
					rxHalf = false;
					rxBits = -1;
				} else if (rxRun * 4 < BIT * 3) { // half bit: two make a 1
					rxHalf = !rxHalf;
					if (!rxHalf)
						bit(1, out);
				} else {
					rxHalf = false;
					bit(0, out);
				}
				rxLevel = level;
				rxRun = 0;
			}
		}
		tick(out);
	}

	/** Start bit 0, 8 data bits LSB first, stop bit 1. */
	void bit(int b, OutputStream out) throws IOException {
		if (rxBits < 0) {
			if (b == 0) {
				rxBits = 0;
				rxValue = 0;
			}
		} else if (rxBits < 8) {
			rxValue |= b << rxBits++;
		} else {
			rxBits = -1;
			if (b == 1) {
				rx.write(rxValue);
				byte[] buf = rx.toByteArray();
				int used = receive(buf, out);
				rx.reset();
				rx.write(buf, used, buf.length - used);
			}
		}
	}

	/** F2F samples of a packet: 20 idle 1 bits, the bytes, 4 idle 1 bits. */
	static short[] f2f(byte[] b, int off, int len) {
		int nbits = 20 + len * 10 + 4;
		short[] out = new short[nbits * BIT];
		short level = LEVEL;
		for (int n = 0, pos = 0; n < nbits; n++) {
			int k = (n - 20) % 10, v = 1;
			if (n >= 20 && n < 20 + len * 10)
				v = k == 0 ? 0 : k == 9 ? 1 : (b[off + (n - 20) / 10] >> (k - 1)) & 1;
			level = (short) -level;
			for (int i = 0; i < BIT; i++) {
				if (v == 1 && i == BIT / 2)
					level = (short) -level;
				out[pos++] = level;
			}
		}
		return out;
	}

	/** Handles every whole frame in buf; returns the bytes used. */
	synchronized int receive(byte[] buf, OutputStream out) throws IOException {
		int pos = 0;
		while (pos < buf.length) {
			if (buf[pos] != 0x02) {
				pos++;
				continue;
			}
			if (buf.length - pos < 3)
				break;
			int len = ((buf[pos + 1] & 0xFF) << 8 | (buf[pos + 2] & 0xFF)) + 5;
			if (buf.length - pos < len)
				break;
			byte lrc = 0;
			for (int i = pos + 1; i < pos + len - 1; i++)
				lrc ^= buf[i];
			byte[] cmd = {buf[pos + 3], buf[pos + 4]};
			byte[] data = new byte[len - 7];
			System.arraycopy(buf, pos + 5, data, 0, data.length);
			if (buf[pos + len - 2] != 0x03 || lrc != buf[pos + len - 1])
				reply(out, cmd, 5, new byte[0]);
			else
				request(out, cmd, data);
			pos += len;
		}
		return pos;
	}

	void request(OutputStream out, byte[] cmd, byte[] data) throws IOException {
		int code = ((cmd[0] & 0xFF) << 8) | (cmd[1] & 0xFF);
		waitCmd = null;
		switch (code) {
		case 0xA001: // reset
			reply(out, cmd, 0, new byte[0]);
			break;
		case 0xA002: // read info
			reply(out, cmd, 0, field(sn.getBytes(), 1));
			break;
		case 0xA101: // load work keys: three slots of key + 4-byte check value
			int n = ((data[2] & 0xFF) << 8 | (data[3] & 0xFF)) / 3;
			byte[][] k = new byte[3][];
			boolean ok = true;
			for (int i = 0; i < 3; i++) {
				k[i] = new byte[n - 4];
				System.arraycopy(data, 4 + i * n, k[i], 0, n - 4);
				byte[] check = des(k[i], new byte[8]);
				for (int j = 0; j < 4; j++)
					ok &= check[j] == data[4 + i * n + n - 4 + j];
			}
			if (ok)
				keys = k;
			reply(out, cmd, 0, new byte[] {(byte) (ok ? 0 : 1)});
			break;
		case 0xA201: // open card reader: wait for a card, STATUS meanwhile
			waitCmd = cmd;
			waitUntil = System.currentTimeMillis() + (data[1] & 0xFF) * 1000L;
			nextStatus = 0;
			amount = Long.parseLong(hex(data, 2, 6));
			tick(out);
			break;
		case 0xA202: { // read magcard: encrypted track 2, no track 3, PAN
			String pan = track2.substring(0, track2.indexOf('='));
			if (data[1] == 1)
				pan = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
			byte[] t2 = (data[0] & 2) != 0 ? hex(encryptedTrack()).getBytes() : new byte[0];
			reply(out, cmd, 0, cat(field(t2, 1), field(new byte[0], 1), field(pan.getBytes(), 1)));
			break;
		}
		case 0xA301: // start EMV: the card asks to go online when forced, else accepts
			amount = Long.parseLong(hex(data, 0, 6));
			reply(out, cmd, 0, new byte[] {(byte) (data[15] == 1 ? 0x02 : 0x01)});
			break;
		case 0xA302: { // EMV data: TLV of the online request, PAN, PAN sequence number
			String pan = track2.substring(0, track2.indexOf('='));
			byte[] tlv = cat(tlv(0x9F02, bcd(String.format("%012d", amount))), tlv(0x5A, bcd(pan)),
					tlv(0x5F34, bcd(panSeq)));
			reply(out, cmd, 0, cat(field(tlv, 2), field(pan.getBytes(), 1), field(panSeq.getBytes(), 1)));
			break;
		}
		case 0xA303: // IC data: tag 57, encrypted with the track key
			reply(out, cmd, 0, field(encryptedTrack(), 1));
			break;
		case 0xA304: // end EMV
			reply(out, cmd, 0, new byte[0]);
			break;
		default:
			reply(out, cmd, 1, new byte[0]);
		}
	}

	/** While a card is awaited: the card's type once there, TIMEOVER after the reader's timeout, else STATUS. */
	synchronized void tick(OutputStream out) throws IOException {
		if (waitCmd == null)
			return;
		long now = System.currentTimeMillis();
		if (track2 != null) {
			reply(out, waitCmd, 0, new byte[] {(byte) (panSeq == null ? 1 : 2)});
			waitCmd = null;
		} else if (now > waitUntil) {
			reply(out, waitCmd, 0, new byte[] {5});
			waitCmd = null;
		} else if (now >= nextStatus) {
			reply(out, waitCmd, 8, new byte[0]);
			nextStatus = now + 500;
		}
	}

	void reply(OutputStream out, byte[] cmd, int code, byte[] body) throws IOException {
		int len = 3 + body.length;
		byte[] f = new byte[len + 5];
		f[0] = 0x02;
		f[1] = (byte) (len >> 8);
		f[2] = (byte) len;
		f[3] = cmd[0];
		f[4] = cmd[1];
		f[5] = (byte) code;
		System.arraycopy(body, 0, f, 6, body.length);
		f[len + 3] = 0x03;
		for (int i = 1; i < len + 4; i++)
			f[len + 4] ^= f[i];
		if (corruptNext && code != 8) {
			f[len + 4] ^= 0x5A;
			corruptNext = false;
		}
		out.write(f);
		out.flush();
	}

	/** Track 2 with '=' as 'D', padded with F to whole blocks, triple DES ECB under the TDK. */
	byte[] encryptedTrack() {
		StringBuilder t = new StringBuilder(track2.replace('=', 'D'));
		while (t.length() % 16 != 0)
			t.append('F');
		return des(keys[2], bcd(t.toString()));
	}

	static byte[] des(byte[] key, byte[] data) {
		try {
			Cipher c;
			if (key.length == 8) {
				c = Cipher.getInstance("DES/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			} else {
				byte[] k3 = new byte[24];
				System.arraycopy(key, 0, k3, 0, 16);
				System.arraycopy(key, 0, k3, 16, 8);
				c = Cipher.getInstance("DESede/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
			}
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] field(byte[] v, int lenSize) {
		byte[] f = new byte[lenSize + v.length];
		for (int i = 0; i < lenSize; i++)
			f[i] = (byte) (v.length >> (8 * (lenSize - 1 - i)));
		System.arraycopy(v, 0, f, lenSize, v.length);
		return f;
	}

	static byte[] tlv(int tag, byte[] v) {
		byte[] t = tag > 0xFF ? new byte[] {(byte) (tag >> 8), (byte) tag} : new byte[] {(byte) tag};
		return cat(t, new byte[] {(byte) v.length}, v);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		for (byte[] p : parts)
			r.write(p, 0, p.length);
		return r.toByteArray();
	}

	/** Hex digits to bytes, an odd count padded with F. */
	static byte[] bcd(String s) {
		if (s.length() % 2 == 1)
			s += "F";
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}

	static String hex(byte[] b) {
		return hex(b, 0, b.length);
	}

	static String hex(byte[] b, int off, int len) {
		StringBuilder s = new StringBuilder();
		for (int i = off; i < off + len; i++)
			s.append(String.format("%02X", b[i] & 0xFF));
		return s.toString();
	}
}
