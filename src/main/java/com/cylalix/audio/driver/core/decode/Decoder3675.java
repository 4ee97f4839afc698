/*
 * Decoder3675 is a FindThread with windowSize 12 that maps a segment's length to symbols and logs
 * each length to LogBuffer.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.FrameInfo;
import com.cylalix.audio.driver.core.util.LogBuffer;

import java.util.LinkedList;

public final class Decoder3675 extends FindThread {
    public Decoder3675(LinkedList inputQueue, DecodeManager sink) {
        super(inputQueue, sink);
        windowSize = 12;
    }

    /**
     * Length is count - offset: up to 16, zero or negative values included, gives one symbol, up
     * to 28 two, up to 40 three, each +1 when running is set and -1 otherwise; longer sends 0 and
     * returns 0. Example: offset 0, count 30 gives 30 and three symbols.
     */
    @Override
    protected final int decodeSegment(FrameInfo frame) {
        int newBits;
        int length = frame.count - frame.offset;
        LogBuffer.append(String.valueOf(length) + "/" + historyCount + "/" + syncOffset);
        if (length <= 16) {
            newBits = 1;
            processBit(frame.running ? 1 : -1);
            frame.frameSize = newBits;
        } else if (length < 16) {
            newBits = 0;
            processBit(0);
            frame.frameSize = newBits;
        } else if (length <= 28) {
            newBits = 2;
            processBit(frame.running ? 1 : -1);
            processBit(frame.running ? 1 : -1);
            frame.frameSize = newBits;
        } else if (length <= 40) {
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
