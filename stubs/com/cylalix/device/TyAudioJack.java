// Stands in for the TY reader's audio-jack modem, the reader's half of what com.cylalix.audio.driver.core speaks
// (plugIn). It hears the phone's frames through ShadowAudioTrack's data listener: differential Manchester,
// least significant bit first, a preamble of 0 bits, each group of up to 4 bytes after a lead-in (one bit of
// constant level, then a 0 bit), three full-bit runs of alternating level at the end. The packet is
// [FF seq] command CRC-16 (reflected 0x8408, init FFFF, low byte first). It answers into ShadowAudioRecord's source,
// in real time, with the same line code at the rate it heard, but with the reader's frame end: three half bits
// against the last level, then half bits alternating; the reply packet is [FF seq] reply CRC-16. A frame with no
// whole byte (the phone's sync frame after a bad reply) repeats the last reply. The modem's own PN query
// FE 01 … gets TLV 01 PN + 90 00, its F0 commands 90 00, and every other command goes to the TyReader as an APDU.
// It announces itself with a sticky ACTION_HEADSET_PLUG broadcast (microphone on).
package com.cylalix.device;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import zenmeza.qpos.device.AudioJack;

public class TyAudioJack implements AudioJack.Peer {
	private static final short HIGH = 16383, LOW = -16384;
	private static final int RATE = 44100;

	private final TyReader reader;
	/** The phone's samples since the end of the last frame it played. */
	private final ByteArrayOutputStream ear = new ByteArrayOutputStream();
	/** What the phone's microphone records next, else silence. */
	private final LinkedList<Short> mic = new LinkedList<Short>();
	private byte[] lastReply;

	public TyAudioJack(TyReader reader) {
		this.reader = reader;
	}

	public void plugIn(Context context) {
		AudioJack.plugIn(context, this);
	}

	public void unplug(Context context) {
		AudioJack.unplug(context);
	}

