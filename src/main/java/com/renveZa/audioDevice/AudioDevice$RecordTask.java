/*
 * Recording loop that captures microphone samples, finds the first loud sample of the reply and
 * streams everything after it to the native parser. It reads device.audioRecord in chunks of
 * recBufSize shorts while recordingFlag and runFlag stay set, and closeAllThread clears
 * recordingFlag to end it. It signals two monitors shared with AudioDevice:
 * waitUtilRecordFinished, on which write waits before playing, and wavHeadFoundCondition, on which
 * read waits before parsing. On exit it shuts down the AudioRecord and closes the PCM saver.
 */
package com.renveZa.audioDevice;

import android.os.SystemClock;

import com.renveZa.config.Config;
import com.renveZa.config.PhonePrefer$RecordPositon;
import com.renveZa.logs.O;
import com.renveZa.nativeInterface.NativeAudioDataParser;

import java.lang.ref.WeakReference;

class AudioDevice$RecordTask implements Runnable {

    final AudioDevice device;

    /**
     * 构造函数
     */
    public AudioDevice$RecordTask(AudioDevice device) {
        // The constructor runs on the thread that calls recordStart, so setThreadPriority raises
        // that thread's priority, not the new recording thread's.
        super();
        this.device = device;
        // 设置线程的优先级
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    @Override
    public void run() {
        int bufferReadResult;
        // 设置该录音线程为运行状态
        device.setIsRecording(true);

        short[] rawAudioToBuf = new short[device.recBufSize];
        int loop = 0;// 当前循环次数
        int waitedLoop = 0;

        NativeAudioDataParser.clearAudioData();

        device.audioRecord.startRecording();
        O.d1("进入录音线程");

        try {
            while (device.recordingFlag && device.runFlag) {
                // read blocks until up to recBufSize samples arrive and returns how many, or zero
                // or a negative error code, which the next check skips.
                bufferReadResult = device.audioRecord.read(rawAudioToBuf, 0,
                        device.recBufSize);

                long newTime = SystemClock.elapsedRealtime();

                // loop counts every read, including empty or failed ones.
                ++loop;
                if (bufferReadResult <= 0) {// 无效则跳过
                    continue;
                }
                if (!device.recordingFlag) { // 录音工作结束
                    break;
                }
                // This fires only on the fourth read and only if that read returned samples; write
                // holds this monitor while starting the thread and waits on it, so notifyAll
                // releases it.
                if (loop == 4
                        && device.doWaitUtilRecordBegan
                        && device.recPostion == PhonePrefer$RecordPositon.UP) { // 第4次读到数据时认为录音已稳定，通知等待中的播放
                    O.d2("录音正式开始了!");
                    synchronized (device.waitUtilRecordFinished) {
                        try {
                            device.waitUtilRecordFinished.notifyAll();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (bufferReadResult >= 0) {// 有效数据
                    if (Config.isNeedWritePCMFile && bufferReadResult > 0) {
                        short[] voice = new short[bufferReadResult];
                        System.arraycopy(rawAudioToBuf, 0, voice, 0, bufferReadResult);
                        device.pcmFileSaver.save(voice);
                    }

                    // ------------------寻找数据头，直到数据头捕获到才会进行下一步运行
                    int findWavHeadResult = 0;
                    if (!device.wavHeadFound && device.runFlag) {// 若尚并未捕获到数据头
                        // findWavHead scans this chunk every 20 samples; a result of 140 means the
                        // reply starts at sample 140 of this chunk, while -1 discards the whole
                        // chunk.
                        findWavHeadResult = device.findWavHead(rawAudioToBuf,
                                bufferReadResult);
                        if (findWavHeadResult >= 0) {// 找到头了
                            device.wavHeadFound = true;
                            O.d1("有效波形头已经捕获到！");
                        } else {// 没找到，继续读取下一段录音数据
                            continue;
                        }
                    }

                    // ------------------捕获到数据头后只通知一次
                    if (waitedLoop == 0) {

                        // ------------信号处理：释放数据头捕获信号量
                        if (device.wavHeadFound) {
                            // waitedLoop limits this notify to one per run, on the first chunk
                            // after the head is found.
                            ++waitedLoop;
                            if (waitedLoop == 1) {
                                synchronized (device.wavHeadFoundCondition) {
                                    try {
                                        device.wavHeadFoundCondition.notify();// 开始解析数据
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // ------------------提取数据头之后的数据
                    short[] rawDataAfterWavHead = null;
                    if (device.wavHeadFound) {
                        // Example: a head at 140 in a 1024-sample read copies 884 samples; on
                        // later reads findWavHeadResult stays 0 and the whole read is copied.
                        int rawDataAfterWavHeadSize = bufferReadResult
                                - findWavHeadResult;
                        rawDataAfterWavHead = new short[rawDataAfterWavHeadSize];
                        WeakReference<short[]> rawDataAfterWavHeadWeakReference = new WeakReference<short[]>(
                                rawDataAfterWavHead);
                        System.arraycopy(rawAudioToBuf, findWavHeadResult,
                                rawDataAfterWavHead, 0,
                                rawDataAfterWavHeadSize);
                    }

                    // ------------------传递数据给解析器
                    NativeAudioDataParser.addAudioData(
                            rawDataAfterWavHead,
                            rawDataAfterWavHead.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wakes read so it stops waiting for the head once this loop has failed.
            synchronized (device.wavHeadFoundCondition) {
                try {
                    device.wavHeadFoundCondition.notify();// 唤醒等待数据头的线程
                } catch (Exception e1) {
                    e.printStackTrace();
                }
            }
            O.d2("found exception when closing record thread");
        }

        if (!device.wavHeadFound) {// 未捕获到数据头
            synchronized (device.wavHeadFoundCondition) {// 退出时保证主线程
                // 不再等待在wavHeadFoundCondition上
                try {
                    device.wavHeadFoundCondition.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // shutDownAudioRecord acts on whatever device.audioRecord holds now, which is why
        // innerOpen and send join this thread before a new recorder is built.
        if (device.audioRecord != null) {
            device.shutDownAudioRecord();
        }
        O.d2("!录音线程结束了  各条件位: isRecording:"
                + device.recordingFlag + " wavTailFound:"
                + device.wavTailFound);

        device.pcmFileSaver.close();
    }

}
