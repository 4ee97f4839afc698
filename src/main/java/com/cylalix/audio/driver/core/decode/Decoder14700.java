/*
 * Decoder14700 is a FindThread that sets windowSize to 3 and drives its own segment steps.
 * advanceSegment asks findNextPeek for the next segment, lets decodeSegment turn its length into
 * symbols through processBit, and on success swaps currentSegment and nextSegment; a missing
 * segment or a result of 0 calls setState(0).
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.FrameInfo;
import com.cylalix.audio.driver.core.util.LogBuffer;
import com.cylalix.audio.driver.core.util.TimingStats;

import java.util.LinkedList;

/**
 * 14700速率解码
 */
public final class Decoder14700 extends FindThread {

    public Decoder14700(LinkedList inputQueue, DecodeManager sink) {
        super(inputQueue, sink);
        windowSize = 3;
    }


    @Override
    protected final int advanceSegment() {
        TimingStats.markAnalyseStart();
        if (findNextPeek() == -1)
            setState(0);
        else if (decodeSegment(nextSegment) == 0)
            setState(0);
        else {
            //成功
            nextSegment.ready = true;
            FrameInfo tempFrame = currentSegment;
            currentSegment = nextSegment;
            nextSegment = tempFrame;
            // After the swap nextSegment is the old current one, so readIndex moves to its end.
            readIndex = nextSegment.count;
            TimingStats.markAnalyseEnd();
        }
        return 0;
    }

    /**
     * Length counts both ends, count - offset + 1: up to 4 gives one symbol, up to 7 two, up to 11
     * three, each +1 when running is set and -1 otherwise; longer sends 0 and returns 0. Example:
     * offset 10, count 15 is 6 samples, two symbols.
     */
    @Override
    protected final int decodeSegment(FrameInfo frame) {
        int newBits;
        int length = frame.count - frame.offset + 1;
        LogBuffer.append(String.valueOf(length) + "/" + historyCount + "/" + syncOffset);
        if (length <= 4) {
            newBits = 1;
            processBit(frame.running ? 1 : -1);
            frame.frameSize = newBits;
        } else if (length <= 7) {
            newBits = 2;
            processBit(frame.running ? 1 : -1);
            processBit(frame.running ? 1 : -1);
            frame.frameSize = newBits;
        } else if (length <= 11) {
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