	@Override
	public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
		return speak(buf, off, len);
	}

	@Override
	public synchronized void heard(byte[] pcm) {
		ear.write(pcm, 0, pcm.length);
		byte[] b = ear.toByteArray();
		short[] s = new short[b.length / 2];
		for (int i = 0; i < s.length; i++) {
			s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
		}
		final int half = firstRun(s);
		final byte[] packet = half > 0 ? demodulate(s, half) : null;
		if (half == 0 || packet != null) {
			ear.reset();
		}
		if (packet == null) {
			return;
		}
		new Thread("TY audio modem stand-in") {
			@Override
			public void run() {
				try {
					byte[] reply = packet.length == 0 ? lastReply : answer(packet);
					if (reply != null) {
						lastReply = reply;
						short[] wave = modulate(reply, half);
						synchronized (mic) {
							for (short v : wave) {
								mic.add(v);
							}
						}
					}
				} catch (Exception e) {
					// no answer
				}
			}
		}.start();
	}

	/** The reply packet to one phone packet; null for one that fails its CRC. */
	private byte[] answer(byte[] packet) throws Exception {
		if (packet.length < 3 || !Arrays.equals(Arrays.copyOfRange(packet, packet.length - 2, packet.length),
				crc(Arrays.copyOf(packet, packet.length - 2)))) {
			return null;
		}
		boolean prefixed = (packet[0] & 0xff) == 0xFF;
		byte[] cmd = Arrays.copyOfRange(packet, prefixed ? 2 : 0, packet.length - 2);
		byte[] reply;
		if ((cmd[0] & 0xff) == 0xFE) {
			byte[] pn = reader.pn.getBytes("US-ASCII");
			reply = TyReader.concat(new byte[] { 1, (byte) pn.length }, pn, new byte[] { (byte) 0x90, 0 });
		} else if ((cmd[0] & 0xff) == 0xF0) {
			reply = new byte[] { (byte) 0x90, 0 };
		} else {
			reply = reader.exchange(cmd);
			if (reply == null) {
				return null;
			}
		}
		if (prefixed) {
			reply = TyReader.concat(new byte[] { (byte) 0xFF, packet[1] }, reply);
		}
		return TyReader.concat(reply, crc(reply));
	}

	// ---------------------------------------------------------------- the line code

	/** The half-bit length: the first run of the preamble; 0 if there is no sound. */
	private static int firstRun(short[] s) {
		int i = 0;
		while (i < s.length && s[i] == 0) {
			i++;
		}
		int j = i;
		while (j < s.length && s[j] != 0 && (s[j] > 0) == (s[i] > 0)) {
			j++;
		}
		return j - i;
	}

	/** The phone's packet: the levels as half bits, the bytes read from the edges; null if no frame. */
	private static byte[] demodulate(short[] s, int half) {
		List<Integer> h = new ArrayList<Integer>();
		for (int i = 0; i < s.length;) {
			int j = i;
			while (j < s.length && Integer.signum(s[j]) == Integer.signum(s[i])) {
				j++;
			}
			if (s[i] != 0) {
				for (int n = Math.round((float) (j - i) / half); n > 0; n--) {
					h.add(Integer.signum(s[i]));
				}
			}
			i = j;
		}
		int i = 1;
		while (i + 1 < h.size() && !h.get(i).equals(h.get(i + 1))) {
			i++;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// a constant pair followed by a 0 bit starts a group; two constant pairs are the end
		while (i + 3 < h.size() && h.get(i).equals(h.get(i + 1)) && !h.get(i + 2).equals(h.get(i + 3))) {
			i += 4;
			for (int k = 0; k < 4; k++) {
				int v = 0, bit = 0;
				for (; bit < 8 && i + 1 < h.size() && !h.get(i).equals(h.get(i + 1)); bit++, i += 2) {
					v |= (h.get(i).equals(h.get(i - 1)) ? 1 : 0) << bit;
				}
				if (bit < 8) {
					return out.toByteArray();
				}
				out.write(v);
			}
		}
		return i + 3 < h.size() ? out.toByteArray() : null;
	}

	/** The reader's frame at the half-bit length heard: silence, preamble, groups, the reader's end, silence. */
	private static short[] modulate(byte[] data, int half) {
		List<Short> w = new ArrayList<Short>();
		for (int i = 0; i < 20 * half; i++) {
			w.add((short) 0);
		}
		short level = HIGH;
		for (int i = 0; i < 64; i++) {
			level = bit(w, 0, level, half);
		}
		for (int i = 0; i < data.length; i++) {
			if (i % 4 == 0) {
				level = (short) (level == HIGH ? LOW : HIGH);
				run(w, level, 2 * half);
				level = bit(w, 0, level, half);
			}
			for (int b = 0; b < 8; b++) {
				level = bit(w, (data[i] >> b) & 1, level, half);
			}
		}
		level = (short) (level == HIGH ? LOW : HIGH);
		run(w, level, 3 * half);
		for (int i = 0; i < 20; i++) {
			level = (short) (level == HIGH ? LOW : HIGH);
			run(w, level, half);
		}
		for (int i = 0; i < 20 * half; i++) {
			w.add((short) 0);
		}
		short[] wave = new short[w.size()];
		for (int i = 0; i < wave.length; i++) {
			wave[i] = w.get(i);
		}
		return wave;
	}

	/** One bit after the given level: a 0 changes level at its start and middle, a 1 only in its middle. */
	private static short bit(List<Short> w, int bit, short level, int half) {
		short first = bit == 1 ? level : (short) (level == HIGH ? LOW : HIGH);
		short second = first == HIGH ? LOW : HIGH;
		run(w, first, half);
		run(w, second, half);
		return second;
	}

	private static void run(List<Short> w, short level, int n) {
		for (int i = 0; i < n; i++) {
			w.add(level);
		}
	}

	/** The microphone: queued reply samples, else silence, as fast as they would be recorded. */
	private int speak(short[] buf, int off, int len) {
		Arrays.fill(buf, off, off + len, (short) 0);
		synchronized (mic) {
			for (int n = 0; n < len && !mic.isEmpty(); n++) {
				buf[off + n] = mic.poll();
			}
		}
		try {
			Thread.sleep(len * 1000L / RATE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return len;
	}

	/** CRC-16, reflected polynomial 0x8408, init FFFF, no final XOR; low byte first. */
	private static byte[] crc(byte[] data) {
		int c = 0xFFFF;
		for (byte d : data) {
			c ^= d & 0xff;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? (c >>> 1) ^ 0x8408 : c >>> 1;
			}
		}
		return new byte[] { (byte) c, (byte) (c >> 8) };
	}
}
