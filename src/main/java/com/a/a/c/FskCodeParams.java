package com.a.a.c;

/**
 * Tone parameters of one audio direction: freq0 (the 0 bit, the higher tone), freq1 (the 1 bit),
 * the sample rate, the symbol length as a baud rate, the tone type and the capture buffer size in
 * bytes (set when capture starts).
 */
public class FskCodeParams {
	private int freq0;
	private int freq1;
	private int sampleRate;
	private int symbolLength;
	private ToneType toneType;
	private int bufferSize = 0;

	public FskCodeParams(int freq0, int freq1, int sampleRate, int symbolLength, ToneType toneType) {
		this.freq0 = freq0;
		this.freq1 = freq1;
		this.sampleRate = sampleRate;
		this.symbolLength = symbolLength;
		this.toneType = toneType;
	}

	public int getFreq0() {
		return freq0;
	}

	public void setFreq0(int freq0) {
		this.freq0 = freq0;
	}

	public int getFreq1() {
		return freq1;
	}

	public void setFreq1(int freq1) {
		this.freq1 = freq1;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Bits per second.
	 */
	public int getSymbolLength() {
		return symbolLength;
	}

	public void setSymbolLength(int symbolLength) {
		this.symbolLength = symbolLength;
	}

	public ToneType getToneType() {
		return toneType;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
}
