/*
 * Holds fixed command frames, puts a 10-byte header in front of outgoing commands, and takes
 * response frames off the static BluetoothCommThread.responseQueue. pollResponse never waits: it
 * consumes queued frames only up to the first data frame.
 */
package com.cylalix.bluetooth.codec;

import android.util.Log;

import com.cylalix.bluetooth.comm.BluetoothCommThread;

public final class CcidProtocol {

    public static final byte[] resetCommand;
    public static final byte[] powerOffCommand;
    public static final byte[] powerOnCommand;
    public static final byte[] setParamsCommand;

    static {
        final byte[] commandContent1 = {0x72, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        resetCommand = commandContent1;
        final byte[] commandContent2 = {0x62, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x03, (byte) 0x00, (byte) 0x00};
        powerOnCommand = commandContent2;
        final byte[] commandContent3 = {0x63, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        powerOffCommand = commandContent3;
        final byte[] commandContent4 = {0x61, 5, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 3, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x11, (byte) 0x00, (byte) 0x00, 10, (byte) 0x00};
        setParamsCommand = commandContent4;
    }

    /**
     * Returns -3 when the queue is empty; otherwise copies the next data frame into cardContent,
     * which must be at least that long, and returns the frame's length.
     */
    public static int pollResponse(byte[] cardContent) {
        byte[] ccidCache;
        int responseLength = -3;

        if (BluetoothCommThread.responseQueue.size() > 0) {
            ccidCache = (byte[]) BluetoothCommThread.responseQueue.poll();
            Log.d("Protocols", "ccidCache:" + HexUtil.toHexString(ccidCache, ccidCache.length));

            // Notification frames are dropped by recursing: a queue holding 50 02 and then a
            // 5-byte reply yields 5, and a queue holding only 50 03 yields -3.
            if (HexUtil.toHexString(ccidCache, ccidCache.length).equals("5002")) {
                Log.d("Protocols", "card on");
                return pollResponse(cardContent);// 跳过插卡/拔卡通知，取下一条响应
            }
            if (HexUtil.toHexString(ccidCache, ccidCache.length).equals("5003")) {
                Log.d("Protocols", "card off");
                return pollResponse(cardContent);// 跳过插卡/拔卡通知，取下一条响应
            }
            if (ccidCache != null) {
                responseLength = ccidCache.length;
                System.arraycopy(ccidCache, 0, cardContent, 0, responseLength);
            }
        }
        return responseLength;
    }

    // 在指令前加上10字节的报文头
    public static byte[] wrapCommand(byte[] command, int commandLen) {
        // The command must fit after the header in the 2048-byte scratch buffer, so commandLen can
        // be at most 2038; the result is trimmed to exactly commandLen + 10 bytes.
        final byte[] apduBuff = new byte[2048];
        short dataOffset = 0;
        int len = commandLen;
        byte[] buffer2;
        // Command Message Header
        apduBuff[dataOffset++] = 0x6f;
        // The length goes into two bytes, low byte first: commandLen 300 gives 2C 01. Bytes 3 to 9
        // are zero except byte 5, which is set to 10h.
        apduBuff[dataOffset++] = (byte) (len & 0xff);
        apduBuff[dataOffset++] = (byte) ((len >> 8) & 0xff);
        for (int i = 0; i < 7; i++) {
            if (i == 2) {
                apduBuff[3 + i] = 0x10;
            } else {
                apduBuff[3 + i] = 0x00;
            }
        }
        System.arraycopy(command, 0, apduBuff, 3 + 7, len);
        buffer2 = new byte[len+10];
        System.arraycopy(apduBuff, 0, buffer2, 0, len+10);
        return buffer2;
    }
}
