/*
 * Runs one request/response exchange over an audio link. transmitCommand frames and CRC-tags the
 * bytes, turns them into samples with ToneEncoder and hands them to the sender thread. It then
 * blocks in waitForResult, which polls taskState and decodeState every 10 ms. onDataReceived and
 * receiveData check each reply and store it in receiveBuffer, while retryOrFail and the timeout
 * branch resend the command or a sync frame until retryCount runs out. Captured audio enters
 * through enqueueSamples, going into sampleQueue for the decode thread and into sampleHistory for
 * a last amplitude-sweep decode. startDecoder must run before any transfer; changeSampleRate and
 * changeBaudrate later replace the decode thread.
 */
package com.cylalix.audio.driver.core.decode;

import android.os.SystemClock;
import android.util.Log;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.bridge.ReflectionBridge;
import com.cylalix.audio.driver.core.util.Config2;
import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.audio.driver.core.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Observable;

/**
 * 负责维护解码线程的管理，处于此类中，解码线程是工作的主体
 */
public final class DecodeManager extends Observable {
    public int decodeCount = 0;
    /**
     * Resends left for the current command: transmitCommand sets it to 5, each timeout resend or
     * rejected reply takes one, and the audio device is restarted when it reads 3.
     */
    public int retryCount = 0;
    /**
     * Receive outcome: 0 waiting, 1 valid reply stored, 2 resend a sync frame, -1 read timeout, -3
     * set on an empty reply.
     */
    public int decodeState = 0;
    public int spareCounter = 0;
    /**
     * Static, so it is shared by all instances; bumped by every return of waitForResult and, in
     * autoGain mode, wrapped into packets that replies must match. As a byte it wraps from 127 to
     * -128.
     */
    private static byte sequenceId = 0;
    /**
     * Holds the last CRC-valid reply; a reply longer than 2048 bytes makes System.arraycopy throw.
     */
    private byte[] receiveBuffer = new byte[2048];
    /**
     * Reply length without its last two bytes, and after waitForResult also without the leading
     * offset.
     */
    private int payloadLength;
    private FindThread decodeThread = null;
    private SendThread sender = new SendThread(this);
    private ReceiveThread watchdog = new ReceiveThread(this);
    private ToneEncoder encoder = new ToneEncoder();
    private int variant = 0;
    public Object monitor = new Object();
    /**
     * Raw sample buffers consumed by the decode thread that DecodeFactory builds around this same
     * list.
     */
    public LinkedList sampleQueue = new LinkedList();
    /**
     * Copies of every buffer captured since the last transmitCommand, guarded by queueLock and
     * replayed by the timeout sweep.
     */
    private LinkedList sampleHistory = new LinkedList();
    public int callCount = 0;
    public boolean ready = true;
    /**
     * Outcome polled by waitForResult: 0 pending, 1 success, -1 or -3 failure, 3 failure waiting
     * for the watchdog to idle, 4 resend in flight.
     */
    public int taskState = 0;
    /**
     * Cleared by changeBaudrate while the old decode thread is being drained and set again before
     * a new one is created.
     */
    public boolean restartPending = true;
    public Object queueLock = new Object();
    /**
     * Samples of the current command, kept so a timeout can resend them without encoding again.
     */
    private short[] encodedCommand = null;
    private byte[] commandBytes = null;
    private int sampleRate;

