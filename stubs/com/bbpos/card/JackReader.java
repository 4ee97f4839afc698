// Stands in for the audio-jack card reader at the far end of the link com.bbpos.card speaks (what
// BBDeviceController's AUDIO mode opens through AudioDevice). Line code both ways: 16-bit PCM at
// 44.1 kHz, 10 samples a bit, a positive level for 1 and a negative one for 0; a byte is a 0 start bit,
// eight bits lowest first and a 1 stop bit, and a frame ends after 20 idle bit times. Frames: code |
// flags | len(2) | data | XOR of all before. It hears the phone through ShadowAudioTrack's data listener
// (the 16-bit writes ShadowPcm16AudioTrack passes on), answers into ShadowAudioRecord's source, and
// announces itself with an ACTION_HEADSET_PLUG broadcast (state 1, microphone 1). It answers the
// device-information request 0x50 with 0x50 flags 01: TLV D7 firmware version, D3 product id, D4
// packet format id, DF3A largest packet it takes. A swipe sends 0x41 with the card it was given in
// format 0x64: PAN length, first six and last four (BCD), expiry YYMM, random(8), KSN(16), track
// lengths, track 2 ('D' for '=', F-filled to 24 bytes) under the data key, an empty track 3, service
// code, PAN (F-filled). The audio link loads no keys into the reader, so it encrypts with the data key
// (3DES ECB) it is given.
package com.bbpos.card;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import zenmeza.qpos.device.AudioJack;

public class JackReader implements AudioJack.Peer {
	private static final int RATE = 44100, BIT = 10;
	private static final short LEVEL = 16000;

	public final String firmwareVersion, ksn, dataKey;

	private final LinkedList<short[]> mic = new LinkedList<short[]>();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private int count = -1, value, idle;
	private short[] cur;
	private int pos;

	/** firmwareVersion hex; ksn 10 bytes hex; dataKey 16 bytes hex. */
	public JackReader(String firmwareVersion, String ksn, String dataKey) {
		this.firmwareVersion = firmwareVersion;
		this.ksn = ksn;
		this.dataKey = dataKey;
	}

	public void plugIntoJack(Context context) {
		AudioJack.plugIn(context, this);
	}

	@Override
	public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
		for (int i = 0; i + 1 < len; i += 2) {
			short s = next();
			buf[off + i] = (byte) s;
			buf[off + i + 1] = (byte) (s >> 8);
		}
		try {
			Thread.sleep(len * 1000L / (RATE * 2));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return len;
	}

	/** A magstripe card is swiped: pan, track 2 ('=' separator), expiry YYMM. */
	public void swipe(String pan, String track2, String expiry) throws Exception {
		String sep = track2.substring(track2.indexOf('=') + 1);
		byte[] block = bytes((track2.replace('=', 'D') + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 48));
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		byte[] k = bytes(dataKey + dataKey.substring(0, 16));
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		byte[] random = new byte[8];
		new SecureRandom().nextBytes(random);
		ByteArrayOutputStream card = new ByteArrayOutputStream();
		card.write(0x64);
		card.write(pan.length());
		card.write(bytes(pan.substring(0, 6) + pan.substring(pan.length() - 4) + expiry));
		card.write(random);
		card.write(bytes(ksn + "000000000000"));
		card.write(track2.length());
		card.write(0);
		card.write(c.doFinal(block));
		card.write(new byte[56]);
		card.write(bytes(sep.substring(4, 7) + "F"));
		card.write(bytes((pan + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20)));
		say(0x41, 0, card.toByteArray());
	}

	/** Samples from the phone, 16-bit little-endian. */
	@Override
	public synchronized void heard(byte[] pcm) {
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			int level = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) < 0 ? 0 : 1;
			if (count < 0) {
				if (level == 0) {
					count = 0;
					value = 0;
					idle = 0;
				} else if (frame.size() > 0 && ++idle > 20 * BIT) {
					onFrame(frame.toByteArray());
					frame.reset();
				}
				continue;
			}
			count++;
			if ((count - BIT / 2) % BIT == 0) {
				int bit = (count - BIT / 2) / BIT;
				if (bit >= 1 && bit <= 8) {
					value |= level << (bit - 1);
				} else if (bit == 9) {
					frame.write(value);
					count = -1;
				}
			}
		}
	}

	private void onFrame(byte[] f) {
		if (f.length < 5 || xor(f, f.length - 1) != f[f.length - 1]) {
			return;
		}
		if (f[0] == 0x50) {
			byte[] max = bytes("0400");
			byte[] fw = bytes(firmwareVersion);
			ByteArrayOutputStream tlv = new ByteArrayOutputStream();
			tlv.write(0xD7);
			tlv.write(fw.length);
			tlv.write(fw, 0, fw.length);
			tlv.write(0xD3);
			tlv.write(1);
			tlv.write(0x01);
			tlv.write(0xD4);
			tlv.write(1);
			tlv.write(0x64);
			tlv.write(0xDF);
			tlv.write(0x3A);
			tlv.write(max.length);
			tlv.write(max, 0, max.length);
			say(0x50, 0x01, tlv.toByteArray());
		}
	}

	/** Queues a frame for the microphone line, with idle bit times before and after it. */
	private void say(int code, int flags, byte[] data) {
		byte[] f = new byte[data.length + 5];
		f[0] = (byte) code;
		f[1] = (byte) flags;
		f[2] = (byte) (data.length >> 8);
		f[3] = (byte) data.length;
		System.arraycopy(data, 0, f, 4, data.length);
		f[f.length - 1] = xor(f, f.length - 1);
		short[] pcm = new short[(40 + f.length * 10 + 40) * BIT];
		int n = 40 * BIT;
		for (byte b : f) {
			int bits = (b & 0xff) << 1 | 0x200;
			for (int i = 0; i < 10; i++) {
				for (int j = 0; j < BIT; j++) {
					pcm[n++] = ((bits >> i) & 1) == 1 ? LEVEL : (short) -LEVEL;
				}
			}
		}
		for (int i = 0; i < 40 * BIT; i++) {
			pcm[i] = LEVEL;
			pcm[pcm.length - 1 - i] = LEVEL;
		}
		synchronized (mic) {
			mic.add(pcm);
		}
	}

	/** The next microphone sample: the queued frames, silence when there are none. */
	private short next() {
		synchronized (mic) {
			if (cur == null || pos >= cur.length) {
				cur = mic.poll();
				pos = 0;
			}
			return cur != null ? cur[pos++] : 0;
		}
	}

	private static byte xor(byte[] b, int n) {
		byte x = 0;
		for (int i = 0; i < n; i++) {
			x ^= b[i];
		}
		return x;
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
