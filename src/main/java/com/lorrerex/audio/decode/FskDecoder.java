/*
 * Recovers framed bytes from an FSK audio signal delivered as 16-bit samples. configure derives
 * timing thresholds from the sample and symbol rates and sizes the buffers, and it must run first.
 * Each loadSamples call then unpacks one little-endian byte block into SampleBuffer, and
 * decodeSamples passes it through a per-sample state machine: it waits for a loud, oscillating
 * tone, measures its amplitude, then records the length in samples of every half-wave between zero
 * crossings. feedBit turns those lengths into bits once a long leader has been seen, and when the
 * tone stops the bits are parsed as start-bit framed bytes. A frame of at least 10 bytes starting
 * with 109 is checked by verifyFrame and queued as a DecodeResult for pollResult, with status 2 if
 * the check passes and 3 if it fails. The stage, frame mode, levels and thresholds are static, so
 * every instance shares them.
 */
package com.lorrerex.audio.decode;

import com.a.a.c.FskCodeParams;
import com.lormeza.core.db.CardConfig;
import com.lormeza.util.Logger;
import java.util.ArrayList;

public class FskDecoder {
    /**
     * Most samples one block may hold, set by configure to 100 plus half the configured buffer
     * size; loadSamples accepts at most twice this many bytes.
     */
    public static int bufferLength;
    /**
     * Amplitude a half-wave must reach to count as strong; state 3 sets it to 2.5 times the
     * silence level before that level is clamped.
     */
    static double peakLevel = 0D;
    public static String defaultText = "";
    /**
     * Mean absolute amplitude below which the input counts as silent; state 3 sets it to 2% of the
     * measured peak-to-peak with a floor of 500, and each frame end restores 500.
     */
    static double silenceLevel = 500D;
    /**
     * Sample index where the current detection stage began; decodeSamples rebases it when the
     * history moves to the front of samples.
     */
    static int segStart;
    /**
     * Detection stage: 0 searches for tone, 1 and 3 confirm it lasts, and 2 measures half-waves
     * until it stops.
     */
    static int state = 0;
    /**
     * 0 when idle, 1 while half-wave lengths are collected, and 2 for the single sample step on
     * which the ended burst is turned into bytes.
     */
    static int frameMode = 0;
    /**
     * lowBound and highBound bracket the samples per bit; a sum of half-wave lengths between them
     * fills one bit period.
     */
    private static int lowBound = 0;
    private static int highBound = 0;
    private static int spareIntK = 2;
    private static int spareIntL = 4;
    private static int spareIntM = 3;
    private static int spareIntN = 1;
    private static int spareIntO = 5;
    private static int spareIntP = 3;
    private static int baudRate = 1000;
    private static int sampleRate = 8000;
    /**
     * Longest half-wave, in samples, that feedBit treats as short when it looks for the end of the
     * leader; about a third of a bit period.
     */
    private static int criticalPoint = 3;
    /**
     * Samples in half a cycle of frequency 0. Shorter half-waves are judged strong by their mean
     * amplitude, and longer ones by whether any sample reaches peakLevel.
     */
    private static int halfWavePoints = 2;
    /**
     * Half-wave length at or above which feedBit emits a 1 outright; the sentinel appended at
     * burst end is one more than this.
     */
    private static int ampLimit = 50;
    /**
     * curIndex, runStart and halfLength describe the latest half-wave: the crossing that ends it,
     * a scan cursor starting at the previous crossing, and its length in samples.
     */
    int curIndex;
    int runStart;
    int halfLength;
    Logger log = Logger.getLogger(FskDecoder.class);
    private ArrayList results = new ArrayList();
    /**
     * Working window: entries 0-79 repeat the last 80 samples of the previous block, so look-backs
     * of up to 20 samples and crossings at the start of a block still work; new samples begin at
     * 80.
     */
    private short[] samples;
    private byte symbol;
    private int sampleCount;
    private CardConfig settings;
    /**
     * True when the settings' sample mode equals "0"; selects the branch that zeroes quiet samples
     * and flags weak half-waves.
     */
    private Boolean zeroFlag;
    /**
     * Created only in configure, so loadSamples and decodeSamples need configure to have run
     * first.
     */
    SampleBuffer sampleBuf;
    int scanIndex;
    /**
     * Counts consecutive loud samples without a sign change in state 0; reaching 30 restarts
     * searchCount, so a slow or constant level does not qualify as tone.
     */
    int riseCount;
    public String received = "";
    /**
     * 0 when idle, 1 while a burst is collected, 2 after a good frame and 3 after a checksum
     * failure; it returns to 0 once the result is queued.
     */
    public int status = 0;
    /**
     * Set by loadSamples and cleared when decodeSamples starts, so it marks a staged block not yet
     * decoded.
     */
    public Boolean ready = false;
    /**
     * Half-wave lengths of the current burst. An entry with 0x80 set is a weak span still waiting
     * to be merged, and only the last entry can carry that flag.
     */
    private ArrayList bits = new ArrayList();
    /**
     * Bits emitted by feedBit after the leader is caught; they are parsed into bytes at burst end.
     */
    private ArrayList bitStream = new ArrayList();
    public byte[] fskBuffer = new byte[1024];
    public int frameLength = 0;
    long accumulator = 0L;
    /**
     * Sample index of the previous zero crossing; a gap of more than 60 samples from it ends the
     * burst.
     */
    int lastIndex = 0;
    long energySum = 0L;
    long spareLongR = 0L;
    long spareLongS = 0L;
    long spareLongT = 0L;
    int spareIntW = 0;
    int spareIntX = 0;
    int searchCount = 0;
    int waveSum = 0;
    /**
     * Samples summed by feedBit: the leader length before the catch, and the current bit period
     * after it.
     */
    int sumBytes = 0;
    int expectedCount = 0;
    int runCount = 0;
    int spareIntD = 0;
    /**
     * Size of bits at the last feed, so an entry that is rewritten in place is not fed a second
     * time.
     */
    int lastBitsSize = 0;
    /**
     * Becomes true once the leader is recognised; feedBit then emits bits instead of measuring the
     * leader.
     */
    private Boolean inCatch = false;

