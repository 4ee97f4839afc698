// Stands in for the QPOS card reader at the far end of its Bluetooth SPP link, playing the reader's side
// of the packet protocol zenmeza.qpos.packet.PosController speaks: 0x4D | len(2) | 00 | cmd | mode |
// status | dataLen(2) | data | MAC(4) | XOR, MACed (XOR-fold, DES) under the reader's TCK key. It answers
// status (2/0: PSAM(8) | terminal id(10)), amount (9/17), the work-key load (13/15: TDK | PIK | MAK, each
// key with its 4-byte check value), test (10/3) and pay (2/0x88, 2/8 in jack mode 163: an ack 2/0, then
// the card under the pay's cmd/mode: LV track 2 under the TDK | PIN(12: the ISO-0 block under the PIK,
// FF-filled) | LV extra = the ANSI X9.9 MAC under the MAK of the extra field pay sent | expiry(8) | card
// number(10) | serial(8), BCD, F-filled). Refusals are a reply with a non-zero status. `fault` makes it
// misbehave on purpose.
// On the audio jack (plugIntoJack) it hears what the phone plays through ShadowAudioTrack's data
// listener, answers into ShadowAudioRecord's source, both as HalfWaveModem half-wave frames of the
// lengths it is plugged in with, takes its send timing from the "CU" header frame the phone sends before
// each packet in mode 162 (modes 161 and 163 send none), and announces itself with an ACTION_HEADSET_PLUG
// broadcast. In audio mode 164 the frames carry 72-byte packages instead
// (com.renveZa.posAudioDevice.PosPackageHelper's layout): it gathers a request's groups, acking each
// but the last with an empty OK package, answers the last with the reply's first group, hands out the
// rest (and the card after a pay's ack) one group a normal request, an empty OK when it has none, and
// plays its last package again on a resend request; a package with a bad CRC gets a resend request.
package zenmeza.qpos.device;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import com.renveZa.posAudioDevice.PosPackageHelper;

import zenmeza.qpos.shadow.HalfWaveModem;

public class QposReader implements ShadowSppBluetoothDevice.Peer, AudioJack.Peer {
	public static final int FAULT_BAD_XOR = 1, FAULT_WRONG_MODE = 2, FAULT_SILENT = 3;

	public final String psam, terminalId, serial;
	private final byte[] tck;
	private final String pan, track2, pin, expiry;
	private byte[] tdk, pik, mak;
	public volatile int fault;
	public volatile String shownAmount;

	/** tck is the reader's 8-byte transport key; the card is pan, track 2 ('=' separator), PIN, expiry YYMM. */
	public QposReader(String address, String psam, String terminalId, String serial, byte[] tck,
			String pan, String track2, String pin, String expiry) {
		this.psam = psam;
		this.terminalId = terminalId;
		this.serial = serial;
		this.tck = tck;
		this.pan = pan;
		this.track2 = track2;
		this.pin = pin;
		this.expiry = expiry;
		ShadowSppBluetoothDevice.attach(address, this);
	}

