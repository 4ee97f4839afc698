/*
 * Specialises BaseDecoder with bitPeriod 12, a 45-sample search window, and longer run thresholds.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.FrameInfo;

public final class SyncDecoder3675 extends BaseDecoder {
    public SyncDecoder3675(DecodeManager sink) {
        super(sink);

        bitPeriod = 12;

    }

    /**
     * Length is count - offset: up to 16 gives one symbol, up to 28 two, up to 40 three, each +1
     * when running is set and -1 otherwise; anything longer pushes NONE and returns GARBAGE.
     * Example: offset 100, count 125 gives 25 and two symbols.
     */
    @Override
    protected final int encodeRun(FrameInfo run) {
        int ret;
        int changeCount = run.count - run.offset;
        if (changeCount <= 16) {
            ret = 1;
            pushSymbol(run.running ? 1 : -1);
            run.frameSize = ret;
        } else if (changeCount < 16) {
            ret = GARBAGE;
            pushSymbol(NONE);
            run.frameSize = ret;
        } else if (changeCount <= 28) {
            ret = 2;
            pushSymbol(run.running ? 1 : -1);
            pushSymbol(run.running ? 1 : -1);
            run.frameSize = ret;
        } else if (changeCount <= 40) {
            ret = 3;
            pushSymbol(run.running ? 1 : -1);
            pushSymbol(run.running ? 1 : -1);
            pushSymbol(run.running ? 1 : -1);
            run.frameSize = ret;
        } else {
            ret = GARBAGE;
            pushSymbol(NONE);
            run.frameSize = ret;
        }
        return ret;
    }
}
