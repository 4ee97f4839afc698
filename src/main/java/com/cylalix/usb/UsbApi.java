/*
 * Exchanges framed commands with a USB card reader over the bulk endpoints of interface 0.
 * transceive frames or passes through the outgoing bytes, writes them with bulkWrite, queues one
 * 1024-byte read and dispatches on the reply. A frame starting 0x81 is copied as 10 bytes;
 * otherwise the parsed length selects a payload copy from index 10 or, for a zero length with byte
 * 7 reading "80", a loop of further reads. powerOn sends one fixed command through transceive, and
 * getSlotStatus relies on queryCcid, which repeats the same exchange with an empty header. The
 * public methods are static synchronized and share the static timeoutMs. Negative results are
 * codes: -2 write failed, -3 timeout, -4 bad or oversized reply, -5 unexpected exception, -6
 * another request completed, -7 no connection.
 */
package com.cylalix.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.ble.util.FrameBuilder;
import com.cylalix.bluetooth.codec.HexUtil;
import com.cylalix.bluetooth.codec.ResponseParser;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * UsbApi
 *
 */
public final class UsbApi {

    /**
     * Written by each exchange before use, transceive with its argument and queryCcid with 2000,
     * and read by bulkWrite, waitRequest and that exchange's polling deadline.
     */
    public static long timeoutMs = 0L;

