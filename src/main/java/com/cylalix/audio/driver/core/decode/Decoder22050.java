/*
 * Decoder22050 is a FindThread with windowSize 6 that maps a segment's length to symbols.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.FrameInfo;

import java.util.LinkedList;

public final class Decoder22050 extends FindThread {

    public Decoder22050(LinkedList inputQueue, DecodeManager sink) {
        super(inputQueue, sink);
        windowSize = 6;
    }

    /**
     * Length is count - offset: under 4 sends 0 and returns 0 without touching frameSize, up to 8
     * gives one symbol, up to 15 two, up to 20 three, beyond sends 0. Example: offset 40, count 52
     * gives 12 and two symbols.
     */
    @Override
    protected final int decodeSegment(FrameInfo frame) {

        int newBits;
        int length = frame.count - frame.offset;
        if (length < 4) {
            newBits = 0;
            processBit(0);
        } else if (length <= 8) {
            newBits = 1;
            processBit(frame.running ? 1 : -1);
            frame.frameSize = newBits;
        } else if (length <= 15) {
            newBits = 2;
            processBit(frame.running ? 1 : -1);
            processBit(frame.running ? 1 : -1);
            frame.frameSize = newBits;
        } else if (length <= 20) {
            newBits = 3;
            processBit(frame.running ? 1 : -1);
            processBit(frame.running ? 1 : -1);
            processBit(frame.running ? 1 : -1);
            frame.frameSize = newBits;
        } else {
            newBits = 0;
            processBit(0);
            frame.frameSize = newBits;
        }
        return newBits;
    }
}
