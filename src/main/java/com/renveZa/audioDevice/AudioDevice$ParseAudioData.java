/*
 * Parse job that AudioDevice.read runs on its own thread, bounded by mParseWavTimeout; call hands
 * the analysis to the native parser and returns its ReadResult.
 */
package com.renveZa.audioDevice;

import com.renveZa.config.Config;
import com.renveZa.nativeInterface.NativeAudioDataParser;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

class AudioDevice$ParseAudioData implements Callable<ReadResult> {

    public static final int CAPTURE_HEAD_ONE = 1;
    public static final int CAPTURE_HEAD_ZERO = 2;
    public static final int RECV_TEXT_AND_CAPTURE_NAIL = 3;

    final AudioDevice device;
    public ByteBuffer byteBuffer = null;
    public int step = CAPTURE_HEAD_ONE;
    AudioDevice$RecordTask recordTask = null;

    /**
     * 解析任务，可能被取消
     *
     * @param device
     *            所属的音频设备
     * @param recordTask
     *            当前的录音任务
     */
    public AudioDevice$ParseAudioData(AudioDevice device, AudioDevice$RecordTask recordTask) {
        this.device = device;
        this.recordTask = recordTask;
    }

    @Override
    public ReadResult call() {

        if (Config.isNeedWriteParseLogToFile && Config.writeBin != null) {
            StringBuilder writeBin = Config.writeBin;
        }

        // startAnalysis works on the samples RecordTask queued through addAudioData; if this runs
        // past the timeout, read cancels the task with interruption and reports PARSE_TIMEOUT.
        ReadResult result = NativeAudioDataParser.startAnalysis();
        return result;
    }
}