    /**
     * 取得卡槽状态
     *
     * @return int
     */
    public static synchronized int getSlotStatus(UsbDevice usbDevice,
            UsbDeviceConnection usbDeviceConnection) {
        // -1 is returned both when queryCcid gives a negative code and when it throws; otherwise
        // the result is 0 to 3.
        int statusCCID = -1;
        try {
            // Ten bytes hold the status frame; a data reply longer than this fails fitsCopy in
            // queryCcid and comes back as -4.
            byte[] icCCIDReceiveData = new byte[10];
            int lenth = queryCcid(icCCIDReceiveData, usbDevice,
                    usbDeviceConnection);
            if (lenth < 0) {
                return -1;
            }

            byte temp = icCCIDReceiveData[7];
            // Masking keeps the two low bits of byte 7, so 0x42 gives 2.
            temp &= 0x03;

            statusCCID = temp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusCCID;
    }

    /**
     * USB Transceive
     * @param wantSendData
     * @param wantSendDataLength
     * @param receiveData
     * @param timeoutMs
     * @param usbDevice
     * @param usbDeviceConnection
     * @param isANS
     * @param isHeader
     * @return length
     */
    public static synchronized int transceive(byte[] wantSendData,
            int wantSendDataLength, byte[] receiveData, long timeoutMs,
            UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection,
            boolean isANS, boolean isHeader) {

        // With no connection, -7 is returned before the shared timeout is touched.
        if (usbDeviceConnection == null) {
            return -7;

        }

        UsbRequest userRequest = null;
        try {
            UsbApi.timeoutMs = timeoutMs;

            Log.d("USBApi", "wantSendData : "
                    + HexUtil.toHexString(wantSendData, wantSendDataLength));

            byte[] realSendData = null;
            int realSendDataLength = 0;

            // isANS takes priority over isHeader and sends FrameBuilder.frameHeader alone,
            // ignoring wantSendData. Otherwise isHeader false wraps the data with buildFrame and
            // counts it as 10 bytes longer, so 5 data bytes send 15, and isHeader true sends the
            // data unchanged.
            if (isANS) {
                realSendData = FrameBuilder.frameHeader;
                realSendDataLength = FrameBuilder.frameHeader.length;
            } else if (! isHeader) {
                realSendData = FrameBuilder.buildFrame(wantSendData,
                        wantSendDataLength);
                realSendDataLength = wantSendDataLength + 10;
            } else {
                realSendData = wantSendData;
                realSendDataLength = wantSendDataLength;
            }

            Log.d("USBApi", "realSendData : "
                    + HexUtil.toHexString(realSendData, realSendDataLength));

            UsbEndpoint inEndpoint = null;
            UsbEndpoint outEndpoint = null;
            boolean forceClaim = true;
            UsbRequest request;

            int length = 0;

            // Only interface 0 is searched; when it has several bulk endpoints in one direction,
            // the last one found is used.
            UsbInterface intf = usbDevice.getInterface(0);

            for (int index = 0; index < intf.getEndpointCount(); ++index) {
                if (intf.getEndpoint(index).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (intf.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = intf.getEndpoint(index);
                        Log.d("USBApi", "inEndpoint: " + index);
                    } else {
                        outEndpoint = intf.getEndpoint(index);
                        Log.d("USBApi", "outEndpoint: " + index);
                    }
                }
            }

            // Passing force as true lets Android detach a kernel driver that holds the interface.
            usbDeviceConnection.claimInterface(intf, forceClaim);

            boolean flag = bulkWrite(usbDeviceConnection, outEndpoint,
                    realSendData, realSendDataLength, UsbApi.timeoutMs);
            // -2 when the summed bytes written differ from the frame length.
            if (!flag) {
                return -2;
            }
            // One 1024-byte read is queued on the IN endpoint. requestWait blocks until any queued
            // request on this connection completes or the timeout passes.
            userRequest = new UsbRequest();
            byte userReceiveByteArray[] = new byte[1024];
            ByteBuffer clientBuffer = ByteBuffer.allocate(userReceiveByteArray.length);
            userRequest.initialize(usbDeviceConnection, inEndpoint);
            userRequest.queue(clientBuffer, userReceiveByteArray.length);
            request = waitRequest(usbDeviceConnection, UsbApi.timeoutMs);

            // Any other completed request, or null from the untimed wait, gives -6.
            if (request == userRequest) {

                // array() returns the whole 1024-byte backing array, not just the bytes received,
                // so every length used below comes from the frame itself.
                byte[] byReceiveRealData = clientBuffer.array();
                Log.d("USBApi", "receiveRealData : "
                        + HexUtil.toHexString(byReceiveRealData, 100));

                if ((byReceiveRealData == null)
                        || (byReceiveRealData.length <= 4)) {
                    return -4;
                }

                // A reply starting with 0x81 is a 10-byte status frame and is copied whole.
                String temHead = HexUtil.toHexString(byReceiveRealData, 1);

                if (temHead.equals("81")) {
                    System.arraycopy(byReceiveRealData, 0, receiveData, 0,
                            10);
                    length = 10;
                } else {
                    // For other first bytes, parseLength gives the payload length, and the payload
                    // starts at index 10, after the 10-byte header.
                    int receiveRealDataLength = ResponseParser
                            .parseLength(byReceiveRealData);

                    Log.d("USBApi", "receiveRealDataLength : "
                            + receiveRealDataLength);

                    // A zero length with byte 7 reading "80" switches to polling. The same read is
                    // queued again until one of three things happens: a frame arrives with a
                    // positive length and "80" in byte 0, a 0x81 frame arrives, or the deadline
                    // passes.
                    if ((receiveRealDataLength == 0)
                            && (HexUtil.byteToHex(byReceiveRealData, 7)
                                    .equals("80"))) {

                        boolean isTimeout = false;
                        byte[] byReceiveDataWaitTime = new byte[1024];
                        // The polling deadline starts here, measured with elapsedRealtime so
                        // wall-clock changes do not shift it.
                        long waitTimeStart = SystemClock.elapsedRealtime();
                        while (true) {

                            if (SystemClock.elapsedRealtime() - waitTimeStart > UsbApi.timeoutMs) {
                                isTimeout = true;
                                break;
                            }

                            // clear only resets position and limit, so bytes of an earlier, longer
                            // frame stay in the array past what the new read writes.
                            clientBuffer.clear(); // clear previous data
                            userRequest.queue(clientBuffer,
                                    userReceiveByteArray.length);
                            request = waitRequest(usbDeviceConnection, UsbApi.timeoutMs);

                            // A null or foreign completion just retries; with the timed wait,
                            // expiry throws instead and ends in -3 through the catch.
                            if (request == null || request != userRequest) {
                                continue;
                            }

                            byReceiveDataWaitTime = clientBuffer.array();

                            if ((byReceiveDataWaitTime != null)
                                    && (ResponseParser.parseLength(byReceiveDataWaitTime) > 0)
                                    && (HexUtil.byteToHex(byReceiveDataWaitTime, 0)
                                            .equals("80"))) {
                                break;
                            }

                            // Another zero-length frame with byte 7 reading "80" restarts the
                            // deadline, so a device that keeps sending it can hold the loop open
                            // longer than timeoutMs in total.
                            if (byReceiveDataWaitTime != null
                                    && ((ResponseParser
                                            .parseLength(byReceiveDataWaitTime)) == 0)
                                    && (HexUtil.byteToHex(
                                            byReceiveDataWaitTime, 7)
                                            .equals("80"))) {
                                waitTimeStart = SystemClock
                                        .elapsedRealtime();
                                continue;
                            }

                            // A 0x81 status frame met while polling is returned at once as 10
                            // bytes; any other frame loops again.
                            if ((byReceiveDataWaitTime != null)
                                    && (HexUtil.toHexString(
                                            byReceiveDataWaitTime, 1)
                                            .equals("81"))) {
                                System.arraycopy(byReceiveDataWaitTime, 0,
                                        receiveData, 0, 10);
                                return 10;
                            }
                        }

                        // -3 once the deadline has passed without a frame that ends the loop.
                        if (isTimeout) {
                            return -3;
                        }

                        int willReceiveLenth = ResponseParser
                                .parseLength(byReceiveDataWaitTime);
                        // Copying from offset 10 needs the length to fit both arrays: at most 1014
                        // bytes of a 1024-byte frame, and never more than receiveData holds.
                        // Otherwise the method returns -4 instead of throwing
                        // ArrayIndexOutOfBoundsException.
                        if (!fitsCopy(byReceiveDataWaitTime, 10, receiveData,
                                willReceiveLenth)) {
                            return -4;
                        }
                        System.arraycopy(byReceiveDataWaitTime, 10, receiveData,
                                0, willReceiveLenth);

                        Log.d("USBApi", "receiveData(hasWait) : "
                                + HexUtil.toHexString(receiveData, willReceiveLenth));

                        length = willReceiveLenth;
                    } else {
                        // The direct reply is bounds-checked the same way as a polled one.
                        if (!fitsCopy(byReceiveRealData, 10, receiveData,
                                receiveRealDataLength)) {
                            return -4;
                        }
                        System.arraycopy(byReceiveRealData, 10, receiveData, 0,
                                receiveRealDataLength);
                        Log.d("USBApi", "receiveData : "
                                + HexUtil.toHexString(receiveData,
                                        receiveRealDataLength));
                        length = receiveRealDataLength;
                    }
                }
            } else {
                return -6;
            }

            return length;
        } catch (TimeoutException e) {
            // The timed-out read is cancelled and reaped before it is closed below, so the kernel
            // no longer holds it and the next exchange does not receive it.
            userRequest.cancel();
            usbDeviceConnection.requestWait();
            return -3;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit once userRequest exists, including the -3, -4 and -6 returns, so
            // the queued read never outlives the call; on the timeout path the request has already
            // been cancelled and reaped.
            if (userRequest != null) {
                userRequest.cancel();
                userRequest.close();
            }
        }
        // Reached only through the generic catch, so -5 means an unexpected exception.
        return -5;
    }

    /**
     * 打开电源
     *
     * @param responseData
     * @param usbDevice
     * @param usbDeviceConnection
     * @return int
     */
    public static synchronized int powerOn(byte[] responseData,
            UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        int length = -1;
        // Ten bytes with only index 0 set to 0x62 and index 6 to 0x24, sent as a complete frame
        // (isHeader true) with a 3000 ms timeout.
        byte[] byWantSendData = new byte[10];
        byWantSendData[0] = 0x62;
        byWantSendData[6] = 0x24;

        try {
            // transceive catches its own exceptions, so this returns its code, or -1 if something
            // escapes it.
            length = transceive(byWantSendData, byWantSendData.length,
                    responseData, 3000, usbDevice, usbDeviceConnection, false,
                    true);
            return length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

    private static boolean bulkWrite(UsbDeviceConnection tDeviceConnection,
            UsbEndpoint tUsbEndpointWrite, byte[] data, int dataLength,
            long tTimeout) {
        Log.d("USBApi",
                "outEndpoint.getMaxPacketSize() : "
                        + tUsbEndpointWrite.getMaxPacketSize());
        int ret = 0;
        // blockCount is dataLength / 128 rounded up: 300 gives 3, 128 gives 1, and 0 gives 0,
        // which takes the single-write path.
        int blockCount = (dataLength + 127) / 128;

        // When blockCount reports several blocks, the data goes out in 128-byte chunks and the
        // last chunk carries the rest. For example, 300 bytes are sent as 128, 128 and 44, and 256
        // as 128 and 128.
        if (blockCount > 1) { // 分块写入

            for (int index = 0; index < blockCount; index++) {

                int blockSize = 128;
                if (index == blockCount - 1) {
                    blockSize = dataLength - index * 128;
                }

                byte[] blockData = new byte[blockSize];
                System.arraycopy(data, index * 128,
                        blockData, 0, blockSize);

                // Each chunk's count is added to the total; a failed chunk adds -1, and the
                // remaining chunks are still sent.
                ret += tDeviceConnection.bulkTransfer(tUsbEndpointWrite, blockData,
                        blockData.length, (int) tTimeout);
            }
        } else {
            ret = tDeviceConnection.bulkTransfer(tUsbEndpointWrite, data,
                    dataLength, (int) tTimeout);
        }

        // The write succeeds only when the summed counts equal dataLength exactly.
        return ret == dataLength;
    }

    /**
     * The timed form throws TimeoutException on expiry, which both callers turn into -3 after
     * reaping the request.
     */
    private static UsbRequest waitRequest(UsbDeviceConnection connection,
            long timeout) throws TimeoutException {
        // A timeout of 0 or less, or a system without the timed wait (before 8.0), keeps the
        // unbounded wait.
        return timeout > 0 && Build.VERSION.SDK_INT >= 26 ? connection.requestWait(timeout)
                : connection.requestWait();
    }

    /**
     * True when length bytes from src at srcPos fit in src and in dest starting at 0; the limits
     * are written as subtractions so no sum can overflow. With a 1024-byte src, srcPos 10 and a
     * 10-byte dest, lengths 0 to 10 pass.
     */
    private static boolean fitsCopy(byte[] src, int srcPos, byte[] dest,
            int length) {
        return length >= 0 && srcPos <= src.length
                && length <= src.length - srcPos && length <= dest.length;
    }

    /**
     * 查询卡CCID
     *
     * @param icCCIDReceiveData
     * @param usbDevice
     * @param usbDeviceConnection
     * @return int
     */
    private static synchronized int queryCcid(byte[] icCCIDReceiveData,
            UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        if (usbDeviceConnection == null) {
            return -7;
        }

        UsbEndpoint inEndpoint = null;
        UsbEndpoint outEndpoint = null;
        UsbRequest userRequest = null;

        try {
            // Replaces the shared timeout with 2000 ms, so the status query always waits that
            // long, whatever transceive stored last.
            UsbApi.timeoutMs = 2000;
            byte[] wantSendData = null;
            int wantSendDataLength = 0;

            Log.d("USBApi", "wantSendData : "
                    + HexUtil.toHexString(wantSendData, wantSendDataLength));

            // The whole message is the 10-byte header from createEmptyHeader, with no payload.
            wantSendData = FrameBuilder.createEmptyHeader();
            wantSendDataLength = 10;
            Log.d("USBApi", "realSendData : "
                    + HexUtil.toHexString(wantSendData, wantSendDataLength));

            byte[] realSendData = wantSendData;
            int realSendDataLength = wantSendDataLength;

            boolean forceClaim = true;
            int totalSize = 0;
            UsbInterface intf = usbDevice.getInterface(0);

            for (int index = 0; index < intf.getEndpointCount(); ++index) {
                if (intf.getEndpoint(index).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (intf.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = intf.getEndpoint(index);
                        Log.d("USBApi", "inEndpoint: " + index);
                    } else {
                        outEndpoint = intf.getEndpoint(index);
                        Log.d("USBApi", "outEndpoint: " + index);
                    }
                }
            }

            usbDeviceConnection.claimInterface(intf, forceClaim);

            // -2 when the header is not fully written.
            boolean flag = bulkWrite(usbDeviceConnection, outEndpoint,
                    realSendData, realSendDataLength, UsbApi.timeoutMs);
            if (!flag) {
                totalSize = -2;
                return totalSize;
            }

            UsbRequest request;
            userRequest = new UsbRequest();
            byte userReceiveByteArray[] = new byte[1024];
            ByteBuffer clientBuffer = ByteBuffer.allocate(userReceiveByteArray.length);
            userRequest.initialize(usbDeviceConnection, inEndpoint);
            userRequest.queue(clientBuffer, userReceiveByteArray.length);

            request = waitRequest(usbDeviceConnection, UsbApi.timeoutMs);

            // From here the reply handling follows transceive except where noted, with
            // icCCIDReceiveData as the target.
            if (request == userRequest) {

                byte[] byReceiveRealData = clientBuffer.array();
                Log.d("USBApi", "receiveRealData : "
                        + HexUtil.toHexString(byReceiveRealData, 100));

                if ((byReceiveRealData == null)
                        || (byReceiveRealData.length <= 4)) {
                    totalSize = -4;
                    return totalSize;
                }

                String temHead = HexUtil.toHexString(byReceiveRealData, 1);

                if (temHead.equals("81")) {
                    System.arraycopy(byReceiveRealData, 0, icCCIDReceiveData, 0,
                            10);
                    totalSize = 10;
                } else {
                    int receiveRealDataLength = ResponseParser
                            .parseLength(byReceiveRealData);

                    Log.d("USBApi", "receiveRealDataLength : "
                            + receiveRealDataLength);

                    // Same polling trigger as transceive: a zero length with byte 7 reading "80"
                    // waits for a frame with a positive length and "80" in byte 0.
                    if ((receiveRealDataLength == 0)
                            && (HexUtil.byteToHex(byReceiveRealData, 7)
                                    .equals("80"))) {

                        boolean isTimeout = false;
                        byte[] byReceiveDataWaitTime = new byte[1024];
                        long waitTimeStart = SystemClock.elapsedRealtime();
                        while (true) {

                            if (SystemClock.elapsedRealtime() - waitTimeStart > UsbApi.timeoutMs) {
                                isTimeout = true;
                                break;
                            }

                            clientBuffer.clear(); // clear previous data
                            userRequest.queue(clientBuffer,
                                    userReceiveByteArray.length);
                            request = waitRequest(usbDeviceConnection, UsbApi.timeoutMs);

                            // Unlike in transceive, null needs no separate test because it also
                            // differs from userRequest.
                            if (request != userRequest) {
                                continue;
                            }

                            byReceiveDataWaitTime = clientBuffer.array();

                            if ((byReceiveDataWaitTime != null)
                                    && (ResponseParser.parseLength(byReceiveDataWaitTime) > 0)
                                    && (HexUtil.byteToHex(byReceiveDataWaitTime, 0)
                                            .equals("80"))) {
                                break;
                            }

                            if (byReceiveDataWaitTime != null
                                    && ((ResponseParser
                                            .parseLength(byReceiveDataWaitTime)) == 0)
                                    && (HexUtil.byteToHex(
                                            byReceiveDataWaitTime, 7)
                                            .equals("80"))) {
                                waitTimeStart = SystemClock
                                        .elapsedRealtime();
                                continue;
                            }

                            if ((byReceiveDataWaitTime != null)
                                    && (HexUtil.toHexString(
                                            byReceiveDataWaitTime, 1)
                                            .equals("81"))) {
                                System.arraycopy(
                                        byReceiveDataWaitTime,
                                        0,
                                        icCCIDReceiveData,
                                        0,
                                        10);
                                totalSize = 10;
                                return totalSize;
                            }
                        }

                        if (isTimeout) {
                            totalSize = -3;
                            return totalSize;
                        }

                        // After polling, only the first 10 bytes of the ending frame, its header,
                        // are copied and 10 is returned, whatever length the frame carries.
                        ResponseParser.parseLength(byReceiveDataWaitTime);
                        System.arraycopy(byReceiveDataWaitTime, 0,
                                icCCIDReceiveData, 0, 10);
                        totalSize = 10;

                        Log.d("USBApi", "receiveData(hasWait) : "
                                + HexUtil.toHexString(icCCIDReceiveData,
                                        10));

                    } else {
                        // Outside the polling case, a zero length copies the 10-byte header
                        // itself, and a positive length copies the payload from index 10 if it
                        // fits.
                        if (receiveRealDataLength == 0) {
                            System.arraycopy(byReceiveRealData, 0,
                                    icCCIDReceiveData, 0, 10);
                            totalSize = 10;
                            Log.d("USBApi", "receiveData(queryCCID) : "
                                    + HexUtil.toHexString(icCCIDReceiveData,
                                            totalSize));
                        } else {
                            if (!fitsCopy(byReceiveRealData, 10,
                                    icCCIDReceiveData, receiveRealDataLength)) {
                                totalSize = -4;
                                return totalSize;
                            }
                            System.arraycopy(byReceiveRealData, 10,
                                    icCCIDReceiveData, 0, receiveRealDataLength);
                            totalSize = receiveRealDataLength;
                            Log.d("USBApi", "receiveData(normal) : "
                                    + HexUtil.toHexString(icCCIDReceiveData,
                                            receiveRealDataLength));
                        }
                    }
                }
            } else {
                // -6 when another request completes or the untimed wait returns null.
                totalSize = -6;
                return totalSize;
            }

            return totalSize;
        } catch (TimeoutException e) {
            // The timed-out read is cancelled and reaped before it is closed below, so the kernel
            // no longer holds it and the next exchange does not receive it.
            userRequest.cancel();
            usbDeviceConnection.requestWait();
            return -3;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // As in transceive, the queued read is cancelled and closed on every exit after it was
            // created.
            if (userRequest != null) {
                userRequest.cancel();
                userRequest.close();
            }
        }
        // Only the generic catch reaches here.
        return -5;
    }
}
