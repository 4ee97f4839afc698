/*
 * Base for reader channels: subclasses override openDevice, read, takeData, close and the worker
 * hooks, and the defaults here behave like a device with no data. sendAndWait runs one request and
 * reply exchange: it opens the device, starts an ExchangeThread that writes response and
 * resultCode, and joins it for at most the timeout, closing and interrupting it if it has not
 * finished. busy marks an exchange in progress, so a second call gets 7681 at once, and
 * ExchangeThread's polling stops once busy is cleared.
 */
package zenmeza.qpos.packet;

import android.content.Context;

import java.util.ArrayList;

import zenmeza.qpos.log.ContextLogger;
import zenmeza.qpos.log.Logger;

public abstract class AbstractChannel
{
    Context context;
    ResponseListener listener;
    /**
     * Bytes handed back by sendAndWait; written by the exchange thread, hence volatile.
     */
    public volatile byte[] response;
    public volatile boolean busy = false;
    /**
     * 9990 means no result yet; sendAndWait resets it before each exchange and checks it after the
     * join.
     */
    volatile int resultCode = 9990;

    protected int read(final byte[] data, final int verifyMode, final int timeoutSeconds, final boolean closeFirst) {
        return 9986;
    }

    public void release() {
        this.context = null;
        this.listener = null;
    }

    /**
     * The listener is stored even when the call fails; the context is stored only when both are
     * non-null.
     */
    public boolean init(final Context context, final ResponseListener listener) {
        this.listener = listener;
        if (context == null || listener == null) {
            return false;
        }
        this.context = context;
        return true;
    }

    public boolean setPath(final String path) {
        return false;
    }

    /**
     * Full exchange with verify mode 2, the reply verified and the channel stopped afterwards.
     */
    public final byte[] send(final byte[] data, final int timeoutSeconds, final byte[] expected) {
        return this.sendAndWait(data, timeoutSeconds, expected, 2, true, true);
    }

    /**
     * Returns the reply or a code as bytes: 7681 when busy, the open code when openDevice fails,
     * 7682 on an exception, otherwise response.
     */
    public final byte[] sendAndWait(final byte[] data, final int timeoutSeconds, final byte[] expected, final int verifyMode, final boolean closeAfter, final boolean verify) {
        byte[] result;
        if (this.busy) {
            result = ResponseUtil.intToBytes(7681);
        }
        else {
            this.busy = true;
            ExchangeThread exchangeThread = null;
            try {
                final long nanoTime = System.nanoTime();
                final int openResult = this.openDevice();
                // Reports how long opening took, in milliseconds, as event 3079; event 3080 below
                // does the same for the exchange.
                this.listener.sendMessage(3079, (System.nanoTime() - nanoTime) / 1000000L);
                if (openResult != 8195) {
                    this.stop();
                    // busy is cleared on every exit path, so the next call is accepted.
                    this.busy = false;
                    result = ResponseUtil.intToBytes(openResult);
                }
                else {
                    this.resultCode = 9990;
                    // what the caller gets when the join below times out before the exchange thread answers
                    this.response = ResponseUtil.intToBytes(9990);
                    final long exchangeStart = System.nanoTime();
                    // ExchangeThread stores timeoutSeconds in its field pollCount and verifyMode
                    // in its field timeoutSec.
                    exchangeThread = new ExchangeThread(this, Thread.currentThread(), data, timeoutSeconds, expected, verifyMode, closeAfter, verify);
                    exchangeThread.start();
                    // wait until the exchange thread has finished, or for the timeout; joining
                    // cannot miss a wake-up sent before this thread started waiting
                    exchangeThread.join(timeoutSeconds * 1000L);
                    this.listener.sendMessage(3080, (System.nanoTime() - exchangeStart) / 1000000L);
                    // Still 9990 with the thread alive means the wait timed out: the device is
                    // closed and the thread interrupted, and the caller gets the preset 9990
                    // unless the thread wrote a reply meanwhile.
                    if (this.resultCode == 9990 && exchangeThread.isAlive()) {
                        this.close();
                        exchangeThread.interrupt();
                        Logger.log("\u901a\u8baf\u8d85\u65f6");
                    }
                    exchangeThread = null;
                    // Clearing busy also makes waitAndCheck return false in an ExchangeThread that
                    // is still polling.
                    this.busy = false;
                    result = this.response;
                }
            }
            catch (Exception ex) {
                // Reached, for example, when join is interrupted or the listener throws; the
                // caller gets 7682.
                ex.printStackTrace();
                if (exchangeThread != null && this.resultCode == 9990 && exchangeThread.isAlive()) {
                    this.close();
                    exchangeThread.interrupt();
                }
                this.stop();
                this.busy = false;
                result = ResponseUtil.intToBytes(7682);
            }
        }
        return result;
    }

    protected int openDevice() {
        return 8195;
    }

    /**
     * Sleeps, then reports whether an exchange is still in progress; an interrupt counts as not,
     * so the poller stops.
     */
    protected final boolean waitAndCheck(final int millis) {
        boolean b = false;
        try {
            Thread.sleep(millis);
            b = this.busy;
        }
        catch (InterruptedException ex) {
            b = false;
        }
        return b;
    }

    public void close() {
    }

    public void destroy() {
        // Subclass overrides of release and close run in this order.
        this.release();
        this.close();
    }

    protected byte[] takeData() {
        return new byte[0];
    }

    public byte[] sendTestData() {
        final byte[] packet = PacketUtil.buildPacket(10, 3, 10, null);
        final String hex = ResponseUtil.toHex(packet);
        ContextLogger.log(this.context, "\u5199\u5165\u7684\u6570\u636e\uff1a" + hex);
        Logger.log("\u5199\u5165\u7684\u6570\u636e:" + hex);
        // Waits up to 8 seconds with mode 3; with verify false no reply is read, so the result is
        // only the read code as bytes.
        return this.sendAndWait(packet, 8, new byte[] { 10, 3 }, 3, true, false);
    }

    public int getBufferSize() {
        return 8192;
    }

    public boolean startScan() {
        return false;
    }

    public boolean isScanning() {
        return false;
    }

    public ArrayList getBondedDevices() {
        return new ArrayList();
    }

    public boolean stopScan() {
        return false;
    }

    public void enableLog() {
    }

    protected void onSuccess() {
    }

    public void stop() {
    }

    protected void startWorker() {
    }

    protected void stopWorker() {
    }

    public void onStatus(final int status) {
    }

    public final void reportEvent(final int what, final Object obj) {
        try {
            // Any exception from the listener, including a null listener after release, is
            // ignored.
            this.listener.sendMessage(what, obj);
        }
        catch (Exception ex) {}
    }
}
