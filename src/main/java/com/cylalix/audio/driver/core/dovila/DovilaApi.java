/*
 * Static facade over a single DecodeManager that sends command bytes and receives reply bytes as
 * audio tones. initSDK2 must run first: it stores baudrate and sample rate, recomputes the
 * ToneEncoder preamble and tail lengths, creates the driver once and keeps its start status in
 * lastStatus. transCommand2 only reaches the driver while lastStatus is 1, which initAudio2 sets
 * and which uninitAudio2 or a failed sample-rate change turns to -4. The remaining setters write
 * shared Config2 or ToneEncoder fields.
 */
package com.cylalix.audio.driver.core.dovila;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.decode.DecodeManager;
import com.cylalix.audio.driver.core.decode.ToneEncoder;
import com.cylalix.audio.driver.core.util.Config2;
import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.audio.driver.core.util.Logger;

public final class DovilaApi {

    /**
     * 外部状态变量
     */
    private static boolean initialized = false;
    /**
     * Status that sendCommand returns when it is not 1; it stays -9 until initSDK2 stores the
     * result of startDecoder.
     */
    private static int lastStatus = -9;

    /**
     * 内部状态变量
     */
    private static boolean cmdPrefix = false;
    private static int sampleRate = 44100;
    /**
     * 0 and 3 are the only values for which setPreLength2 and setEndLength2 rescale the encoder
     * lengths.
     */
    private static int baudrate = 0;
    /**
     * Built by the first initSDK2 and reused by every later call, including repeated initSDK2
     * calls after a failed start.
     */
    private static DecodeManager driver = null;

    /* ======================================内部数据操作部分=================================== */

    /**
     * 设置编码的前后引导串长度
     *
     * @param baudrate 波特率
     */
    private static void setEncodePreLength2(int baudrate) {
        Logger.debug("DovilaApi", " call setEncodePreLength(" + baudrate + ") ");
        setPreLength2(ToneEncoder.bitScaleA);
        setEndLength2(ToneEncoder.bitScaleB);
    }

