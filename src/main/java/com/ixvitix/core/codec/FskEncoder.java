package com.ixvitix.core.codec;

import com.a.a.c.FskCodeParams;

/**
 * Continuous-phase tone encoder: the wave runs on across bits and only its frequency changes.
 */
public class FskEncoder extends ToneEncoder {

	/**
	 * @param fullDuplex
	 *            whether capture runs alongside; the tones do not depend on it
	 * @param headSamples
	 *            samples of carrier in the header
	 */
	public FskEncoder(FskCodeParams params, boolean fullDuplex, int headSamples) {
		super(params, headSamples);
	}

	@Override
	double nextSample(int frequency) {
		double step = 2 * Math.PI * frequency / params.getSampleRate();
		double value = Math.sin(phase);
		phase = (phase + step) % (2 * Math.PI);
		bitSample++;
		return value;
	}
}