	/** Answers one request packet with the reply packets, in order. */
	List<byte[]> answer(byte[] req) throws Exception {
		List<byte[]> out = new ArrayList<byte[]>();
		int cmd = req[4] & 0xff, mode = req[5] & 0xff;
		byte[] data = Arrays.copyOfRange(req, 9, req.length - 5);
		if (xor(req, req.length - 1) != req[req.length - 1]
				|| !Arrays.equals(mac(req), Arrays.copyOfRange(req, req.length - 5, req.length - 1))) {
			out.add(reply(cmd, mode, 1, null));
		} else if (cmd == 2 && mode == 0) {
			out.add(reply(2, 0, 0, concat(hex(psam), hex(terminalId))));
		} else if (cmd == 9 && mode == 17) {
			shownAmount = toHex(data);
			out.add(reply(9, 17, 0, null));
		} else if (cmd == 13 && mode == 15) {
			byte[] t = Arrays.copyOfRange(data, 0, 16), p = Arrays.copyOfRange(data, 20, 36), m = Arrays.copyOfRange(data, 40, 48);
			boolean ok = data.length == 52 && Arrays.equals(check(t), Arrays.copyOfRange(data, 16, 20))
					&& Arrays.equals(check(p), Arrays.copyOfRange(data, 36, 40)) && Arrays.equals(check(m), Arrays.copyOfRange(data, 48, 52));
			if (ok) {
				tdk = t;
				pik = p;
				mak = m;
			}
			out.add(reply(13, 15, ok ? 0 : 2, null));
		} else if (cmd == 10 && mode == 3) {
			out.add(reply(10, 3, 0, null));
		} else if (cmd == 2 && mak != null) {
			int i = 2 + data[1];
			shownAmount = new String(data, i + 1, data[i]);
			i += 1 + data[i];
			byte[] extra = Arrays.copyOfRange(data, i + 1, i + 1 + data[i]);
			out.add(reply(2, 0, 0, null));
			byte[] track = crypt(tdk, hex(pad(track2.replace('=', 'D'), 16)));
			byte[] pinBlock = crypt(pik, xorBytes(hex(pad("0" + pin.length() + pin, 16)),
					hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1))));
			byte[] macv = x99(mak, extra);
			out.add(reply(2, mode, 0, concat(new byte[] { (byte) track.length }, track, pinBlock, hex("FFFFFFFF"),
					new byte[] { (byte) macv.length }, macv, hex(pad(expiry, 16)), hex(pad(pan, 20)), hex(serial))));
		} else {
			out.add(reply(cmd, mode, 3, null));
		}
		return out;
	}

	private byte[] reply(int cmd, int mode, int status, byte[] data) throws Exception {
		int n = data == null ? 0 : data.length;
		byte[] p = new byte[n + 14];
		p[0] = 0x4D;
		p[1] = (byte) ((n + 10) >> 8);
		p[2] = (byte) (n + 10);
		p[4] = (byte) cmd;
		p[5] = (byte) (fault == FAULT_WRONG_MODE ? mode + 1 : mode);
		p[6] = (byte) status;
		p[7] = (byte) (n >> 8);
		p[8] = (byte) n;
		if (n > 0) {
			System.arraycopy(data, 0, p, 9, n);
		}
		System.arraycopy(mac(p), 0, p, n + 9, 4);
		p[n + 13] = (byte) (xor(p, n + 13) ^ (fault == FAULT_BAD_XOR ? 0x55 : 0));
		return p;
	}

	/** DES under the TCK of the 8-byte XOR fold of header bytes 3..8 and the data. */
	private byte[] mac(byte[] p) throws Exception {
		byte[] fold = new byte[8];
		for (int i = 3; i < p.length - 5; i++) {
			fold[(i - 3) % 8] ^= p[i];
		}
		return Arrays.copyOf(crypt(tck, fold), 4);
	}

	// ---------------------------------------------------------------- the SPP link

	@Override
	public void serve(final BluetoothSocket socket) {
		final ShadowBluetoothSocket shadow = Shadow.extract(socket);
		new Thread("QPOS reader stand-in") {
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
						for (byte[] r : answer(req)) {
							while (fault != FAULT_SILENT && socket.getInputStream().available() > 0) {
								Thread.sleep(10);
							}
							if (fault != FAULT_SILENT) {
								feeder.write(r);
								feeder.flush();
							}
						}
					}
				} catch (Exception e) {
					// link closed
				}
			}
		}.start();
	}

	// ---------------------------------------------------------------- the audio jack

	private final HalfWaveModem ear = new HalfWaveModem(), voice = new HalfWaveModem();
	private final LinkedList<byte[]> mic = new LinkedList<byte[]>();

	/** Plugs the reader into the jack, listening for half-waves of the given lengths and counts. */
	public void plugIntoJack(Context context, int oneLength, int oneCount, int zeroLength, int zeroCount) {
		ear.setLengths(oneLength, oneCount, zeroLength, zeroCount);
		voice.setLengths(oneLength, oneCount, zeroLength, zeroCount);
		AudioJack.plugIn(context, this);
	}

	@Override
	public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
		return speak(buf, off, len);
	}

	@Override
	public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
		byte[] pcm = new byte[len * 2];
		speak(pcm, 0, pcm.length);
		for (int i = 0; i < len; i++) {
			buf[off + i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
		}
		return len;
	}

	@Override
	public void heard(byte[] pcm) {
		ear.writePcm(pcm);
		for (byte[] f = ear.poll(); f != null; f = ear.poll()) {
			if (f.length == 10 && f[0] == 'C' && f[1] == 'U') {
				// the phone's send timing for this reader: half-wave lengths at 1.5 times the phone's
				voice.setLengths(f[2] * 2 / 3, f[3], f[4] * 2 / 3, f[5]);
				continue;
			}
			if (f.length == PosPackageHelper.PACKAGE_LEN && f[0] != 0x4D) {
				try {
					byte[] reply = onPackage(f);
					synchronized (mic) {
						if (fault != FAULT_SILENT) {
							mic.add(voice.encodePcm(reply));
						}
					}
				} catch (Exception e) {
					// not a request packet
				}
				continue;
			}
			try {
				List<byte[]> replies = answer(f);
				synchronized (mic) {
					for (int i = 0; i < replies.size() && fault != FAULT_SILENT; i++) {
						if (i > 0) {
							mic.add(new byte[HalfWaveModem.SAMPLE_RATE * 2]);	// a second for the swipe
						}
						mic.add(voice.encodePcm(replies.get(i)));
					}
				}
			} catch (Exception e) {
				// not a packet
			}
		}
	}

	/** What the phone's microphone records next: queued replies, else silence, in real time. */
	private int speak(byte[] buf, int off, int len) {
		Arrays.fill(buf, off, off + len, (byte) 0);
		synchronized (mic) {
			for (int n = 0; n < len && !mic.isEmpty();) {
				byte[] head = mic.poll();
				int k = Math.min(len - n, head.length);
				System.arraycopy(head, 0, buf, off + n, k);
				n += k;
				if (k < head.length) {
					mic.addFirst(Arrays.copyOfRange(head, k, head.length));
				}
			}
		}
		try {
			Thread.sleep(len * 1000L / (HalfWaveModem.SAMPLE_RATE * 2));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return len;
	}

	// ---------------------------------------------------------------- 72-byte packages (audio mode 164)

	private final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private final LinkedList<byte[]> outbox = new LinkedList<byte[]>();
	private byte[] lastPackage;

	/** Answers one package from the phone with the package to play back. */
	private byte[] onPackage(byte[] p) throws Exception {
		int crc = PosPackageHelper.crc16(p, 0, PosPackageHelper.PACKAGE_LEN - 2);
		if (p[PosPackageHelper.PACKAGE_LEN - 2] != (byte) (crc >> 8) || p[PosPackageHelper.PACKAGE_LEN - 1] != (byte) crc) {
			return wrap(2, 0, 0, null, 0, 0);
		}
		int groups = p[1] & 0xff, id = p[2] & 0xff;
		if (p[0] == 2 && lastPackage != null) {
			return lastPackage;
		} else if (p[0] != 1 || groups == 0) {
			lastPackage = outbox.isEmpty() ? wrap(3, 0, 0, null, 0, 0) : outbox.poll();
		} else {
			if (id == 1) {
				request.reset();
			}
			request.write(p, PosPackageHelper.HEADER_LEN, p[3] & 0xff);
			if (id < groups) {
				lastPackage = wrap(3, 0, 0, null, 0, 0);
			} else {
				outbox.clear();
				for (byte[] r : answer(request.toByteArray())) {
					int max = PosPackageHelper.CORE_DATA_MAX, n = (r.length + max - 1) / max;
					for (int g = 0; g < n; g++) {
						outbox.add(wrap(3, n, g + 1, r, g * max, Math.min(max, r.length - g * max)));
					}
				}
				lastPackage = outbox.poll();
			}
		}
		return lastPackage;
	}

	/** One package: command | groups | group id | length | core data, zero-filled | CRC-16 high byte first. */
	private static byte[] wrap(int command, int groups, int id, byte[] data, int from, int len) {
		byte[] p = new byte[PosPackageHelper.PACKAGE_LEN];
		p[0] = (byte) command;
		p[1] = (byte) groups;
		p[2] = (byte) id;
		p[3] = (byte) len;
		if (len > 0) {
			System.arraycopy(data, from, p, PosPackageHelper.HEADER_LEN, len);
		}
		int crc = PosPackageHelper.crc16(p, 0, PosPackageHelper.PACKAGE_LEN - 2);
		p[PosPackageHelper.PACKAGE_LEN - 2] = (byte) (crc >> 8);
		p[PosPackageHelper.PACKAGE_LEN - 1] = (byte) crc;
		return p;
	}

	// ---------------------------------------------------------------- crypto and bytes

	/** Encrypts ECB: DES with an 8-byte key, triple DES (K1 K2 K1) with a 16-byte one. */
	static byte[] crypt(byte[] key, byte[] data) throws Exception {
		Cipher c;
		if (key.length == 8) {
			c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		} else {
			c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
		}
		return c.doFinal(data);
	}

	/** ANSI X9.9: DES-CBC, zero IV, zero padding; the last block. */
	static byte[] x99(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
		byte[] all = c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		return Arrays.copyOfRange(all, all.length - 8, all.length);
	}

	private static byte[] check(byte[] key) throws Exception {
		return Arrays.copyOf(crypt(key, new byte[8]), 4);
	}

	public static byte xor(byte[] b, int n) {
		byte x = 0;
		for (int i = 0; i < n; i++) {
			x ^= b[i];
		}
		return x;
	}

	public static byte[] xorBytes(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	public static String pad(String s, int n) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() % n != 0) {
			b.append('F');
		}
		return b.toString();
	}

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			o.write(p, 0, p.length);
		}
		return o.toByteArray();
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static String toHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xff));
		}
		return s.toString();
	}
}