    /**
     * 内部改变波特率的实现方法
     *
     * @param baudrate 波特率
     * @return true:成功,false:失败
     */
    public static synchronized boolean changeBaudrate2(int baudrate) {
        Logger.debug("DovilaApi", " call changeBaudrate(" + baudrate + ")");
        boolean ok = false;
        // Baudrate and encoder lengths change only when the driver accepts the switch at the
        // current sample rate; with no driver it returns false and nothing changes.
        if (DovilaApi.driver != null) {
            if (DovilaApi.driver.changeBaudrate(baudrate, DovilaApi.sampleRate)) {
                DovilaApi.baudrate = baudrate;
                setEncodePreLength2(DovilaApi.baudrate);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * 内部改变采样率的实现方法
     *
     * @param sampleRate 采样率
     * @return true:成功,false:失败
     */
    private static synchronized boolean changeSampleRate2(int sampleRate) {
        Logger.debug("DovilaApi", " call changeSampleRate(" + sampleRate + ")");
        // Releases the audio first, so lastStatus is already -4 when initialized; it returns to 1
        // only if the driver reports 1 for the new rate.
        uninitAudio2();
        boolean ok = false;
        if (DovilaApi.driver != null) {
            // The new rate is stored even when the driver rejects it, so a later initSDK2 with the
            // same rate sees no difference and does not try the change again.
            DovilaApi.sampleRate = sampleRate;
            if (DovilaApi.driver.changeSampleRate(DovilaApi.baudrate, DovilaApi.sampleRate) == 1) {
                lastStatus = 1;
                ok = true;
            } else {
                lastStatus = -4;
            }
        }
        return ok;
    }

    /**
     * 内部设置发送指令的方法
     *
     * @param src      待编码指令
     * @param size     指令长度
     * @param response 用于返回接收到的数据(包括引导串，数据等所有解码数据)
     * @return 接收到的数据长度
     */
    private static synchronized int sendCommand(byte[] src, int size, byte[] response) {
        Logger.debug("DovilaApi", " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        int result = 0;

        // Any status other than 1, such as -4 after uninitAudio2, is returned unchanged in place
        // of a length.
        boolean audioOk = (lastStatus == 1);
        if (audioOk) {
            // Only these three rates reach the driver; any other stored rate yields -5.
            boolean sampleRateOk = (sampleRate == 44100 || sampleRate == 22050 || sampleRate == 11025);
            if (sampleRateOk) {
                Logger.debug("DovilaApi", "send->" + DataUtils.toHexString(src, src.length));
                // The driver fills response and returns the received length, which also bounds the
                // hex log of the reply.
                result = DovilaApi.driver.transmitCommand(src, size, response, DovilaApi.baudrate);
                Logger.debug("DovilaApi", "receive->" + DataUtils.toHexString(response, result));
            } else {
                result = -5;
            }
        } else {
            result = lastStatus;
        }
        return result;
    }
    /* ======================================外部接口操作部分=================================== */

    /**
     * <b>1. [userCommand = transCommand2(tempCommand, commandLen, resBuff);]</b><br>
     * 传送指令并获得返回数据
     *
     * @param src      待编码指令
     * @param size     指令长度
     * @param response 用于返回接收到的数据(包括引导串，数据等所有解码数据)
     * @return 接收到的数据长度
     */
    public static int transCommand2(byte[] src, int size, byte[] response) {
        Logger.debug("DovilaApi", " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        return sendCommand(src, size, response);
    }

    /**
     * <b>2. setMinAvailableAmplitude2()</b><br>
     * 设置最小可用振幅
     */
    public static void setMinAvailableAmplitude2() {
        Logger.debug("DovilaApi", " call setMinAvailableAmplitude(3000) ");
        // Writes the fixed 3000 into Config2.connectTimeoutMs, the same field
        // getMinAvailableAmplitude reads back.
        Config2.connectTimeoutMs = 3000;
    }

    /**
     * <b>3. getMinAvailableAmplitude()</b><br>
     * 获取最小可用振幅
     */
    public static int getMinAvailableAmplitude() {
        return Config2.connectTimeoutMs;
    }

    /**
     * <b>4. initSDK2(baudrate, sampleRate)</b><br>
     * 驱动初始化
     *
     * @param baudrate   波特率
     * @param sampleRate 采样率
     */
    public static void initSDK2(int baudrate, int sampleRate) {
        Logger.debug("DovilaApi", " call initSDK(" + baudrate + "," + sampleRate + ") ");

        try {
            // A fixed 100 ms pause comes before every call, including calls that only change
            // rates.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Until startDecoder returns 1, initialized stays false and each call repeats this path,
        // reusing any driver already built.
        if (!initialized) {
            DovilaApi.baudrate = baudrate;
            DovilaApi.setEncodePreLength2(DovilaApi.baudrate);
            DovilaApi.sampleRate = sampleRate;
            if (driver == null) {
                DovilaApi.driver = new DecodeManager(DovilaApi.sampleRate);
            }
            lastStatus = driver.startDecoder(baudrate, sampleRate);
            if (lastStatus == 1) {
                initialized = true;
            }
            Logger.debug("DovilaApi", "init:" + initialized);
        } else {
            // Once initialized, only the values that differ are switched and the driver is not
            // restarted.
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate2(baudrate);
            }
            if (DovilaApi.sampleRate != sampleRate) {
                changeSampleRate2(sampleRate);
            }
        }
    }

    /**
     * <b>5. setCmdPrefix2(cmdPrefix)</b><br>
     * 设置是否使用指令前缀
     *
     * @param cmdPrefix true:使用,false:不使用
     */

    public static void setCmdPrefix2(boolean cmdPrefix) {
        Logger.debug("DovilaApi", " call setCmdPrefix(" + cmdPrefix + ") ");
        // Stores the flag in Config2.autoGain.
        Config2.autoGain = cmdPrefix;
    }

    /**
     * <b>6. setTimeOut2(timeOut)</b><br>
     * 设置调用其他的方法的超时时长
     *
     * @param timeOut 接收数据时超时时长
     */
    public static void setTimeOut2(int timeOut) {
        Logger.debug("DovilaApi", " call setTimeOut(" + timeOut + ")");
        // Also sets how far uninitAudio2 backdates AudioUtils.lastTimestamp.
        Config2.readTimeoutMs = timeOut;
    }

    /**
     * <b>7. initAudio2()</b><br>
     * 初始化音频资源
     */
    public static void initAudio2() {
        Logger.debug("DovilaApi", " call initAudio()");
        // Does nothing before a successful initSDK2; afterwards lastStatus becomes 1 whatever
        // AudioUtils.startAudio returns.
        if (initialized) {
            Logger.debug("DovilaApi", "Do initSDK!");
            AudioUtils.startAudio();
            lastStatus = 1;
        }
    }

    /**
     * <b>8. setPreLength2(preLength)</b><br>
     * 设置前端补充引导串长度
     *
     * @param preLength 前端补充串长度
     */
    public static void setPreLength2(int preLength) {
        Logger.debug("DovilaApi", " call setPreLength(" + preLength + ") ");
        ToneEncoder.bitScaleA = preLength;
        // Example: preLength 100 gives preambleBits 184 at baudrate 0 and 735 at baudrate 3; any
        // other baudrate leaves preambleBits as it was.
        if (DovilaApi.baudrate == 0) {
            ToneEncoder.preambleBits = ToneEncoder.bitScaleA * 184 / 100;
        } else if (DovilaApi.baudrate == 3) {
            ToneEncoder.preambleBits = ToneEncoder.bitScaleA * 735 / 100;
        }
    }

    /**
     * <b>9. uninitAudio2()</b><br>
     * 释放音频资源
     */
    public static void uninitAudio2() {
        Logger.debug("DovilaApi", " call uninitAudio()");
        if (initialized) {
            Logger.debug("DovilaApi", "Do uninitSDK!");
            AudioUtils.stopAudio();
            // Clears the driver's retry count and backdates lastTimestamp by readTimeoutMs, e.g.
            // elapsed 10000 ms with a 3000 ms timeout stores 7000.
            driver.retryCount = 0;
            AudioUtils.lastTimestamp = SystemClock.elapsedRealtime() - Config2.readTimeoutMs;
            lastStatus = -4;
        }
    }

    /**
     * <b>10. setEndLength2(endLength)</b><br>
     * 设置尾部补充串长度
     *
     * @param endLength 后端补充串长度
     */
    public static void setEndLength2(int endLength) {
        Logger.debug("DovilaApi", " call setEndLength(" + endLength + ") ");
        ToneEncoder.bitScaleB = endLength;
        if (DovilaApi.baudrate == 0) {
            // Same scaling as setPreLength2 with integer division: endLength 50 gives 92 at
            // baudrate 0 and 367 at baudrate 3.
            ToneEncoder.tailSamples = ToneEncoder.bitScaleB * 184 / 100;
        } else if (DovilaApi.baudrate == 3) {
            ToneEncoder.tailSamples = ToneEncoder.bitScaleB * 735 / 100;
        }
    }

    /**
     * <b>11. clearStopFlag()</b><br>
     * 清除接收停止标识
     */
    public static void clearStopFlag() {
        Config2.keepAlive = false;
    }

    /**
     * <b>12. enableFlag()</b><br>
     * 启用编码日志
     */
    public static void enableFlag() {
        Config2.logEnabled = true;
    }

    /**
     * <b>13. setFileSaveMode2()</b><br>
     * 设置文件保存模式
     */
    public static void setFileSaveMode2() {
        Logger.debug("DovilaApi", " call setFileSaveMode(0)");
        Config2.defaultMode = 0;
    }
}