    public FskDecoder(CardConfig settings) {
        this.settings = settings;
        this.zeroFlag = settings.sampleMode.equals("0");
    }

    /**
     * 检查帧
     */
    private Boolean verifyFrame(byte[] buffer) {
        // Bytes 1 and 2 hold the payload length as an unsigned big-endian value. The frame is a
        // 3-byte header, the payload and one XOR byte, so a length of 6 needs frameLength of at
        // least 10, XORs bytes 0-8 and compares the result with byte 9.
        int len = ByteUtil.toUnsigned(buffer[1]) * 256 + ByteUtil.toUnsigned(buffer[2]);
        if (this.frameLength >= len + 4) {
            byte fcs = 0;
            int i;
            for (i = 0; i < len + 3; i++) {
                byte b = buffer[i];
                fcs ^= b;
            }

            byte expected = buffer[i];
            if (fcs == expected) {
                // i now equals len+3, so i+1 passes the full frame length, checksum byte included,
                // to the hex conversion.
                received = ByteUtil.toHexString(buffer, i + 1 + 0);
                return true;
            } else {
                return false;
            }
        }
        return false;

    }

    /**
     * Consumes the half-wave length at index i. Before the catch it adds long half-waves to the
     * leader sum and looks for short ones that together fill a bit period. After the catch it sums
     * lengths until they fill a bit: two half-waves, or three when the sum passes highBound, give
     * 1, and four or more give 0. At 8000 Hz and 1000 baud the bounds are 6 and 10, so lengths 4,4
     * give 1 and 2,2,2,2 give 0.
     */
    private void feedBit(ArrayList nums, int i) {
        if (this.inCatch) {
            // A half-wave this long emits a 1 on its own and leaves the running sum unchanged; the
            // sentinel added at burst end relies on this to close the last byte.
            if (((Byte) nums.get(i)) >= ampLimit) {
                this.bitStream.add((byte) 1);
            } else {
                this.sumBytes = (this.sumBytes + (Byte) nums.get(i));
                this.runCount++;
                // Nothing is emitted below lowBound. Three half-waves within range, or one
                // half-wave over highBound, keep accumulating until a later call completes the
                // bit.
                if (this.sumBytes >= lowBound) {
                    if (this.sumBytes <= highBound) {
                        if (this.runCount == 2) {
                            this.bitStream.add((byte) 1);
                            this.sumBytes = 0;
                            this.runCount = 0;
                        } else if (this.runCount >= 4) {
                            this.bitStream.add((byte) 0);
                            this.sumBytes = 0;
                            this.runCount = 0;
                        }
                    } else if (this.runCount == 2) {
                        this.bitStream.add((byte) 1);
                        this.sumBytes = 0;
                        this.runCount = 0;
                    } else if (this.runCount == 3) {
                        this.bitStream.add((byte) 1);
                        this.sumBytes = 0;
                        this.runCount = 0;
                    } else if (this.runCount >= 4) {
                        this.bitStream.add((byte) 0);
                        this.sumBytes = 0;
                        this.runCount = 0;
                    }
                }
            }
        } else {
            // A short half-wave may mark the end of the leader; any longer one falls through and
            // is added to the leader sum.
            if ((Byte) nums.get(i) <= criticalPoint) {
                // Reads up to nums[i+4], so four entries must follow i; decodeSamples feeds index
                // size-5 for this reason.
                this.waveSum = ((Byte) nums.get(i)) + ((Byte) nums.get(i + 1)) + ((Byte) nums.get(i + 2));
                this.waveSum = this.waveSum + (Byte) nums.get(i + 3);
                if ((lowBound <= this.waveSum) && (this.waveSum <= highBound)) {
                    if ((Byte) nums.get(i + 4) >= criticalPoint) {
                        // Converts leader samples to bit periods: 176 samples at 8000 Hz and 1000
                        // baud round to 22, which is enough to catch. A shorter leader returns
                        // without changing sumBytes.
                        this.expectedCount = (int) (1.0D * this.sumBytes * baudRate / sampleRate + 0.5D);
                        if (this.expectedCount > 20) {
                            this.sumBytes = (Byte) nums.get(i);
                            this.runCount = 1;
                            this.inCatch = true;
                            this.log.info("has catch data head , count=" + this.sumBytes);
                            return;
                        }
                    }
                    return;
                } else {
                    // Two half-waves that fill a bit period keep the leader going and are counted;
                    // otherwise the leader sum restarts at zero.
                    this.waveSum = (((Byte) nums.get(i))) + ((Byte) nums.get(i + 1));
                    if ((lowBound > this.waveSum) || (this.waveSum > highBound)) {
                        this.sumBytes = 0;
                        return;
                    }
                }
            }
            this.sumBytes = (this.sumBytes + (Byte) nums.get(i));
        }
    }

