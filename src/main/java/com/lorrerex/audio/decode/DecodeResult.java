/*
 * Carries one frame's outcome from FskDecoder: status 2 with bytes, or status 3 with null data.
 */
package com.lorrerex.audio.decode;

public final class DecodeResult {

    final FskDecoder owner;
    public int status;
    public byte[] data;

    public DecodeResult(FskDecoder fskDecoder) {
        this.owner = fskDecoder;
    }
}
