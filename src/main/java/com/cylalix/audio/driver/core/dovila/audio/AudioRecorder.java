/*
 * Wraps one AudioRecord that the constructor creates and starts through
 * AudioUtils.createAudioRecord. start spins until the record reports recording, releasing it and
 * returning false after 2 seconds or on any exception, so a recorder may hold no AudioRecord; read
 * then returns -2 and getState -3. stop releases the record, and a later start builds a fresh one.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

final class AudioRecorder implements AudioInput {
    private AudioConfig config;
    private AudioRecord recorder = null;

    public AudioRecorder(AudioConfig config) {
        this.config = config;
        this.start();
    }

    @Override
    public synchronized int read(short[] buffer, int size) {
        int r = -2;
        if (this.recorder != null) {
            r = this.recorder.read(buffer, 0, size);
        }
        return r;
    }

    @Override
    public synchronized boolean start() {
        // Already holding a record counts as started and returns true.
        if (this.recorder == null) {
            this.recorder = AudioUtils.createAudioRecord(this.config);
            try {
                // Throws when createAudioRecord returned null or an uninitialized record; the
                // catch below turns that into false.
                this.startRecording();
                long start = SystemClock.elapsedRealtime();
                // 等待录音状态就绪，超过2秒视为录音资源被占用
                while (this.recorder.getRecordingState() != 3) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - start > 2000) {
                        System.out.println("recording resource is occupied.");
                        this.recorder.release();
                        this.recorder = null;
                        return false;
                    }
                }
                System.out.println("录音资源准备完成");
            } catch (Exception e) {
                e.printStackTrace();
                if (this.recorder != null) {
                    this.recorder.release();
                    this.recorder = null;
                }
                return false;
            }
        }
        return true;
    }


    @Override
    public synchronized boolean stop() {
        if (this.recorder != null) {
            this.recorder.stop();
            this.recorder.release();
            this.recorder = null;
        }
        return true;
    }

    @Override
    public int getState() {
        if (this.recorder != null) {
            return this.recorder.getRecordingState();
        }
        return -3;
    }

    @Override
    public synchronized void startRecording() {
        if (this.recorder == null || this.recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            // sneakyThrow itself always throws, so the outer throw never runs; start catches the
            // resulting Exception.
            throw AudioRecorder.<RuntimeException>sneakyThrow(new Exception("startRecording failed!"));
        }
        this.recorder.startRecording();
    }

    // 不声明受检异常而抛出 Exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