    /**
     * 轮询
     */
    public final DecodeResult pollResult() {
        // Removes and returns the oldest queued result, or returns null when the queue is empty.
        DecodeResult decodeResult;
        if (this.results.size() > 0) {
            decodeResult = (DecodeResult) this.results.get(0);
            this.results.remove(0);

        } else {
            decodeResult = null;
        }
        return decodeResult;
    }

    /**
     * 配置
     */
    public final void configure(FskCodeParams fskCodeParams) {
        // Every value set here is static, so configuring one decoder retunes all of them.
        sampleRate = fskCodeParams.getSampleRate();
        this.log.info("current decode frequency=" + sampleRate);
        this.log.info("fskCodeParams.getF0:" + fskCodeParams.getFreq0());
        this.log.info("fskCodeParams.getF1:" + fskCodeParams.getFreq1());
        this.log.info("fskCodeParams.getBoundRate():" + fskCodeParams.getSymbolLength());
        baudRate = fskCodeParams.getSymbolLength();
        // The bounds are ±20% of the samples per bit, or ±15% at 3000. At 8000 Hz this gives 6 and
        // 10 for 1000 baud, and 2 and 3 for 3000 baud.
        if (baudRate == 3000) {
            lowBound = ((int) (0.85D * sampleRate / baudRate));
            highBound = ((int) (1.15D * sampleRate / baudRate + 0.5D));
        } else {
            lowBound = ((int) (0.8D * sampleRate / baudRate));
            highBound = ((int) (1.2D * sampleRate / baudRate + 0.5D));
        }
        // About a third of a bit period. At 8000 Hz and 1000 baud, 2.67 truncates to 2 and 1 is
        // added, giving 3. From 3000 baud up the value is rounded instead, so 0.89 becomes 1.
        if (baudRate < 3000) {
            criticalPoint = ((int) (1.0D * sampleRate / (baudRate * 3)) + 1);
        } else {
            criticalPoint = ((int) (1.0D * sampleRate / (baudRate * 3) + 0.5D));
        }
        this.log.info("point is " + lowBound + "-" + highBound + " critical point is " + criticalPoint);
        // Integer arithmetic, with the symbol length truncated to thousands first: 8000 Hz and
        // 1000 give 80000 / 8000 = 10.
        ampLimit = sampleRate * 10 / (fskCodeParams.getSymbolLength() / 1000 * 8000);
        // Truncated in two divisions; for example, 8000 Hz with a 2000 Hz frequency 0 gives 2.
        halfWavePoints = sampleRate / fskCodeParams.getFreq0() / 2;
        this.log.info("high frequency point in half wave is " + halfWavePoints);
        this.log.info("critical point is " + criticalPoint);
        bufferLength = 100 + fskCodeParams.getBufferSize() / 2;
        // Rebuilding both arrays discards any history, and sampleCount restarts at 0 to match.
        this.sampleBuf = new SampleBuffer(this);
        this.sampleBuf.samples = new short[bufferLength];
        this.samples = new short[bufferLength + 80];
        sampleCount = 0;
        status = 0;
    }

