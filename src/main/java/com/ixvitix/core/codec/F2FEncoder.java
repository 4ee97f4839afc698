package com.ixvitix.core.codec;

import com.a.a.c.FskCodeParams;

/**
 * Tone encoder whose tone restarts at every bit, half a sample into the wave so that no sample
 * falls on a zero crossing. With freq1 one wave per bit and freq0 two, as the readers use it, the
 * signal is continuous.
 */
public class F2FEncoder extends ToneEncoder {

	/**
	 * @param fullDuplex
	 *            whether capture runs alongside; the tones do not depend on it
	 * @param headSamples
	 *            samples of carrier in the header
	 */
	public F2FEncoder(FskCodeParams params, boolean fullDuplex, int headSamples) {
		super(params, headSamples);
	}

	@Override
	double nextSample(int frequency) {
		double value = Math.sin(2 * Math.PI * frequency * (bitSample + 0.5) / params.getSampleRate());
		bitSample++;
		return value;
	}
}
