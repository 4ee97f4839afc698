/*
 * Turns bytes into a two-level square-wave frame, one bit per samplesPerBit samples. Every bit
 * changes level at its midpoint. A 0 also changes level at its start, while a 1 keeps the previous
 * level, so encodeBit reads the sample just before pos to choose the half order. encodeFrame
 * writes a preamble of 0 bits, groups of up to four bytes each after a lead-in, a trailer, then
 * padding 0 bits and silence; buildSyncFrame puts one 1 bit between the same preamble, lead-in and
 * trailer. Each writer returns the next free position, and callers size the arrays to the exact
 * sample count.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.TimingStats;

/**
 * 编码工具
 */
public final class ToneEncoder {
    public static int bitScaleA;
    public static int bitScaleB;
    /**
     * Number of 0 bits opening every frame; both builders size their arrays from it.
     */
    public static int preambleBits;
    /**
     * Counted in bit slots, not samples: encodeFrame reserves tailSamples*samplesPerBit samples
     * and splits them 70/30 between 0 bits and silence.
     */
    public static int tailSamples;
    public static int reservedE;
    public static int reservedF;

    /**
     * Sample values of the two levels, each close to half of 16-bit full scale.
     */
    private static short highLevel;
    private static short lowLevel;

    private static int writeLowRun(short[] buffer, int pos, int count) {
        int i = 0;

        for (int j = pos + i; i < count; ++j) {
            buffer[j] = lowLevel;
            ++i;
        }
        return pos + count;
    }

    private static int writeHighRun(short[] buffer, int pos, int count) {
        int i = 0;

        for (int j = pos + i; i < count; ++j) {
            buffer[j] = highLevel;
            ++i;
        }

        return pos + count;
    }

    /**
     * Three full runs, alternating and starting opposite the last sample, so 3*samplesPerBit
     * samples; pos must be above 0.
     */
    private static int writeTrailer(short[] buffer, int pos, int samplesPerBit) {
        int start = pos - 1;
        if (buffer[start] == highLevel) {
            pos = writeLowRun(buffer, pos, samplesPerBit);
            pos = writeHighRun(buffer, pos, samplesPerBit);
            pos = writeLowRun(buffer, pos, samplesPerBit);
        } else {
            pos = writeHighRun(buffer, pos, samplesPerBit);
            pos = writeLowRun(buffer, pos, samplesPerBit);
            pos = writeHighRun(buffer, pos, samplesPerBit);
        }
        return pos;
    }

    /**
     * A full run opposite the last sample, then a 0 bit: two bit slots, matching the
     * 2*samplesPerBit counted per group in encodeFrame.
     */
    private static int writeLeadIn(short[] buffer, int pos, int samplesPerBit) {
        int start = pos - 1;
        if (buffer[start] == highLevel) {
            pos = writeLowRun(buffer, pos, samplesPerBit);
            pos = encodeBit(0, buffer, pos, samplesPerBit);
        } else {
            pos = writeHighRun(buffer, pos, samplesPerBit);
            pos = encodeBit(0, buffer, pos, samplesPerBit);
        }

        return pos;
    }
    /**
     * Starts at 0, so the first bit takes the pos == 0 branch of encodeBit.
     */
    private static int encodePreamble(short[] buffer, int samplesPerBit) {
        int pos = 0;
        for (int i = 0; i < preambleBits; ++i) {
            pos = encodeBit(0, buffer, pos, samplesPerBit);
        }
        return pos;
    }

    private static int encodeBit(int bit, short[] buffer, int pos, int samplesPerBit) {
        // With no earlier sample to compare, the first bit always starts low.
        if (pos == 0) {
            pos = writeFallingSymbol(buffer, pos, samplesPerBit);
        } else if (bit == 0) {
            int i = pos - 1;
            // High
            if (buffer[i] == highLevel) {
                pos = writeFallingSymbol(buffer, pos, samplesPerBit);
            } else {
                pos = writeRisingSymbol(buffer, pos, samplesPerBit);
            }
        } else {
            int i = pos - 1;

            if (buffer[i] == highLevel) {
                pos = writeRisingSymbol(buffer, pos, samplesPerBit);
            } else {
                pos = writeFallingSymbol(buffer, pos, samplesPerBit);
            }
        }

        return pos;
    }

    /**
     * Variant 3 uses 6 samples per bit at any rate; variant 0 uses 24, 12 or 6 for 44100, 22050 or
     * 11025 Hz, 1837.5 bits per second in each case. Any other pair gives -1.
     */
    private static int getSamplesPerBit(int variant, int sampleRate) {
        byte result = -1;
        if (variant != 3) {
            if (variant == 0) {
                if (sampleRate == 44100) {
                    result = 24;
                } else if (sampleRate == 22050) {
                    result = 12;
                } else if (sampleRate == 11025) {
                    result = 6;
                }
            }
        } else {
            result = 6;
        }

        return result;
    }

