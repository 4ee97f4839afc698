/*
 * Specialises BaseDecoder with bitPeriod 3, an 18-sample search window, and run-length thresholds
 * sized for it.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.FrameInfo;
import com.cylalix.audio.driver.core.util.LogBuffer;
import com.cylalix.audio.driver.core.util.TimingStats;

public final class SyncDecoder14700 extends BaseDecoder {

    public SyncDecoder14700(DecodeManager sink) {
        super(sink);

        bitPeriod = 3;

    }

    /**
     * Does what BaseDecoder.advance does without first checking nextRun for null; -1 from
     * peekNextRun or 0 from encodeRun returns to the preamble search.
     */
    @Override
    protected final int advance() {
        TimingStats.markAnalyseStart();


        int nextIndex = peekNextRun();
        if (nextIndex == -1) {
            setPhase(PHASE_PREAMBLES);
        } else if (encodeRun(nextRun) == 0) {
            setPhase(PHASE_PREAMBLES);
        } else {
            nextRun.ready = true;
            FrameInfo tmp = currentRun;
            currentRun = nextRun;
            nextRun = tmp;
            decodeIndex = nextRun.count;
            TimingStats.markAnalyseEnd();
        }

        return 0;
    }

    /**
     * Counts both ends of the run, count - offset + 1: up to 4 gives one symbol, up to 7 two, up
     * to 11 three; longer pushes NONE and returns 0, which advance treats as a failed run.
     * Example: offset 52, count 54 gives 3 and one symbol.
     */
    @Override
    protected final int encodeRun(FrameInfo run) {
        int len = run.count - run.offset + 1;

        LogBuffer.append(String.valueOf(len) + "/" + symbolCount + "/" + syncOffset);

        if (len <= 4) {
            pushSymbol(run.running ? 1 : -1);
            run.frameSize = 1;
            return 1;
        } else if (len <= 7) {
            pushSymbol(run.running ? 1 : -1);
            pushSymbol(run.running ? 1 : -1);
            run.frameSize = 2;
            return 2;
        } else if (len <= 11) {
            pushSymbol(run.running ? 1 : -1);
            pushSymbol(run.running ? 1 : -1);
            pushSymbol(run.running ? 1 : -1);
            run.frameSize = 3;
            return 3;
        } else {
            pushSymbol(0);
            run.frameSize = 0;
            return 0;
        }
    }
}
