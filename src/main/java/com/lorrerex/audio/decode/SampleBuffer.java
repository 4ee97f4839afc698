/*
 * Holds one staged block of 16-bit samples; count gives how many entries are valid.
 */
package com.lorrerex.audio.decode;

public final class SampleBuffer {

    public int count;
    public short[] samples;
    final FskDecoder owner;

    public SampleBuffer(FskDecoder fskDecoder) {
        this.owner = fskDecoder;
    }
}