    /**
     * 读取样本
     */
    public final boolean loadSamples(byte[] bytes, int i) {
        // i is a byte count. An odd count or more than 2*bufferLength bytes returns false and
        // leaves the staged block unchanged.
        boolean ret = false;
        if ((i % 2 == 0) && (i <= bufferLength * 2)) {
            int index = 0;
            while (index < i) {
                short sample = 0;
                int k = index + 1;
                // Each sample is read little-endian: byte index+1 becomes the high byte, so 0x34,
                // 0x12 gives 0x1234, and the short cast keeps the sign of the high byte.
                while (k > index - 1) {
                    sample = (short) (sample << 8 | bytes[k] & 0xFF);
                    k--;
                }
                this.sampleBuf.samples[(index / 2)] = sample;
                index += 2;
            }
            // A count of 0 is accepted and gives an empty block.
            this.sampleBuf.count = (i / 2);
            this.ready = true;
            ret = true;
        }
        return ret;
    }

    /**
     * 解码样本
     */
    public final void decodeSamples() {
        // i is one past the previous block's last sample. For example, a previous count of 200
        // gives i = 280, so samples 200-279 move to 0-79.
        int i = sampleCount + 80;
        System.arraycopy(this.samples, i - 80, this.samples, 0, 80);
        System.arraycopy(this.sampleBuf.samples, 0, this.samples, 80, this.sampleBuf.count);
        // Indices into the previous block are rebased by i-80, so a crossing at 250 becomes 50;
        // older indices are left as they are.
        if (segStart >= i - 80) {
            segStart = 80 - (i - segStart);
        }
        if (this.lastIndex >= i - 80) {
            this.lastIndex = 80 - (i - this.lastIndex);
        }
        int end = this.sampleBuf.count + 80;
        sampleCount = this.sampleBuf.count;
        this.ready = false;
        int k = 80;
        while (k < end) {
            // half-wave symbol ending at this sample, 0 when none ends here
            this.symbol = 0;
            // In state 0 both a 3-sample and a 21-sample mean must reach silenceLevel before a
            // sample counts toward the 100 needed.
            if (state == 0) {
                if ((Math.abs(this.samples[(k - 2)]) + Math.abs(this.samples[(k - 1)]) + Math.abs(this.samples[k])) / 3 >= silenceLevel) {
                    this.energySum = 0L;
                    if (k - 20 >= 0) {
                        this.scanIndex = (k - 20);
                        while (this.scanIndex <= k) {
                            this.energySum = this.energySum + Math.abs(this.samples[this.scanIndex]);
                            this.scanIndex = (this.scanIndex + 1);
                        }
                        this.energySum = this.energySum / 21L;
                        if (this.energySum >= silenceLevel) {
                            if (this.searchCount < 100) {
                                // True only when both samples are nonzero and share a sign,
                                // meaning there is no zero crossing between them.
                                if (Math.abs(this.samples[k] - this.samples[(k - 1)]) < Math.abs(this.samples[(k - 1)]) + Math.abs(this.samples[k])) {
                                    this.riseCount = (this.riseCount + 1);
                                    if (this.riseCount >= 30) {
                                        this.searchCount = 0;
                                    }
                                } else {
                                    this.riseCount = 0;
                                }
                                this.searchCount = (this.searchCount + 1);
                            } else {
                                state = 1;
                                segStart = k;
                            }
                        }
                    }
                }
            } else if (state == 1) {
                // State 1 waits 10 samples, then requires the 10-sample mean to stay loud.
                if (k >= segStart + 10) {
                    this.energySum = 0L;
                    this.scanIndex = (k - 9);
                    while (this.scanIndex <= k) {
                        this.energySum = this.energySum + Math.abs(this.samples[this.scanIndex]);
                        this.scanIndex = (this.scanIndex + 1);
                    }
                    this.energySum = this.energySum / 10L;
                    if (this.energySum < silenceLevel) {
                        state = 0;
                        this.searchCount = 0;
                        this.riseCount = 0;
                    } else {
                        state = 3;
                        segStart = k;
                    }
                }
            } else if (state == 3) {
                // State 3 waits 30 samples. On the 30th it sets the levels from this stretch, and
                // on the next it checks loudness once more before receiving starts.
                if (k >= segStart + 30) {
                    if (k == segStart + 30) {
                        // Both extremes start at 0, so the measured range always includes zero.
                        short maxSample = 0;
                        short minSample = 0;
                        int j = segStart + 2;
                        while (j <= segStart + 30) {
                            if (maxSample <= this.samples[j]) {
                                maxSample = this.samples[j];
                            }
                            if (minSample > this.samples[j]) {
                                minSample = this.samples[j];
                            }
                            j = (j + 1);
                        }
                        // Extremes of 20000 and -20000 give silence 800 and peak 2000; a range of
                        // 10000 gives peak 500, and silence is raised from 200 to 500.
                        silenceLevel = 0.02D * Math.abs(maxSample - minSample);
                        peakLevel = 2.5D * silenceLevel;
                        if (silenceLevel < 500D) {
                            silenceLevel = 500D;
                        }
                    } else {
                        this.energySum = 0L;
                        this.scanIndex = (k - 9);
                        while (this.scanIndex <= k) {
                            this.energySum = this.energySum + Math.abs(this.samples[this.scanIndex]);
                            this.scanIndex = (this.scanIndex + 1);
                        }
                        this.energySum = this.energySum / 10L;
                        if (this.energySum < silenceLevel) {
                            state = 0;
                            this.searchCount = 0;
                            this.riseCount = 0;
                        } else {
                            state = 2;
                            frameMode = 1;
                            this.lastBitsSize = 0;
                            segStart = k;
                            this.lastIndex = k;
                        }
                    }
                }
            } else if (state == 2) {
                // Ending the burst here keeps each half-wave length at 60 or less, so the low 7
                // bits always hold the length even after 128 is added.
                if (k - this.lastIndex > 60) {
                    state = 0;
                    this.riseCount = 0;
                    this.searchCount = 0;
                    frameMode = 2;
                    silenceLevel = 500D;
                    this.symbol = (byte) (k - this.lastIndex);
                } else {
                    this.energySum = 0L;
                    boolean silent = false;
                    if ((Math.abs(this.samples[(k - 2)]) + Math.abs(this.samples[(k - 1)]) + Math.abs(this.samples[k])) / 3 < silenceLevel) {
                        this.scanIndex = (k - 20);
                        while (this.scanIndex <= k) {
                            this.energySum = this.energySum + Math.abs(this.samples[this.scanIndex]);
                            this.scanIndex = (this.scanIndex + 1);
                        }
                        this.energySum = this.energySum / 21L;
                        if (this.energySum < silenceLevel) {
                            state = 0;
                            this.searchCount = 0;
                            this.riseCount = 0;
                            frameMode = 2;
                            silenceLevel = 500D;
                            silent = true;
                        }
                    }
                    if (!silent) {
                        if (this.zeroFlag) {
                            // Quiet samples are zeroed in place, so later look-backs see the
                            // zeroed values.
                            if (Math.abs(this.samples[k]) < silenceLevel) {
                                this.samples[k] = 0;
                            }
                            // |a-b| >= |a+b| holds when a and b differ in sign or one is zero;
                            // with a nonzero difference this marks a crossing, including entering
                            // or leaving a zeroed stretch.
                            if (Math.abs(this.samples[k] - this.samples[(k - 1)]) != 0
                                    && Math.abs(this.samples[k] - this.samples[(k - 1)]) >= Math.abs(this.samples[k] + this.samples[(k - 1)])) {
                                this.curIndex = k;
                                this.halfLength = (this.curIndex - this.lastIndex);
                                this.runStart = this.lastIndex;
                                this.lastIndex = this.curIndex;
                                // A half-wave shorter than halfWavePoints is weak when its mean
                                // magnitude is under 2*peakLevel; a longer one is weak when no
                                // sample reaches peakLevel. Weak spans get 128 added as a flag.
                                if (this.halfLength < halfWavePoints) {
                                    this.energySum = 0L;
                                    this.spareIntD = 0;
                                    while (this.runStart < this.curIndex) {
                                        this.energySum = this.energySum + Math.abs(this.samples[this.runStart]);
                                        this.runStart = (this.runStart + 1);
                                    }
                                    if (this.energySum / this.halfLength < 2.0D * peakLevel) {
                                        this.symbol = (byte) (128 + this.halfLength);
                                    } else {
                                        this.symbol = (byte) this.halfLength;
                                    }
                                } else {
                                    while ((this.runStart < this.curIndex) && (Math.abs(this.samples[this.runStart]) < peakLevel)) {
                                        this.runStart = (this.runStart + 1);
                                    }
                                    if (this.runStart == this.curIndex) {
                                        this.symbol = (byte) (128 + this.halfLength);
                                    } else {
                                        this.symbol = (byte) this.halfLength;
                                    }
                                }
                            }
                        } else if ((Math.abs(this.samples[k] - this.samples[(k - 1)]) >= Math.abs(this.samples[k] + this.samples[(k - 1)])) && (this.samples[(k - 1)] != 0)) {
                            // Without zeroing, a crossing needs a sign change from a nonzero
                            // sample, and no half-wave is flagged weak.
                            this.curIndex = k;
                            this.halfLength = (this.curIndex - this.lastIndex);
                            this.runStart = this.lastIndex;
                            this.lastIndex = this.curIndex;
                            this.symbol = (byte) this.halfLength;
                        }
                    }
                }
            }
            if (frameMode == 1) {
                this.status = 1;
                if (this.symbol != 0) {
                    int n = this.bits.size();
                    // The first two entries are stored with the flag cleared.
                    if (n >= 2) {
                        if ((this.symbol & 0x80) == 128) {
                            if (((Byte) this.bits.get(n - 1) & 0x80) == 128) {
                                // Consecutive weak spans merge and keep the flag, so 0x83 followed
                                // by 0x82 becomes 0x85.
                                this.symbol = (byte) (this.symbol + ((Byte) this.bits.get(n - 1) & 0x7F));
                                this.bits.set(n - 1, this.symbol);
                            } else {
                                try {
                                    this.bits.add(this.symbol);
                                } catch (Exception e) {
                                    this.log.info("Decodebit.add(out)异常");
                                }
                            }
                        } else if (((Byte) this.bits.get(n - 1) & 0x80) == 128) {
                            // A strong half-wave after a weak span splits the span between its two
                            // strong neighbours in proportion to their lengths. With previous 4,
                            // weak 3 and new 2, share = (int)(0.5 + 12/6) = 2, so the entries
                            // become 6 and 3.
                            byte pending = (byte) ((Byte) this.bits.get(n - 1) - 128);
                            byte share = (byte) (int) (0.5D + 1.0D * pending * ((Byte) this.bits.get(n - 2)) / ((Byte) this.bits.get(n - 2) + this.symbol));
                            this.bits.set(n - 2, (byte) ((Byte) this.bits.get(n - 2) + share));
                            this.bits.set(n - 1, (byte) (pending + this.symbol - share));
                        } else {
                            try {
                                this.bits.add(this.symbol);
                            } catch (Exception e1) {
                                this.log.info("Decodebit.add(out)异常");
                            }
                        }
                    } else {
                        this.bits.add((byte) (this.symbol & 0x7F));
                    }
                    // At six entries the first two lengths seed the leader sum, and feeding starts
                    // at index 2 when the seventh entry arrives.
                    if (this.bits.size() == 6) {
                        this.sumBytes = ((Byte) this.bits.get(0) + (Byte) this.bits.get(1));
                        this.lastBitsSize = 5;
                    } else if (this.bits.size() > 6) {
                        // Feeds the entry five back from the end only after the last entry is
                        // resolved, which leaves the four entries feedBit may read ahead.
                        if (((Byte) this.bits.get(this.bits.size() - 1) & 0x80) != 128) {
                            if (this.bits.size() > this.lastBitsSize) {
                                feedBit(this.bits, this.bits.size() - 5);
                                this.lastBitsSize = this.bits.size();
                            }
                        }
                    }
                }
            }
            // Runs on the sample step where the burst ended; frameMode is reset to 0 below, so
            // this block runs once per burst.
            if (frameMode == 2) {
                if (this.bits.size() > 3) {
                    if (this.inCatch) {
                        // Feeds the entries still held back by the five-entry lag, except the
                        // last. If the last is too short to emit a 1 by itself, ampLimit+1 is
                        // appended so that it is fed and a closing 1 follows.
                        feedBit(this.bits, this.bits.size() - 4);
                        feedBit(this.bits, this.bits.size() - 3);
                        feedBit(this.bits, this.bits.size() - 2);
                        if ((Byte) this.bits.get(this.bits.size() - 1) <= ampLimit) {
                            this.bits.add((byte) (ampLimit + 1));
                            feedBit(this.bits, this.bits.size() - 2);
                            feedBit(this.bits, this.bits.size() - 1);
                        }
                        byte[] bitArray = new byte[this.bitStream.size()];
                        for (int idx = 0; idx < bitArray.length; idx++) {
                            bitArray[idx] = (Byte) this.bitStream.get(idx);
                        }
                        this.bitStream.clear();
                        int length = bitArray.length;
                        int ones = 0;
                        this.frameLength = 0;
                        byte current = 0;
                        int pos = 0;
                        // A 0 is a start bit, the next 8 bits are data sent least significant
                        // first, and one more bit is skipped as the stop bit without being
                        // checked.
                        scan:
                        while (pos < length) {
                            if (bitArray[pos] == 0) {
                                // a long run of idle ones before a start bit begins a new frame
                                if (ones >= spareIntO * 4) {
                                    // With spareIntO at 5 the run needed is 20; ones in the data
                                    // and stop bits count toward it.
                                    this.frameLength = 0;
                                    current = 0;
                                }
                                int next = pos + 1;
                                ones = 0;
                                for (int bit = 0; bit < 8; bit++) {
                                    if (next >= length) {
                                        // A byte cut off by the end of the stream is dropped.
                                        break scan;
                                    }
                                    // Each bit enters at the top as the byte shifts right, so
                                    // after 8 bits the first bit received is bit 0; bits
                                    // 1,0,0,0,0,0,0,0 give 0x01.
                                    current = (byte) ((current >> 1) & 0x7F | 0x80 & (bitArray[next] << 7));
                                    if (bitArray[next] == 1) {
                                        ones++;
                                    } else {
                                        ones = 0;
                                    }
                                    next++;
                                }
                                if (next < length) {
                                    if (bitArray[next] == 1) {
                                        ones++;
                                    } else {
                                        ones = 0;
                                    }
                                }
                                pos = next + 1;
                                // Bytes past the 1024 slots of fskBuffer are dropped.
                                if (this.frameLength < this.fskBuffer.length) {
                                    this.fskBuffer[this.frameLength] = current;
                                    this.frameLength++;
                                }
                            } else {
                                ones++;
                                pos++;
                            }
                        }
                    }
                    this.log.info("recv fskbuf=" + ByteUtil.toHexString(this.fskBuffer, this.frameLength));
                    this.accumulator = 0L;
                    this.sumBytes = 0;
                    this.inCatch = false;
                    this.expectedCount = 0;
                    this.bits.clear();
                    frameMode = 0;
                    // A frame shorter than 10 bytes, or one whose first byte is not 109, produces
                    // no result.
                    if ((this.frameLength >= 10) && (this.fskBuffer[0] == 109)) {
                        if (verifyFrame(this.fskBuffer)) {
                            this.frameLength = 0;
                            this.status = 2;
                            this.log.info("recv data=" + this.received);
                        } else {
                            this.log.warn("校验和错误 ");
                            this.frameLength = 0;
                            this.received = null;
                            this.status = 3;
                        }
                        DecodeResult decodeResult = new DecodeResult(this);
                        decodeResult.status = status;
                        if (status == 2) {
                            // On success the hex text is turned back into bytes for the result.
                            byte[] buff = ByteUtil.fromHex(this.received);
                            decodeResult.data = buff;
                        } else {
                            decodeResult.data = null;
                        }
                        try {
                            this.results.add(decodeResult);
                        } catch (Exception e2) {
                            this.log.info("DecodeArrayList.add(decodelist)异常");
                        }
                        this.status = 0;
                    }
                    this.frameLength = 0;
                } else {
                    // A burst of three or fewer half-waves is discarded, and the levels are reset.
                    this.frameLength = 0;
                    this.received = null;
                    this.accumulator = 0L;
                    this.waveSum = 0;
                    this.sumBytes = 0;
                    this.expectedCount = 0;
                    this.bits.clear();
                    frameMode = 0;
                    this.status = 0;
                    silenceLevel = 500D;
                }
            }
            k = k + 1;
        }
    }
}
