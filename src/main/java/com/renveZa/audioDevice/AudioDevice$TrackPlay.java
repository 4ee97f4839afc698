/*
 * Playback job that write runs on its own thread and waits for: it turns packet bytes into samples
 * with the native parser, plays them, and for the MIDDLE record position starts recording after
 * playback.
 */
package com.renveZa.audioDevice;

import android.os.SystemClock;

import com.renveZa.config.PhonePrefer$RecordPositon;
import com.renveZa.logs.O;
import com.renveZa.nativeInterface.NativeAudioDataParser;

import java.util.concurrent.Callable;

class AudioDevice$TrackPlay implements Callable<Integer> {

    final AudioDevice device;
    private byte[] buffer = null;

    /**
     * 构造函数
     *
     * @param device 所属的音频设备
     * @param buffer 要播放的数据
     */
    public AudioDevice$TrackPlay(AudioDevice device, byte[] buffer) {
        // Like RecordTask, this sets the priority of the constructing thread, the caller of write.
        this.device = device;
        this.buffer = buffer;
        // 设置线程的优先级
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    @Override
    public Integer call() {
        short[] data = NativeAudioDataParser.generateAudioData(buffer,
                buffer.length);
        int dataLen = data.length;
        // Example: 5000 samples against a playBufSize of 16384 are passed to Utils.copyOf with
        // length 16384.
        if (dataLen < device.playBufSize) {// 防止数据太少
            O.d2("实际解析的数据长度：" + dataLen
                    + " 而音频最小缓冲区为:" + device.playBufSize);
            data = Utils.copyOf(data, device.playBufSize);
        }
        device.audioTrack.play();
        // In MODE_STREAM this write blocks until every sample has been handed to the track.
        int outputNum = device.audioTrack.write(data, 0, data.length);// 音频输出写入

        Utils.oldTime = SystemClock.elapsedRealtime();
        O.d2("将音频输出数据通过audioTrack写出结束！返回值:"
                + outputNum);
        device.csvFileSaver.close();
        O.d2("播放总数据量:" + data.length);
        O.d2("播放到："
                + device.audioTrack.getPlaybackHeadPosition());
        // 录音位置为中间时，播放结束后开始录音
        if (device.recPostion == PhonePrefer$RecordPositon.MIDDLE) {
            device.recordStart();
        }

        return AudioDevice.OK;// 正常执行
    }

}
