package zenmeza.qpos.shadow;

import java.util.LinkedList;

/**
 * Stand-in helper (no native counterpart of its own): the half-wave audio modem that the Java
 * stand-ins of the reader's native codec libraries run — ShadowCodec (libfalgos-jni) and
 * ShadowNativeAudioDataParser (the renveZa parser library) — and that a reader stand-in uses to
 * answer them. 16-bit samples at 44.1 kHz.
 *
 * <p>A bit is a run of half-waves of alternating sign: a '1' is oneCount half-waves of oneLength
 * samples, a '0' is zeroCount half-waves of zeroLength samples (oneCount 2 and zeroCount 1 is F2F).
 * A frame is leadingSilence zero samples, preambleBits '1' bits, a '0' start bit, the payload
 * length (16 bits), the payload, and tailBits '1' bits; every value goes LSB first.
 *
 * <p>The decoder splits the input into half-waves where the signal crosses highThreshold upwards
 * or lowThreshold downwards (zeroCrossing uses the sign alone), classifies each by its length
 * against [oneMin, oneMax] and [zeroMin, zeroMax], rebuilds the bits, and queues every complete
 * frame's payload. A half-wave of neither length, or a pause, drops the frame in progress.
 */
public final class HalfWaveModem {
	public static final int SAMPLE_RATE = 44100;
	private static final int MIN_PREAMBLE = 8;
	private static final int MAX_FRAME = 8192;

	// encoding
	public int oneLength = 8, zeroLength = 16, oneCount = 2, zeroCount = 1;
	public int amplitude = 24000;
	public int preambleBits = 16, tailBits = 4, leadingSilence = 441;
	public boolean invertOutput;

	// decoding
	public int oneMin = 5, oneMax = 11, zeroMin = 12, zeroMax = 24;
	public int highThreshold = 3000, lowThreshold = -3000;
	public boolean zeroCrossing;
	public boolean invertInput;
	/** samples inside [deadLow, deadHigh] are read as 0 */
	public int deadLow, deadHigh;
	/** bit recorded for a '1' run cut short by a '0' half-wave; -1 drops it */
	public int loneHalfValue = -1;

	private final LinkedList<byte[]> frames = new LinkedList<byte[]>();
	private int level;			// +1 above, -1 below, 0 not yet known
	private int run;			// samples since the last half-wave boundary
	private int oneRun, zeroRun;	// half-waves of the bit being built
	private int phase;			// 0 preamble, 1 length, 2 payload
	private int ones, bitCount, acc, length, index;
	private byte[] payload;
	private int pendingByte = -1;	// odd byte left over from writePcm

	/**
	 * Sets the lengths of both symbols and derives the decoder's ranges from them: each range runs
	 * halfway to the other symbol.
	 */
	public void setLengths(int oneLength, int oneCount, int zeroLength, int zeroCount) {
		this.oneLength = Math.max(1, oneLength);
		this.zeroLength = Math.max(this.oneLength + 1, zeroLength);
		this.oneCount = Math.max(1, oneCount);
		this.zeroCount = Math.max(1, zeroCount);
		int middle = (this.oneLength + this.zeroLength) / 2;
		oneMin = Math.max(1, this.oneLength / 2);
		oneMax = middle;
		zeroMin = middle + 1;
		zeroMax = this.zeroLength + this.zeroLength / 2;
	}

	// ------------------------------------------------------------------ encoding

	public synchronized short[] encode(byte[] data, int len) {
		int bits = preambleBits + 1 + 16 + len * 8 + tailBits;
		int ones = preambleBits + tailBits + countOnes(len & 0xffff, 16);
		for (int i = 0; i < len; i++)
			ones += countOnes(data[i] & 0xff, 8);
		int total = leadingSilence + ones * oneCount * oneLength
				+ (bits - ones) * zeroCount * zeroLength + zeroLength * 2;
		short[] out = new short[total];
		int[] pos = { leadingSilence, invertOutput ? -1 : 1 };
		for (int i = 0; i < preambleBits; i++)
			putBit(out, pos, 1);
		putBit(out, pos, 0);
		for (int i = 0; i < 16; i++)
			putBit(out, pos, (len >> i) & 1);
		for (int i = 0; i < len; i++)
			for (int b = 0; b < 8; b++)
				putBit(out, pos, (data[i] >> b) & 1);
		for (int i = 0; i < tailBits; i++)
			putBit(out, pos, 1);
		return out;
	}