    /**
     * lowLevel for the first half, highLevel for the rest; with an odd count such as 5 that is 2
     * low and 3 high.
     */
    private static int writeFallingSymbol(short[] buffer, int alloc, int count) {
        for (int i = 0; i < count; ++i) {
            if (i < count / 2) {
                buffer[alloc + i] = lowLevel;
            } else {
                buffer[alloc + i] = highLevel;
            }
        }

        return alloc + count;
    }

    /**
     * Reverse order: highLevel first, then lowLevel.
     */
    private static int writeRisingSymbol(short[] buffer, int pos, int count) {
        for (int i = 0; i < count; ++i) {
            if (i < count / 2) {
                buffer[pos + i] = highLevel;
            } else {
                buffer[pos + i] = lowLevel;
            }
        }

        return pos + count;
    }

    /**
     * Holds preambleBits + 6 bit slots: preamble, two for the lead-in, one 1 bit, three for the
     * trailer. With 64 preamble bits at 24 samples per bit that is 70*24 = 1680 samples.
     */
    public static short[] buildSyncFrame(int variant, int sampleRate) {
        int samplesPerBit = getSamplesPerBit(variant, sampleRate);
        if (samplesPerBit == -1) {
            return null;
        } else {
            int preambleCount = preambleBits * samplesPerBit;
            int tailCount = samplesPerBit * 6;
            short[] frame = new short[preambleCount + tailCount];
            int pos = encodePreamble(frame, samplesPerBit);
            pos = writeLeadIn(frame, pos, samplesPerBit);
            pos = encodeBit(1, frame, pos, samplesPerBit);
            writeTrailer(frame, pos, samplesPerBit);
            return frame;
        }
    }

    public static short[] encodeFrame(byte[] data, int sampleRate, int variant) {
        TimingStats.markEncodeStart();
        int samplesPerBit = getSamplesPerBit(variant, sampleRate);
        if (samplesPerBit == -1) {
            return null;
        } else {
            int dataLength = data.length;
            int preambleCount = preambleBits * samplesPerBit;
            int tailCount = tailSamples * samplesPerBit;
            int encodeTailByte = samplesPerBit * 2;
            int byteIndex = 0;
            int bodyCount = 0;
            int dataBits;
            int bitCount;
            // This pass only sizes the body: each group of up to four bytes costs a two-slot
            // lead-in plus eight slots per byte. Six bytes at 24 samples per bit give
            // (48+4*192)+(48+2*192) = 1248; an empty array still counts one lead-in.
            do {
                dataBits = encodeTailByte + bodyCount;

                for (bitCount = 0; bitCount < 4 && byteIndex < dataLength; ++bitCount) {
                    dataBits += samplesPerBit * 8;
                    ++byteIndex;
                }
                bodyCount = dataBits;
            } while (byteIndex < dataLength);

            // Adds the preamble, the three-slot trailer and tailSamples padding slots; for six
            // bytes at 24 samples per bit, 1248+1536+72+7200 = 10056.
            int total = bodyCount + preambleCount + samplesPerBit * 3 + tailCount;
            short[] frame = new short[total];
            int pos = encodePreamble(frame, samplesPerBit);
            int index = 0;

            do {
                pos = writeLeadIn(frame, pos, samplesPerBit);

                // Bits go out least significant first; the right shift keeps sign bits, but only
                // the low eight are ever encoded.
                for (int group = 0; group < 4 && index < data.length; ++index) {
                    byte value = data[index];
                    dataBits = 0;
                    while (dataBits < 8) {
                        if ((value & 1) == 1) {
                            pos = encodeBit(1, frame, pos, samplesPerBit);
                        } else {
                            pos = encodeBit(0, frame, pos, samplesPerBit);
                        }
                        value = (byte) (value >> 1);
                        ++dataBits;
                    }
                    ++group;
                }
            } while (index < data.length);

            pos = writeTrailer(frame, pos, samplesPerBit);

            // 尾部：先补 0 比特，再补静音
            for (int i = 0; i < tailSamples * 7 / 10; ++i) {
                pos = encodeBit(0, frame, pos, samplesPerBit);
            }

            for (int i = 0; i < tailSamples * 3 / 10; ++i) {
                for (int j = 0; j < samplesPerBit; ++j) {
                    frame[pos + j] = 0;
                }
                pos += samplesPerBit;
            }

            TimingStats.markEncodeEnd();
            return frame;
        }
    }

    static {
        bitScaleA = 100;
        bitScaleB = 100;
        preambleBits = 64;
        tailSamples = 300;
        reservedE = 0;
        reservedF = 0;
        highLevel = 16383;
        lowLevel = -16384;
    }
}
