package com.ixvitix.core.codec;

import com.a.a.c.FskCodeParams;

import java.io.ByteArrayOutputStream;

/**
 * Turns bytes into tones as the readers' FSK decoders expect them. Each byte is a 0 start bit,
 * eight data bits least significant first and a 1 stop bit; a 0 bit is freq0, a 1 bit freq1,
 * each for one symbol (sampleRate / symbolLength samples, spread evenly when that is not whole).
 * The header is headSamples samples of the 1 tone, the carrier a decoder locks on; every encoded
 * chunk ends with two more 1 bits. Output is 16-bit little-endian mono PCM.
 */
abstract class ToneEncoder {

	static final double AMPLITUDE = 20000;

	FskCodeParams params;
	int headSamples;
	private byte[] header;
	/** Phase where the header ends, in radians. */
	private double headerEndPhase;

	/** Phase of the next sample, in radians. */
	double phase;
	/** Sample index inside the current bit. */
	int bitSample;

	ToneEncoder(FskCodeParams params, int headSamples) {
		init(params, headSamples);
	}

	/**
	 * Takes new tone parameters and builds the header for them.
	 */
	public final void init(FskCodeParams params, int headSamples) {
		this.params = params;
		this.headSamples = headSamples;
		ByteArrayOutputStream out = new ByteArrayOutputStream(headSamples * 2);
		startBit();
		phase = Math.PI * params.getFreq1() / params.getSampleRate();
		double samplesPerBit = (double) params.getSampleRate() / params.getSymbolLength();
		int bit = 0;
		int written = 0;
		while (written < headSamples) {
			int end = (int) Math.round((bit + 1) * samplesPerBit);
			for (int n = (int) Math.round(bit * samplesPerBit); n < end && written < headSamples; n++) {
				putSample(out, nextSample(params.getFreq1()));
				written++;
			}
			bit++;
			startBit();
		}
		header = out.toByteArray();
		headerEndPhase = phase;
	}

	public final byte[] getHeader() {
		return header;
	}

	public final EncodedData encode(byte[] data, int length) {
		int bits = length * 10 + 2;
		double samplesPerBit = (double) params.getSampleRate() / params.getSymbolLength();
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) (bits * samplesPerBit + 1) * 2);
		phase = headerEndPhase;
		for (int bit = 0; bit < bits; bit++) {
			boolean one = bitAt(data, length, bit);
			int frequency = one ? params.getFreq1() : params.getFreq0();
			startBit();
			int end = (int) Math.round((bit + 1) * samplesPerBit);
			for (int n = (int) Math.round(bit * samplesPerBit); n < end; n++) {
				putSample(out, nextSample(frequency));
			}
		}
		byte[] pcm = out.toByteArray();
		return new EncodedData(pcm, pcm.length);
	}

	/**
	 * Bit i of the framed stream: per byte start, eight data bits, stop; then the trailing 1s.
	 */
	private static boolean bitAt(byte[] data, int length, int i) {
		int index = i / 10;
		int position = i % 10;
		if (index >= length) {
			return true;
		}
		if (position == 0) {
			return false;
		}
		if (position == 9) {
			return true;
		}
		return ((data[index] >> (position - 1)) & 1) == 1;
	}

	/**
	 * Called at the start of every bit.
	 */
	void startBit() {
		bitSample = 0;
	}

	/**
	 * The next sample of the given tone, in [-1, 1].
	 */
	abstract double nextSample(int frequency);

	private static void putSample(ByteArrayOutputStream out, double value) {
		int s = (int) Math.round(value * AMPLITUDE);
		out.write(s & 0xFF);
		out.write((s >> 8) & 0xFF);
	}
}