	/** encode as 16-bit little-endian PCM bytes */
	public byte[] encodePcm(byte[] data) {
		short[] samples = encode(data, data.length);
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return pcm;
	}

	private static int countOnes(int value, int bits) {
		return Integer.bitCount(value & ((1 << bits) - 1));
	}

	private void putBit(short[] out, int[] pos, int bit) {
		int count = bit == 1 ? oneCount : zeroCount;
		int len = bit == 1 ? oneLength : zeroLength;
		for (int h = 0; h < count; h++) {
			for (int k = 0; k < len; k++)
				out[pos[0] + k] = (short) (pos[1] * amplitude * Math.sin(Math.PI * (k + 0.5) / len));
			pos[0] += len;
			pos[1] = -pos[1];
		}
	}

	// ------------------------------------------------------------------ decoding

	public synchronized void write(short[] samples, int off, int len) {
		for (int i = off; i < off + len; i++)
			feed(samples[i]);
	}

	/** feed 16-bit little-endian PCM bytes */
	public synchronized void writePcm(byte[] pcm) {
		int i = 0;
		if (pendingByte >= 0 && pcm.length > 0) {
			feed((short) (pendingByte | (pcm[0] << 8)));
			pendingByte = -1;
			i = 1;
		}
		for (; i + 1 < pcm.length; i += 2)
			feed((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
		if (i < pcm.length)
			pendingByte = pcm[i] & 0xff;
	}

	/** the oldest decoded payload, or null */
	public synchronized byte[] poll() {
		return frames.poll();
	}

	public synchronized int available() {
		return frames.size();
	}

	/** drop queued payloads and the frame being decoded */
	public synchronized void reset() {
		frames.clear();
		level = 0;
		run = 0;
		pendingByte = -1;
		dropFrame();
	}

	private void feed(short sample) {
		int s = invertInput ? -sample : sample;
		if (s >= deadLow && s <= deadHigh)
			s = 0;
		int next = level;
		if (zeroCrossing) {
			if (s > 0)
				next = 1;
			else if (s < 0)
				next = -1;
		} else if (s >= highThreshold) {
			next = 1;
		} else if (s <= lowThreshold) {
			next = -1;
		}
		run++;
		if (next != level) {
			if (level != 0)
				halfWave(run);
			level = next;
			run = 0;
		} else if (run > zeroMax * 4 && phase + ones + oneRun + zeroRun > 0) {
			dropFrame();	// pause: the frame in progress is lost
		}
	}

	private void halfWave(int len) {
		if (len >= oneMin && len <= oneMax) {
			zeroRun = 0;
			if (++oneRun == oneCount) {
				oneRun = 0;
				bit(1);
			}
		} else if (len >= zeroMin && len <= zeroMax) {
			if (oneRun > 0) {
				oneRun = 0;
				if (loneHalfValue == 0 || loneHalfValue == 1)
					bit(loneHalfValue);
			}
			if (++zeroRun == zeroCount) {
				zeroRun = 0;
				bit(0);
			}
		} else {
			dropFrame();
		}
	}

	private void bit(int b) {
		switch (phase) {
		case 0:
			if (b == 1) {
				ones++;
			} else if (ones >= MIN_PREAMBLE) {
				phase = 1;
				bitCount = 0;
				acc = 0;
			} else {
				ones = 0;
			}
			break;
		case 1:
			acc |= b << bitCount;
			if (++bitCount == 16) {
				length = acc;
				if (length == 0 || length > MAX_FRAME) {
					dropFrame();
				} else {
					payload = new byte[length];
					index = 0;
					bitCount = 0;
					acc = 0;
					phase = 2;
				}
			}
			break;
		default:
			acc |= b << bitCount;
			if (++bitCount == 8) {
				payload[index++] = (byte) acc;
				bitCount = 0;
				acc = 0;
				if (index == length) {
					frames.add(payload);
					dropFrame();
				}
			}
			break;
		}
	}

	private void dropFrame() {
		phase = 0;
		ones = 0;
		oneRun = 0;
		zeroRun = 0;
		bitCount = 0;
		acc = 0;
		payload = null;
	}
}
