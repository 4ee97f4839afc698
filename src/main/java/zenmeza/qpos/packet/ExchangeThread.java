/*
 * Performs one exchange for AbstractChannel.sendAndWait on its own thread. run either writes the
 * request through the owner's read or, with no request, starts the owner's worker to fetch a
 * pending reply. When verify is set and the code is 0, it then calls receive, which polls takeData
 * every 100 ms and checks the packet. The outcome goes into the owner's response and resultCode,
 * which the waiting caller reads after its join; the owner is then stopped or, on success with
 * closeAfter false, told onSuccess.
 */
package zenmeza.qpos.packet;

import java.util.Arrays;

import zenmeza.qpos.log.ContextLogger;
import zenmeza.qpos.log.Logger;

final class ExchangeThread
extends Thread
{
    final AbstractChannel owner;
    private Thread caller;
    private byte[] request;
    private boolean verify;
    private boolean closeAfter;
    /**
     * Holds sendAndWait's verifyMode; passed as read's verifyMode and as receive's mode.
     */
    private int timeoutSec;
    /**
     * Holds sendAndWait's timeoutSeconds; passed as read's timeout and as receive's seconds.
     */
    private int pollCount;
    private byte[] expected;

    public ExchangeThread(final AbstractChannel owner, final Thread caller, final byte[] request, final int pollCount, final byte[] expected, final int timeoutSec, final boolean closeAfter, final boolean verify) {
        super();
        this.owner = owner;
        this.caller = caller;
        this.request = request;
        this.pollCount = pollCount;
        this.expected = expected;
        this.timeoutSec = timeoutSec;
        this.closeAfter = closeAfter;
        this.verify = verify;
    }

    /**
     * Returns the first usable packet or a code as bytes: 9990 after seconds * 10 empty polls, and
     * 9989 once busy is cleared or the sleep is interrupted. With seconds 8, maxPolls is 80, and
     * the 81st empty take returns 9990 after 80 waits of 100 ms.
     */
    private final byte[] receive(final int seconds, final byte[] expectedField, final int mode) {
        // polled every 100 ms
        final int maxPolls = seconds * 10;
        byte[] packet = null;
        int polls = 0;
        while (packet == null) {
            packet = this.owner.takeData();
            if (packet == null || packet.length == 0) {
                packet = null;
            }
            else {
                Logger.log("Verify:" + ResponseUtil.toHex(packet));
                // Mode -1 accepts any non-empty data unchecked.
                if (mode != -1) {
                    if (PacketUtil.isCompletePacket(packet)) {
                        // A complete packet whose byte 6 is not 0 is returned as is.
                        if (packet[6] == 0) {
                            // A reply for another field is dropped and polling goes on.
                            if (!Arrays.equals(PacketUtil.getPacketField(packet), expectedField)) {
                                packet = null;
                            }
                            else {
                                final byte[] verified = PacketUtil.verifyPacket(packet, mode);
                                // A nonzero verification code replaces the packet.
                                if (!Arrays.equals(verified, ResponseUtil.intToBytes(0))) {
                                    packet = verified;
                                }
                            }
                        }
                    }
                    else if (ResponseUtil.bytesToInt(packet) != 9988) {
                        packet = ResponseUtil.intToBytes(9991);
                    }
                }
            }
            if (packet != null && packet.length > 0) {
                break;
            }
            if (++polls > maxPolls) {
                packet = ResponseUtil.intToBytes(9990);
                Logger.log("Receive time out");
                break;
            }
            if (!this.owner.waitAndCheck(100)) {
                packet = ResponseUtil.intToBytes(9989);
                break;
            }
        }
        // Polling is over, so any worker feeding takeData is stopped before the result is reported
        // as event 3075.
        this.owner.stopWorker();
        final String hex = ResponseUtil.toHex(packet);
        this.owner.listener.sendMessage(3075, hex);
        ContextLogger.log(this.owner.context, "\u8bfb\u53d6\u7684\u6570\u636e\uff1a" + hex);
        Logger.log("\u8bfb\u53d6\u7684\u6570\u636e:" + hex);
        return packet;
    }

    @Override
    public final void run() {
        try {
            try {
                if (this.request != null && this.request.length > 0) {
                    final String hex = ResponseUtil.toHex(this.request);
                    this.owner.listener.sendMessage(3074, hex);
                    ContextLogger.log(this.owner.context, "\u5199\u5165\u7684\u6570\u636e\uff1a" + hex);
                    Logger.log("Length:" + hex.length() + "~\u5199\u5165\u7684\u6570\u636e:" + hex);
                    this.owner.resultCode = this.owner.read(this.request, this.timeoutSec, this.pollCount, false);
                }
                else {
                    // No request to write: the write counts as done, and the owner's worker
                    // fetches the reply that receive then takes.
                    this.owner.resultCode = 0;
                    this.owner.startWorker();
                }
                if (this.owner.resultCode == 0 && this.verify) {
                    this.owner.response = this.receive(this.pollCount, this.expected, this.timeoutSec);
                    boolean success = false;
                    // Success needs at least 9 bytes with byte 6 equal to 0; any other reply stops
                    // the owner.
                    if (this.owner.response.length >= 9 && this.owner.response[6] == 0) {
                        success = true;
                    }
                    if (success && !this.closeAfter) {
                        this.owner.onSuccess();
                    }
                    else {
                        this.owner.stop();
                    }
                }
                else if (this.owner.resultCode == 9990) {
                    this.owner.response = ResponseUtil.intToBytes(this.owner.resultCode);
                }
                else {
                    this.owner.response = ResponseUtil.intToBytes(this.owner.resultCode);
                    boolean success = false;
                    if (this.owner.resultCode == 0) {
                        success = true;
                    }
                    if (success && !this.closeAfter) {
                        this.owner.onSuccess();
                    }
                    else {
                        this.owner.stop();
                    }
                }
            }
            catch (Exception ex) {
                // Thread.interrupted also clears the flag; an interrupt, such as the one
                // sendAndWait sends on timeout, gives 9989, and any other exception gives 9986.
                if (Thread.interrupted()) {
                    this.owner.resultCode = 9989;
                    this.owner.response = ResponseUtil.intToBytes(this.owner.resultCode);
                }
                else {
                    this.owner.resultCode = 9986;
                    this.owner.response = ResponseUtil.intToBytes(this.owner.resultCode);
                }
                Logger.log("\u53d1\u9001\u6570\u636e\u5524\u9192App\u5b50\u7ebf\u7a0b\u5f02\u5e38\uff01");
            }
        }
        finally {
            // Runs on every path and wakes any thread waiting on the caller's Thread monitor.
            synchronized (this.caller) {
                this.caller.notifyAll();
            }
        }
    }
}
