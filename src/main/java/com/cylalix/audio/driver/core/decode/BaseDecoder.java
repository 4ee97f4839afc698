/*
 * Decodes one block of 16-bit audio samples into bytes. call() first reduces every sample in
 * samples to -1, 0 or 1, then alternates between findPreamble, which looks for an opening pattern,
 * and advance, which cuts the signal into runs of one sign and lets encodeRun turn each run's
 * length into one to three symbols. Every symbol goes through pushSymbol, a small parser that
 * finds a sync pattern, turns symbol pairs into bits, packs bits into bytes and, on a stop
 * pattern, passes them to the DecodeManager. currentRun and nextRun trade places after each
 * accepted run, and subclasses tune bitPeriod and override encodeRun or advance.
 */
package com.cylalix.audio.driver.core.decode;

import android.util.Log;

import com.cylalix.audio.driver.core.util.Config2;
import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.audio.driver.core.util.FrameInfo;
import com.cylalix.audio.driver.core.util.LogBuffer;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.TimingStats;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class BaseDecoder implements Observer, Callable{

    /**
     * Returned by encodeRun when a run is rejected; advance treats any 0 result as a reason to go
     * back to the preamble search.
     */
    protected final static int GARBAGE = 0;
    /**
     * Values of branch, the stage of the symbol parser in pushSymbol: looking for a sync pattern,
     * reading data pairs, or, after every fourth byte, expecting a sync or stop pattern.
     */
    protected final static int STATE_FINDHEAD = 0;
    protected final static int STATE_FINDDATA = 1;
    protected final static int STATE_FINDTAIL = 2;

    /**
     * Values of state, which call() returns; its loop keeps going only while state is
     * STATE_RUNNING.
     */
    public static int STATE_RUNNING = 0;
    public static int STATE_DONE = 1;
    public static int STATE_ERROR = 2;

    /**
     * Replaced as a whole each time update() is notified.
     */
    public LinkedList inputQueue = new LinkedList();

    protected DecodeManager sink;

    /**
     * Sets the search window of findPreamble and peekNextRun to (bitPeriod + 3) * 3 samples and
     * the step taken when no preamble is found; 3 gives an 18-sample window, 12 gives 45.
     */
    protected int bitPeriod = 3;

    private int lastIndex = -1;

    /**
     * call() overwrites these values in place with their thresholded sign, so later code only sees
     * -1, 0 and 1.
     */
    protected short[] samples = new short[8192];  //最大长度 1024 * 8
    protected int decodeIndex = 0;  //解码处理 当前的采样数据 index
    /**
     * Number of samples made available so far; call() adds samples.length (8192) each time and
     * only the phase -1 reset sets it back to 0.
     */
    protected int sampleCount = 0;

    /**
     * One of PHASE_PREAMBLES, PHASE_ADVANCE or -1, the reset request that finishFrame leaves for
     * the next call().
     */
    protected int phase = 0;

    /**
     * The run just decoded and the run being measured; advance swaps the two objects instead of
     * allocating new ones.
     */
    protected FrameInfo currentRun = new FrameInfo();
    protected FrameInfo nextRun = new FrameInfo();


    private String logTag = "DecodeCallable";
    private int state;

    private int bitCount = 0;
    /**
     * Symbols not yet consumed by the parser; pushSymbol compacts it at the end of every call so
     * the oldest pending symbol sits at index 0.
     */
    private int[] buffer;
    /**
     * Bits of the byte being assembled, in arrival order; the first bit becomes the least
     * significant one.
     */
    private int[] byteBits;
    /**
     * Number of valid entries in buffer; syncOffset marks the first one not yet consumed and is 0
     * between calls of pushSymbol.
     */
    protected int symbolCount;
    protected int syncOffset;
    protected int branch;
    /**
     * Last symbol of the previous sync or data pair, or NONE when no frame is open; the next data
     * pair is read against it.
     */
    protected int lastBit;

    /**
     * Bytes of the current frame, with byteCount whole bytes and bitIndex bits of the next one.
     */
    protected byte[] dataBuffer = new byte[2048];
    protected int byteCount;
    protected int bitIndex;


    /**
     * Starts in STATE_RUNNING with an empty six-slot symbol buffer, no bits and the parser looking
     * for a sync pattern; subclasses change bitPeriod after this runs.
     */
    public BaseDecoder(DecodeManager sink) {
      this.sink = sink;
        state = STATE_RUNNING;
        buffer = new int[6];
        byteBits = new int[8];
        symbolCount = 0;
        syncOffset = 0;
        branch = 0;
        lastBit = 0;
        byteCount = 0;
        bitIndex = 0;

        // spareCounter is added to decodeIndex only to report absolute positions in the logs.
        this.sink.spareCounter = 0;
    }


    /**
     * Scans up to (bitPeriod + 3) * 3 samples from decodeIndex for two equal non-zero samples
     * followed, five samples after the first, by the opposite sign. On a match it records the run
     * in currentRun (offset i + 3, count i + 5), pushes the two signs as symbols and moves
     * decodeIndex to i + 5; otherwise it pushes NONE and skips bitPeriod samples. Example: samples
     * 1, 1, 0, 0, 0, -1 at i = 100 give offset 103, count 105 and decodeIndex 105.
     */
    private boolean findPreamble() {
        boolean found = false;

        int i = decodeIndex;
        int endIndex = decodeIndex + (bitPeriod + 3) * 3;    //endIndex 就是 索引值位置
        // The second bound stops the scan five samples before sampleCount so that i + 5 stays
        // below it.
        while(i < endIndex && i < (sampleCount -5)) {
            int ti = i + 3;

            int tj = i + 4;
            int tk = i + 5;

            short pi = samples[i];
            short pj = samples[i+1];
            short pk = samples[tj];
            short ph = samples[tk];


            // A positive opening leaves running false and a negative one sets it true; peekNextRun
            // uses this flag to pick the sign of the next run.
            if (pi == 1 && pj == 1 && ph == -1) {
                currentRun.sampleRate = tj;
                currentRun.channel = pk;
                currentRun.offset = ti;
                currentRun.count = tk;
                currentRun.frameSize = 1;
                currentRun.ready = true;
                currentRun.running = false;


                pushSymbol(1);
                pushSymbol(-1);
                decodeIndex = tk;
                found = true;
                break;

            } else if (pi == -1 && pj == -1 && ph == 1) {
                currentRun.sampleRate = tj;
                currentRun.channel = pk;
                currentRun.offset = ti;
                currentRun.count = tk;
                currentRun.frameSize = 1;
                currentRun.ready = true;
                currentRun.running = true;

                pushSymbol(-1);
                pushSymbol(1);
                decodeIndex = tk;
                found = true;
                break;
            }
            i++;
        }

        // In STATE_FINDHEAD the parser skips NONE entries while looking for sync, so a pushed NONE
        // only marks the gap.
        if (!found) {
            pushSymbol(0);
            decodeIndex += bitPeriod;
        }

        return found;
    }

    /**
     * Logs the failure and the bytes received, then resets the parser to look for a new sync
     * pattern and the phase to the preamble search. Only when more than 8 bytes had arrived does
     * it set STATE_ERROR and end call()'s loop; with fewer, decoding carries on from the current
     * position. Pending symbols in buffer are kept.
     */
    private void reportError(String errorReason) {
        Logger.error(logTag, errorReason);
        Logger.error(logTag, LogBuffer.dump());
        Logger.debug("tag", "onPushDataError->>>>>" + (sink.spareCounter + decodeIndex) + "--------->");
        Logger.debug("tag", "has receive " + byteCount + " byte, " + bitIndex + " bit");
        Logger.debug("tag", "buff " + DataUtils.toHexString(dataBuffer, byteCount));
        Logger.debug("tag", "CRC " + DataUtils.verifyCrc(dataBuffer, byteCount));
        Logger.debug("tag", "------------------------------------------------------------->");

        if (byteCount > 8) {
            state = STATE_ERROR;
        }
        setPhase(PHASE_PREAMBLES);
        byteCount = 0;
        bitIndex = 0;
        lastBit = NONE;
        branch = STATE_FINDHEAD;
    }


    /**
     * Maps the run length count - offset to symbols, each +1 when run.running is set and -1
     * otherwise: under 9 pushes NONE, up to 17 gives one, up to 30 two, up to 40 three, longer
     * pushes 0 and returns 0. Example: offset 20, count 45 is 25 samples, so two symbols and
     * frameSize 2. The under-9 case leaves frameSize unchanged.
     */
    protected int encodeRun(FrameInfo run) {
        int numSamples = run.count - run.offset;
        int ret;
        if (numSamples < 9) {
            pushSymbol(NONE);
            ret = GARBAGE;
        } else if (numSamples <= 17) {
            ret = 1;
            pushSymbol(run.running ? 1 : -1);
            run.frameSize = ret;
        } else if (numSamples < 18) {
            ret = 0;
            pushSymbol(0);
            run.frameSize = ret;
        } else if (numSamples <= 30) {
            ret = 2;
            pushSymbol(run.running ? 1 : -1);
            pushSymbol(run.running ? 1 : -1);
            run.frameSize = ret;
        } else if (numSamples <= 40) {
            ret = 3;
            pushSymbol(run.running ? 1 : -1);
            pushSymbol(run.running ? 1 : -1);
            pushSymbol(run.running ? 1 : -1);
            run.frameSize = ret;
        } else {
            ret = 0;
            pushSymbol(0);
            run.frameSize = ret;
        }
        return ret;
    }

    /**
     * Both this and call() lock the decoder, so a new queue can only be set between two decoding
     * passes.
     */
    @Override
    public synchronized void update(Observable o, Object arg) {

        this.inputQueue = (LinkedList) arg;

        Logger.debug(logTag, "update data:" + inputQueue.size());
    }


    /**
     * Runs one decoding pass and returns state. It stops when a frame finishes, when reportError
     * gives up after more than 8 bytes, or when decodeIndex has caught up with sampleCount.
     */
    @Override
    public synchronized Object call() {
        short[] airfa = samples;

        // reduce every sample to -1, 0 or 1 by the amplitude threshold
        for (int i = 0; i < airfa.length; i++) {

            final short sample;
            try {
                // Magnitudes at or below Config2.connectTimeoutMs become 0, which peekNextRun
                // skips over.
                if (Math.abs(airfa[i]) > Config2.connectTimeoutMs) {
                    sample = (short) (airfa[i] > 0 ? 1 : -1);
                } else {
                    sample = 0;
                }
                airfa[i] = sample;
            } catch (Exception e){
                System.err.println("mCurrentIndex->" + i);
            }
        }

        sampleCount += samples.length;

        Logger.debug(logTag, "DecodeCallable calling :" + state + " " + sampleCount);

        while (state == STATE_RUNNING) {
            // Setting STATE_ERROR here ends the loop only after the switch below has run once
            // more.
            if (sampleCount - decodeIndex <= 0) {
                Logger.debug(logTag, "DecodeCallable BUFFER EMPTY EXIT! ");
                state = STATE_ERROR;

            }


            switch (phase) {
                case PHASE_PREAMBLES:
                    if (findPreamble()) {
                        setPhase(PHASE_ADVANCE);
                    }
                    break;

                case PHASE_ADVANCE:
                    advance();
                    break;
                // Phase -1 is set by finishFrame, which also ends the loop, so this reset of
                // indices and spareCounter runs at the start of the next call().
                case -1:
                    Logger.debug(logTag, "解码开始,重置index");

                    decodeIndex = 0;
                    sampleCount = 0;

                    this.sink.spareCounter = 0;

                    setPhase(PHASE_PREAMBLES);
                    break;
                default:
                    break;
            }

        }


        return state;

    }

    /**
     * Measures the run after currentRun with peekNextRun, encodes it with encodeRun and, on
     * success, makes it the new currentRun. A missing run or an encoding of 0 symbols sends the
     * decoder back to the preamble search.
     */
    protected int advance() {
        TimingStats.markAnalyseStart();

        if (nextRun == null) {
            setPhase(PHASE_PREAMBLES);
        } else {
            int nextPeekIndex = peekNextRun();  //得到下一个索引
            if (nextPeekIndex == -1) {

                Logger.debug(logTag, "nextPeekIndex is -1!");

                setPhase(PHASE_PREAMBLES);
            } else {
                int newBits = encodeRun(nextRun);
                if (newBits == 0) {
                    setPhase(PHASE_PREAMBLES);
                } else {
                    //成功
                    nextRun.ready = true;
                    // After the swap nextRun holds the old run, so decodeIndex moves to the end of
                    // that run, the point where peekNextRun began this step.
                    FrameInfo tempFrame = currentRun;
                    currentRun = nextRun;
                    nextRun = tempFrame;
                    decodeIndex = nextRun.count;
                    TimingStats.markAnalyseEnd();
                }
            }
        }

        return 0;
    }

    protected final synchronized void setPhase(int phase) {
        this.phase = phase;
    }


    /**
     * From currentRun.count it searches the same window as findPreamble, skipping zeros, for the
     * first sample whose sign matches currentRun.running and then for the first sample of the
     * other sign; the stretch between becomes nextRun with running flipped. It returns
     * currentRun.count, or -1 when currentRun is not ready or no sign change lies inside the
     * window. Example: running false, count 50 and samples 0, -1, -1, -1, 1 from index 51 give
     * offset 52, count 54 and running true.
     */
    protected final int peekNextRun() {

        if (currentRun == null)
            return -1;    //找不到下一个

        if (!currentRun.ready)
            return -1;

        int i = currentRun.count;   //读取上一个半周的数据的结束位置

        int endIndex = currentRun.count + (bitPeriod + 3) * 3;
        if (endIndex > samples.length)
            endIndex = samples.length;

        int j = currentRun.count + 1;

        boolean findFirst = true;
        boolean findSecond = false;
        int firstSign = 0;
        int runStart = currentRun.count, runEnd = currentRun.count;

        while (j < endIndex && j < samples.length) {

            short pj = samples[j];

            if(Math.abs(pj) == 1){
                if (findFirst && ((pj > 0) == currentRun.running)) {
                    findFirst = false;
                    findSecond = true;
                    firstSign = pj > 0 ? 1 : 0;
                    runStart = j;
                } else if (findSecond && (((pj > 0) ? 1 : 0) != firstSign)) {
                    runEnd = j - 1;
                    break;
                }
            }


            j++;
        }

        // A break leaves j below endIndex; running out of window leaves j equal to it, which
        // counts as no run found.
        if (j < endIndex) {
            nextRun.offset = runStart;
            nextRun.count = runEnd;
            nextRun.sampleRate = i;
            nextRun.channel = samples[i];
            nextRun.running = !currentRun.running;
            return i;
        } else {
            return -1;
        }

    }


    // bit value
    protected final static int NONE       = 0;

    protected final static int PHASE_PREAMBLES = 0;  //默认状态找 同步头
    /**
     * Follows a found preamble; call() also handles phase -1, set by finishFrame, as a reset.
     */
    protected final static int PHASE_ADVANCE = 1;


    /**
     * Appends one symbol (+1, -1 or NONE) and feeds the parser. With s a non-zero symbol, a sync
     * pattern is s s -s s, each data bit is a pair a -a that reads 1 when a equals lastBit and 0
     * otherwise, and a stop pattern is s s s -s. Example: lastBit +1 and pairs (+1, -1), (+1, -1)
     * give bits 1 then 0, since lastBit becomes -1 after the first.
     */
    protected final void pushSymbol(int symbol) {

        buffer[symbolCount++] = symbol;

        switch (branch) {
            case STATE_FINDHEAD:
                // sync frame: s s -s s
                if (symbolCount >= syncOffset + 4) {
                    int i = syncOffset;
                    // Tries each start position that still has four symbols after it; NONE entries
                    // cannot start a sync.
                    for (; i <= symbolCount - 4; i++) {    ///同步头在中间就是说明 前面有错误数据，丢弃他
                        if (buffer[i] == NONE) {
                            continue;
                        }
                        if (buffer[i] == buffer[i + 1]) {
                            if (buffer[i + 2] != NONE && buffer[i + 2] + buffer[i + 3] == NONE) {
                                if (buffer[i + 1] != buffer[i + 2]) {
                                    branch = STATE_FINDDATA;
                                    syncOffset = i + 4;
                                    Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (sink.spareCounter + decodeIndex) + " current->" + decodeIndex);
                                    lastBit = buffer[i + 3];
                                    break;
                                }
                            }
                        }
                    }
                    // no sync found
                    if (branch == STATE_FINDHEAD) {
                        // When the scan fails, i stops at symbolCount - 3, so the last three
                        // symbols are kept, minus leading NONE entries, in case they begin a sync.
                        syncOffset = i;
                        // might have partial sync
                        while (syncOffset < symbolCount && buffer[syncOffset] == NONE)
                            syncOffset++;
                    }
                }
                break;
            case STATE_FINDDATA:
                // A data pair is read against lastBit, so with NONE there the frame is dropped.
                if (lastBit == NONE) {
                    reportError("lastETUEndWith == NONE");
                    break;
                }
                // each data have 2 symbols
                if (symbolCount - syncOffset >= 2) {
                    if (buffer[syncOffset] != NONE && buffer[syncOffset] + buffer[syncOffset + 1] == NONE) {

                        if (buffer[syncOffset] == lastBit) {
                            appendBit(1);
                        } else
                        {
                            appendBit(0);
                        }
                        lastBit = buffer[syncOffset + 1];
                        syncOffset += 2;
                        break;
                    } else if (buffer[syncOffset] != NONE) {
                        if (symbolCount >= syncOffset + 4) {
                            if (buffer[syncOffset + 2] != NONE && (buffer[syncOffset + 2] + buffer[syncOffset + 3]) == NONE) {
                                if (buffer[syncOffset + 2] == buffer[syncOffset + 1]) {
                                    finishFrame();
                                    Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (sink.spareCounter + decodeIndex) + " current->" + decodeIndex);
                                    syncOffset += 4;
                                    branch = STATE_FINDHEAD;
                                } else {
                                    reportError("等待停止帧出错 2和3不相等");
                                }
                            } else {
                                reportError("等待停止帧出错 3和4不相反");
                            }
                        }

                    } else
                        reportError("buff none");
                }
                break;
            case STATE_FINDTAIL:
                // after every 4 bytes: another sync frame or a stop frame
                if (symbolCount - syncOffset >= 4) {
                    if (buffer[syncOffset] != NONE && buffer[syncOffset] + lastBit == NONE
                            && buffer[syncOffset + 1] == buffer[syncOffset]
                            && buffer[syncOffset + 2] != NONE && buffer[syncOffset + 2] + buffer[syncOffset + 3] == NONE) {
                        if (buffer[syncOffset + 1] == buffer[syncOffset + 2]) {
                            Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (sink.spareCounter + decodeIndex) + " current->" + decodeIndex);
                            finishFrame();
                        } else {
                            branch = STATE_FINDDATA;
                            Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (sink.spareCounter + decodeIndex) + " current->" + decodeIndex);
                        }
                        lastBit = buffer[syncOffset + 3];
                        syncOffset += 4;
                        break;
                    }
                    Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (sink.spareCounter + decodeIndex));
                    reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + String.valueOf(lastBit) + " " + String.valueOf(buffer[syncOffset])
                            + " " + String.valueOf(buffer[syncOffset + 1]) + " " + String.valueOf(buffer[syncOffset + 2])
                            + " " + String.valueOf(buffer[syncOffset + 3]));
                }
                break;
            default:
                break;
        }

        // Moves the symbols from syncOffset to the front so buffer indices stay small.
        int count = 0;
        for (int i = syncOffset; i < symbolCount; i++) {
            buffer[count++] = buffer[i];
        }
        symbolCount -= syncOffset;
        syncOffset = 0;
    }


    /**
     * Every 8 bits become one byte of dataBuffer with the first bit as the least significant: bits
     * 1, 1, 0, 0, 0, 0, 0, 0 give 0x03.
     */
    private void appendBit(int bit) {
        byteBits[bitIndex++] = bit;

        if (bitIndex >= 8) {
            int value = 0;
            for (int i = 0; i < 8; i++) {
                value <<= 1;
                value |= byteBits[7 - i];
            }
            dataBuffer[byteCount++] = (byte) value;
            bitIndex = 0;
        }

        // After each fourth whole byte the parser switches to STATE_FINDTAIL, so the next four
        // symbols must be a sync or stop pattern.
        if (byteCount != 0 && byteCount % 4 == 0 && bitIndex == 0)
            branch = STATE_FINDTAIL;
    }

    /**
     * Hands the finished bytes to sink.receiveData and sets STATE_DONE when it returns a positive
     * value, or STATE_ERROR when it does not or no byte was received. Phase -1 on success makes
     * the next call() restart from index 0.
     */
    private void finishFrame() {
        Log.d(logTag, "onPushDataFinish");

        if (byteCount == 0) {
            setPhase(PHASE_PREAMBLES);
            state = STATE_ERROR;
        } else {

            Logger.debug("tag", "decodeCallable onPushDataFinish->>>buff:" + DataUtils.toHexString(dataBuffer, byteCount));
            setPhase(-1);

            if (sink.receiveData(dataBuffer, byteCount) > 0)
                state = STATE_DONE;
            else
                state = STATE_ERROR;

        }
        // ready for the next packet...
        byteCount = 0;
        bitIndex = 0;
        lastBit = NONE;
        branch = STATE_FINDHEAD;
    }
}
