package com.renveZa.nativeInterface;

import android.util.Log;

import com.renveZa.audioDevice.ReadResult;

/**
 * JNI wrapper of the audio data parser library: it packs data into 72-byte packages
 * (see PosPackageHelper), turns bytes into the reader's waveform, and decodes the recorded
 * waveform back into packages. All state lives in the native library, so every method is static.
 * The static block fails class initialisation if the library cannot be loaded.
 */
public final class NativeAudioDataParser {

    static {
        try {
            System.loadLibrary("audioDataParser");
        } catch (Throwable ex) {
            Log.e("JNI", ex.toString());
            throw new RuntimeException(ex);
        }
    }

    private NativeAudioDataParser() {
    }

    /**
     * Splits len bytes of coreData into 72-byte packages with the given command code; no data
     * gives one empty package. Returns the packages back to back.
     */
    public static native byte[] wrap(byte[] coreData, int len, int commandCode);

    /**
     * Modulates len bytes into 16-bit samples at 44.1 kHz, framed as the adapter parameters say.
     */
    public static native short[] generateAudioData(byte[] data, int len);

    /**
     * Feeds recorded samples, starting at the captured wave head, to the decoder.
     */
    public static native void addAudioData(short[] data, int len);

    /**
     * Blocks until a whole frame has been decoded from the fed samples, or until stopAnalysis or
     * an interrupt; returns the frame with flag 0, or flag -15 (interrupted) and no data.
     */
    public static native ReadResult startAnalysis();

    /**
     * Makes a running startAnalysis return.
     */
    public static native void stopAnalysis();

    /**
     * Drops fed samples and decoded frames not yet taken.
     */
    public static native void clearAudioData();

    public static native void setAdapterParams(String phoneName,
            boolean isNeedConverseAnalasisWave, boolean isNeedConverseOutputWave,
            int headOneNumber, int tailOneNumber, int analysisAlgorithmId,
            int minSampleNumOfWavOne, int minSampleNumOfWavZero,
            int minThresholdValueOfTopWave, int maxThresholdValueOfBottomWave,
            int minVoiceVolume, int valueIfOnlyHalfWave, int outputNumberOfZero,
            boolean isNotNeedCalcInflectionPoint,
            int maxSampleNumOfWavOne, int maxSampleNumOfWavZero);

    public static native void setLogcat(boolean isNeedInfoLog, boolean isNeedDataLog);

    public static native void setLogSavePath(String path);
}
