/*
 * Drives the card reader over the headset audio link on top of HeadsetReceiver. read sends a
 * request through AudioDevice.interacte and keeps the reply in lastData, and takeData hands that
 * reply out once and clears it. For requests sent without data, startWorker runs a ThreadTask that
 * calls fetchPending every 200 ms until the device yields a reply or a failure code, which also
 * lands in lastData. openDevice must return 8195 before any exchange, and it also sets a random
 * volume based on the preferred minimum voice volume, which destroy restores. readLock guards
 * lastData and writeLock guards the reading and cancelRequested flags.
 */
package zenmeza.qpos.PosAudio.channel;

import android.content.Context;

import com.renveZa.audioDevice.AudioDevice;
import com.renveZa.audioDevice.AudioVolumeModifier;
import com.renveZa.audioDevice.ReadResult;
import com.renveZa.config.PhonePrefer;
import com.renveZa.config.PhonePreferManager;

import zenmeza.qpos.PosAudio.HeadsetReceiver;
import zenmeza.qpos.log.ContextLogger;
import zenmeza.qpos.log.Logger;
import zenmeza.qpos.packet.ResponseListener;
import zenmeza.qpos.packet.ResponseUtil;

public final class AudioTransport
extends HeadsetReceiver
{
    /**
     * Empty arrays used only as monitors; being static, they are shared by every instance.
     */
    private static final byte[] readLock;
    private static final byte[] writeLock;
    static {
        readLock = new byte[0];
        writeLock = new byte[0];
    }

    /**
     * Set from closeFirst on each read; together with cancelRequested it marks two overlapping
     * reads, see the check after interacte.
     */
    private volatile boolean reading;
    private volatile boolean cancelRequested;
    private volatile Thread worker;
    private PhonePrefer phonePrefer;
    /**
     * Latest reply, or a failure code as bytes, written by read and fetchPending and consumed by
     * takeData; guarded by readLock.
     */
    private byte[] lastData;
    private Context appContext;
    private AudioDevice audioDevice;
    private AudioVolumeModifier volumeModifier;

    public AudioTransport() {
        super();
        this.reading = true;
        this.cancelRequested = false;
        this.audioDevice = AudioDevice.getInstance();
        this.audioDevice.setSdcardPath();
        this.phonePrefer = PhonePreferManager.getPhonePrefer(3);
    }

    @Override
    public final int read(final byte[] data, final int verifyMode, final int timeoutSeconds, final boolean closeFirst) {
        int code;
        synchronized(AudioTransport.writeLock) {
            // A closeFirst call shuts the device and any worker before reopening; any other call
            // marks cancelRequested instead.
            this.reading = closeFirst;
            if (this.reading) {
                this.close();
            }
            else {
                this.cancelRequested = true;
            }
            code = this.openDevice();
            if (code != 8195) {
                return code;
            }
            // Seconds to milliseconds, e.g. 8 becomes 8000.
            this.audioDevice.setAsyncTimeout(timeoutSeconds * 1000);
        }
            Logger.log("\u5f00\u59cb\u53d1\u9001\u6570\u636e");
            // Runs outside writeLock, so another read can enter and set the flags while this
            // exchange blocks.
            ReadResult readResult = this.audioDevice.interacte(1, data);
            Logger.log("\u901a\u8baf\u5b8c\u6bd5,\u8fd4\u56de\u6807\u8bb0\uff1a" + readResult.flag + "\u83b7\u53d6\u6570\u636e\uff1a" + ResponseUtil.toHex(readResult.data));
            synchronized (AudioTransport.writeLock) {
                // Both flags are true only when a closeFirst read and a read without it
                // overlapped; the first one back here resets both, drops any stored reply and
                // reports 0 without looking at its own result.
                if (this.reading && this.cancelRequested) {
                    this.reading = !this.reading;
                    this.cancelRequested = !this.cancelRequested;
                    synchronized(AudioTransport.readLock) {
                        this.lastData = null;
                    }
                    return 0;
                }
                // Cleared so that a later closeFirst read on its own does not take the branch
                // above.
                this.cancelRequested = false;
            }
            if (readResult.flag != 0) {
                code = readResult.flag + 7680;
            }
            else if (readResult.data != null && readResult.data.length > 0) {
                synchronized(AudioTransport.readLock) {
                    this.lastData = readResult.data;
                }
                String hex = ResponseUtil.toHex(readResult.data);
                ContextLogger.log(this.appContext, "READ\uff1a" + hex);
                Logger.log("READ:" + hex);
                code = 0;
            }
            else {
                code = 9986;
            }
            return code;
    }

    @Override
    public final void release() {
        // With the context cleared, openDevice no longer checks the registered flag.
        this.volumeModifier = null;
        this.appContext = null;
        super.release();
    }

    @Override
    public final boolean init(final Context context, final ResponseListener responseListener) {
        super.init(context, responseListener);
        boolean initialized;
        if (context == null) {
            initialized = false;
        }
        else {
            this.appContext = context;
            this.volumeModifier = new AudioVolumeModifier(context);
            initialized = true;
        }
        return initialized;
    }

    @Override
    protected final int openDevice() {
        Logger.log("open");
        String failMessage = "open fail";
        int code = 8196;
        // By operator precedence this reads (context set and not registered) or open failed; in
        // the first case open is not attempted.
        if (this.appContext != null && !this.registered || this.audioDevice.open() != 0) {
            Logger.log(failMessage);
            return code;
        }
        Logger.log("open success");
        if (this.volumeModifier != null) {
            int randomVolume = this.volumeModifier.setRandomVolume(this.phonePrefer.getMinVoiceVolume());
            if (randomVolume != 0) {
                code = 7680 + randomVolume;
                return code;
            }
        }
        else {
            code = 7580;
            return code;
        }
        code = 8195;
        return code;
    }

    @Override
    public final void close() {
        // Also ends any ThreadTask loop, since stopWorker clears the worker that loop checks.
        this.stopWorker();
        Logger.log("close");
        this.audioDevice.close();
        Logger.log("close success");
    }

    @Override
    public final void destroy() {
        // Restores the volume that openDevice changed; audioDevice is then cleared, so no method
        // that uses it may be called afterwards.
        super.destroy();
        if (this.volumeModifier != null) {
            this.volumeModifier.recoverToPreviousVolume();
        }
        this.phonePrefer = null;
        this.audioDevice = null;
    }

    @Override
    public final byte[] takeData() {
        byte[] lastData;
        synchronized(AudioTransport.readLock) {
            lastData = this.lastData;
            this.lastData = null;
        }
        return lastData;
    }

    @Override
    public final void enableLog() {
        this.audioDevice.setLogcat(true, true);
    }

    @Override
    public final void stop() {
        this.close();
    }

    /**
     * One poll for the reply to a request sent without data (loadCardInfo): normal requests fetch
     * the reply's groups from the device. Returns true once the poll is over, with the reply or
     * the failure code left for takeData, and false when the device had nothing to send yet.
     */
    final boolean fetchPending() {
        // The device is opened on every poll; a failure is stored as the reply so receive sees it,
        // and true ends the polling loop.
        int code = this.openDevice();
        if (code != 8195) {
            synchronized(AudioTransport.readLock) {
                this.lastData = ResponseUtil.intToBytes(code);
            }
            return true;
        }
        ReadResult readResult = this.audioDevice.recvInQueues(null, null);
        // A device failure is stored as flag + 7680, e.g. flag 1 gives 7681, and also ends
        // polling.
        if (readResult.flag != 0) {
            synchronized(AudioTransport.readLock) {
                this.lastData = ResponseUtil.intToBytes(readResult.flag + 7680);
            }
            return true;
        }
        // Nothing yet: false makes ThreadTask sleep and poll again.
        if (readResult.data == null || readResult.data.length == 0) {
            return false;
        }
        synchronized(AudioTransport.readLock) {
            this.lastData = readResult.data;
        }
        String hex = ResponseUtil.toHex(readResult.data);
        ContextLogger.log(this.appContext, "READ\uff1a" + hex);
        Logger.log("READ:" + hex);
        return true;
    }

    /**
     * Whether thread is the current worker; stopWorker clears it.
     */
    final boolean isWorker(final Thread thread) {
        return this.worker == thread;
    }

    @Override
    public final void startWorker() {
        if (this.worker == null) {
            this.worker = new Thread(new ThreadTask(this, (byte)0));
            this.worker.start();
        }
    }

    @Override
    public final void stopWorker() {
        if (this.worker != null) {
            this.worker.interrupt();
            this.worker = null;
        }
    }
}