    public DecodeManager(int sampleRate) {
        Logger.error("DecodeManager", "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    private void setDecodeState(int state) {
        Logger.debug("DecodeManager", "set  decodeState:" + state);
        this.decodeState = state;
    }

    /**
     * True only when the watchdog reports its own state -1 and its thread is parked in WAITING;
     * several transitions in waitForResult hold off until this is true.
     */
    private boolean isWatchdogWaiting() {
        return this.watchdog.getThreadState() == -1 && this.watchdog.getState() == Thread.State.WAITING;
    }

    /**
     * Blocks the caller until taskState resolves, running retries itself. Returns the reply length
     * copied into out, or -3 on failure. A 10-byte reply with offset 2 gives payloadLength 10-2-2
     * = 6, copied from receiveBuffer[2..7].
     */
    private int waitForResult(byte[] out, int offset) {
        while (true) {
            if (this.taskState != 0) {
                if (this.taskState == -3) {
                    ++sequenceId;
                    return -3;
                }

                if (this.taskState == 1) {
                    // offset is 2 when autoGain wrapped the packet and 0 otherwise.
                    this.payloadLength -= offset;
                    System.arraycopy(this.receiveBuffer, offset, out, 0, this.payloadLength);
                    ++sequenceId;
                    return this.payloadLength;
                }

                if (this.taskState == -1) {
                    // Drops queued decode data so the next exchange starts without leftovers.
                    this.decodeThread.dataQueue.clear();
                    if (this.watchdog.getState() == Thread.State.WAITING) {
                        this.decodeThread.setState(-1);
                        Logger.error("DecodeManager", "Transcommand TimeOut!\r\n*************************************");
                    }

                    ++sequenceId;
                    return -3;
                }

                // Failure is held back until the watchdog idles; taskState -1 then makes the next
                // pass return -3.
                if (this.taskState == 3) {
                    if (this.isWatchdogWaiting()) {
                        this.taskState = -1;
                    }
                } else if (this.taskState == 4 && this.isWatchdogWaiting()) {
                    this.taskState = 0;
                }
            } else {
                // The timeout is measured from AudioUtils.lastTimestamp, which every send resets,
                // not from the start of this call.
                if (SystemClock.elapsedRealtime() - AudioUtils.lastTimestamp > (long) Config2.readTimeoutMs) {
                    this.setDecodeState(-1);
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (this.decodeState == -1) {
                // In autoGain mode a timeout first resends the stored command; resetAudioDevice
                // runs before the decrement, so it acts on the resend made while the count reads
                // 3.
                if (Config2.autoGain && this.retryCount > 0) {
                    this.resetAudioDevice();
                    Logger.error("DecodeManager", "通信超时   剩余重发次数:" + this.retryCount);
                    --this.retryCount;
                    short[] cmd = this.encodedCommand;
                    AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
                    Log.d("DecodeManager", "addCmdTask SET setDecodeState 0");
                    this.setDecodeState(0);
                    this.sender.submitSamples(cmd);
                    this.taskState = 4;
                    continue;
                }

                Logger.debug("DecodeManager", "in TIMEOUT PATH:" + this.callCount);
                // Last-chance decode: all history samples are joined, smoothed and given to fresh
                // sync decoders with a rising threshold in Config2.connectTimeoutMs. With
                // frameIndex 3000 and chunkSizeMs 500 that is 6 tries at 0, 500 … 2500, ending
                // early on success or once pauseDelayMs has passed.
                if (Config2.keepAlive) {
                    synchronized (queueLock) {
                        Log.d("DecodeManager", "振幅数据整理开始:" + SystemClock.elapsedRealtime());
                        long startTime = SystemClock.elapsedRealtime();
                        ArrayList<Short> temp = new ArrayList<>();

                        for (int i = 0; i < this.sampleHistory.size(); i++) {
                            short[] buf = (short[]) this.sampleHistory.get(i);
                            for (short aBuf : buf) {
                                temp.add(aBuf);
                            }
                        }
                        short[] data = new short[temp.size()];
                        for (int i = 0; i < data.length; i++) {
                            data[i] = temp.get(i);
                        }

                        DataUtils.smooth(data, data.length);
                        Log.d("DecodeManager", "振幅数据整理耗时:" + (SystemClock.elapsedRealtime() - startTime));
                        int step = Config2.chunkSizeMs;
                        int loopCount = Config2.frameIndex / step;
                        Log.d("DecodeManager", "波形最大振幅:" + Config2.frameIndex + " 振幅解码尝试次数:" + loopCount);
                        for (int k = 0; k < loopCount; ++k) {
                            // Keeps the read-timeout clock fresh while the sweep runs.
                            AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
                            if (SystemClock.elapsedRealtime() - startTime > (long) Config2.pauseDelayMs) {
                                Log.d("DecodeManager", "振幅解码时间结束");
                                break;
                            }

                            BaseDecoder decoder = null;
                            if (this.variant == 3) {
                                decoder = new SyncDecoder14700(this);
                                Logger.debug("DecodeManager", ">>>>>>>>>>>>>>>>>创建14700振幅解码<<<<<<<<<<<<<<<<<");
                            } else if (this.variant == 0) {
                                decoder = new SyncDecoder3675(this);
                                Logger.debug("DecodeManager", ">>>>>>>>>>>>>>>>>创建3675振幅解码<<<<<<<<<<<<<<<<<");
                            }
                            Logger.debug("DecodeManager", ">>>>>>>>>>>>>>>>>尝试振幅 " + k * step + "<<<<<<<<<<<<<<<<<");
                            // Each try gets its own copy, so changes one decoder makes to its
                            // samples never reach the next try.
                            decoder.samples = data.clone();
                            Logger.debug("DecodeManager", ">>>>>>>>>>>>>>>>>尝试振幅 拷贝结束<<<<<<<<<<<<<<<<<");
                            Config2.connectTimeoutMs = k * step;
                            if (((int)decoder.call()) == BaseDecoder.STATE_DONE) {
                                Log.e("DecodeManager", "callable decode success and minAMP="
                                        + Config2.connectTimeoutMs);
                                Log.d("DecodeManager", "after callable ending:"+this.decodeState);
                                break;
                            }
                        }
                    }
                }

                Log.d("DecodeManager", "after callable end:"+this.decodeState);
                // A successful sweep decode leaves decodeState at 1; otherwise the exchange is
                // failed through taskState 3.
                if (this.decodeState != 1) {
                    this.taskState = 3;
                    Log.d("DecodeManager", "TIMEOUT  SET setDecodeState 0");
                    this.setDecodeState(0);
                    Logger.error("DecodeManager", "通讯超时");
                }
                continue;
            }

            // decodeState 2 comes from retryOrFail; a sync frame, not the full command, is sent
            // once the watchdog idles.
            if (this.decodeState == 2 && this.isWatchdogWaiting()) {
                this.setDecodeState(0);
                if (this.encoder != null) {
                    short[] syncFrame = ToneEncoder.buildSyncFrame(this.variant, sampleRate);
                    AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
                    this.sender.submitSamples(syncFrame);
                }
            }
        }

    }

    /**
     * Called on a bad CRC or a wrong sequence id. While retries remain it sets decodeState 2 so
     * waitForResult sends a sync frame; otherwise it marks the exchange failed.
     */
    private void retryOrFail() {
        this.resetAudioDevice();
        if (this.retryCount > 0) {
            Logger.error("DecodeManager", " 剩余重发次数:" + this.retryCount);
            --this.retryCount;
            this.setDecodeState(2);
        } else {
            this.taskState = 3;
            this.setDecodeState(0);
            Logger.error("DecodeManager", "通讯失败");
        }
    }

    /**
     * Restarts audio under AudioUtils.recordLock only when retryCount reads exactly 3, the third
     * retry of an exchange that starts at 5.
     */
    private void resetAudioDevice() {
        if (this.retryCount == 3) {
            synchronized (AudioUtils.recordLock) {
                Logger.error("DecodeManager", "重启音频.....");

                try {
                    AudioUtils.stopAudio();
                    Logger.error("DecodeManager", "卸载完毕.....");
                    Thread.sleep(10L);
                    Logger.error("DecodeManager", "准备启动.....");
                    AudioUtils.startAudio();
                    Logger.error("DecodeManager", "启动完毕.....");
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public final synchronized int getTaskState() {
        return this.taskState;
    }

    /**
     * Must run before transmitCommand: it prepares audio, starts the sender and watchdog threads
     * and a decode thread for this variant and sampleRate. Returns AudioUtils.prepare's result, or
     * -4 if interrupted while waiting.
     */
    public final int startDecoder(int variant, int sampleRate) {
        int result = AudioUtils.prepare(sampleRate);
        this.variant = variant;
        this.sender.start();
        this.sender.reloadTrack();
        this.watchdog.start();
        this.decodeThread = DecodeFactory.createDecoder(sampleRate, variant, this.sampleQueue, this);
        if (this.decodeThread != null) {
            this.decodeThread.start();
        } else {
            Logger.debug("DecodeManager", "不支持当前波特率和采样率组合!");
        }
        // Gives the threads up to three 10 ms pauses to settle; wait releases this monitor, so
        // synchronized methods such as onDataReceived can still run meanwhile.
        synchronized (this) {
            try {
                if (this.sender.getState() != Thread.State.TIMED_WAITING) {
                    this.wait(10L);
                }

                if (this.watchdog.getState() != Thread.State.BLOCKED) {
                    this.wait(10L);
                }

                if (this.watchdog.getState() != Thread.State.BLOCKED) {
                    this.wait(10L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = -4;
            }

            return result;
        }
    }

    /**
     * Reply callback that always returns 0 and reports only through decodeState. The CRC and, in
     * autoGain mode, the sequence id must both match, or a retry is scheduled.
     */
    public final synchronized int onDataReceived(byte[] data, int length) {
        if (data != null && length > 0) {
            Logger.debug("DecodeManager", "接收到数据: length = " + length + ",data = " + DataUtils.toHexString(data, length));
            if (DataUtils.verifyCrc(data, length)) {
                if (Config2.autoGain) {
                    if (!DataUtils.hasMarker(sequenceId, data)) {
                        Logger.debug("DecodeManager", "sendId check false");
                        this.retryOrFail();
                        return 0;
                    }
                }
                this.setDecodeState(1);
                System.arraycopy(data, 0, this.receiveBuffer, 0, length);
                // The last two bytes are left out of the payload.
                this.payloadLength = length - 2;
            } else {
                Logger.debug("DecodeManager", "crc check false");
                this.retryOrFail();
            }
        } else {
            Logger.debug("DecodeManager", "outBuf is null");
            this.setDecodeState(-3);
        }

        return 0;
    }

    /**
     * Sends one command and blocks until a reply, a timeout or final failure. It resets the shared
     * per-exchange state first, so two calls must not overlap. variant here only picks the
     * encoding; the decode thread keeps the variant set by startDecoder or changeBaudrate.
     */
    public final int transmitCommand(byte[] data, int length, byte[] out, int variant) {
        this.callCount = 0;
        this.ready = true;
        this.sampleHistory.clear();
        Config2.frameIndex = 0;
        // Reply bytes skipped before copying to out.
        int startOffset = 2;

        this.decodeCount = 0;
        this.taskState = 0;
        Log.d("DecodeManager", "transCommand SET setDecodeState 0");
        this.setDecodeState(0);
        this.retryCount = 5;

        byte[] encodeData = null;

        if (Config2.autoGain) {
            encodeData = DataUtils.wrapPacket(data, length, sequenceId);
        } else {
            encodeData = new byte[length];
            System.arraycopy(data, 0, encodeData, 0, length);
            startOffset = 0;
        }

        byte[] op = DataUtils.appendCrc(encodeData, encodeData.length);
        Logger.debug("DecodeManager", "sendCommand:" + DataUtils.toHexString(op, op.length));
        this.commandBytes = op;

        // encodeFrame returns null for an unsupported variant and sampleRate pair.
        short[] samples = ToneEncoder.encodeFrame(op, this.sampleRate, variant);
        this.encodedCommand = samples;
        Logger.debug("DecodeManager", " transcommand : resetTime");
        AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
        ReflectionBridge.createSession(length, variant);
        this.sender.submitSamples(samples);
        return this.waitForResult(out, startOffset);
    }

    /**
     * History gets a copy, so the caller reusing samples later does not alter what the sweep
     * replays. notify requires the caller to hold sampleQueue's monitor.
     */
    public final void enqueueSamples(short[] samples) {
        synchronized (queueLock) {
            this.sampleHistory.add(samples.clone());
        }
        this.sampleQueue.add(samples);
        this.sampleQueue.notify();
    }

    public final synchronized int receiveData(byte[] data, int length) {
        if (data != null && length > 0) {
            Logger.debug("DecodeManager", "接收到数据: length = " + length + ",data = " + DataUtils.toHexString(data, length));
            if (DataUtils.verifyCrc(data, length)) {
                this.setDecodeState(1);
                System.arraycopy(data, 0, this.receiveBuffer, 0, length);
                this.payloadLength = length - 2;
                return this.payloadLength;
            } else {
                Logger.debug("DecodeManager", "crc check false");
                Arrays.fill(this.receiveBuffer, (byte) 0);
                this.payloadLength = 0;
                return -1;
            }
        } else {
            Logger.debug("DecodeManager", "outBuf is null");
            this.setDecodeState(-3);
            return -3;
        }
    }

    /**
     * Clears restartPending and feeds 300 silent samples every 100 ms until the old decode thread
     * is gone (null or TERMINATED), then creates a new one. Returns false after 3 s or for an
     * unsupported pair; variant changes only on success.
     */
    public final boolean changeBaudrate(int variant, int sampleRate) {
        boolean changed = false;
        this.restartPending = false;
        long startTime = SystemClock.elapsedRealtime();
        short[] padding = new short[300];

        while (true) {
            synchronized (sampleQueue) {
                this.sampleQueue.add(padding);
                this.sampleQueue.notify();
            }

            if (this.decodeThread == null || this.decodeThread.getState() == Thread.State.TERMINATED) {
                // Set back to true even when no new thread could be created.
                this.restartPending = true;

                FindThread newThread = DecodeFactory.createDecoder(sampleRate, variant, this.sampleQueue, this);
                if (newThread != null) {
                    this.variant = variant;
                    this.decodeThread = newThread;
                    this.decodeThread.start();
                    changed = true;
                } else {
                    Logger.debug("DecodeManager", "不支持当前波特率和采样率组合!");
                }

                return changed;
            }

            if (SystemClock.elapsedRealtime() - startTime > 3000L) {
                Logger.debug("DecodeManager", "waiting to long to changeBaudrate!");
                return false;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a prepare result of 1 counts as success; playback and recording are then restarted
     * before the decode thread is swapped. The return value is prepare's, so it stays 1 even if
     * changeBaudrate fails.
     */
    public final int changeSampleRate(int variant, int sampleRate) {
        int result = AudioUtils.prepare(sampleRate);
        if (result == 1) {
            if (this.sender != null) {
                this.sender.reloadTrack();
            }

            if (this.watchdog != null && this.watchdog.getRecorder() != null) {
                this.watchdog.getRecorder().startRecording();
            }

            this.sampleRate = sampleRate;

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.changeBaudrate(variant, sampleRate)) {
                Logger.debug("DecodeManager", "切换采样率成功!");
            } else {
                Logger.debug("DecodeManager", "切换采样率失败!");
            }
        } else {
            Logger.debug("DecodeManager", "切换采样率失败!");
        }

        return result;
    }
}
