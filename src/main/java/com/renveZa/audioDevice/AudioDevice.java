/*
 * Runs a half-duplex exchange with an external device over audio: each packet is played through
 * AudioTrack, and the reply is recorded with AudioRecord and decoded by the native parser. send
 * plays through write, which starts a RecordTask before or after playback depending on recPostion;
 * read then waits for that task to find the reply head and runs a ParseAudioData job under a
 * timeout. sendInQueues cuts wrapped data into 72-byte packages, sendWithRetryAndCheck tries each
 * up to three times around innerOpen and innerClose, and the recvInQueues methods gather
 * multi-group replies. Volatile flags and lock objects shared with the worker threads order these
 * steps, and close clears runFlag to stop them.
 */
package com.renveZa.audioDevice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.renveZa.config.Config;
import com.renveZa.config.PhonePrefer;
import com.renveZa.config.PhonePrefer$RecordPositon;
import com.renveZa.config.PhonePreferManager;
import com.renveZa.logs.CsvFileSaver;
import com.renveZa.logs.O;
import com.renveZa.logs.PCMFileSaver;
import com.renveZa.logs.UsableSdcardScaner;
import com.renveZa.nativeInterface.NativeAudioDataParser;
import com.renveZa.posAudioDevice.PosPackageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * 和音频设备通信的主类
 * <p>
 * 结合自适应类{@link AutoMobileParamsAdapter}可以自动适配手机的音频参数，
 * 适配过程在单线程池中异步执行
 */
public class AudioDevice implements Device {

    /**
     * 事件信号,表示执行指令成功
     */
    public static final int OK = 0;

    // 以下是音频参数的默认设定值
    /**
     * 采样率
     */
    private final int frequency = 44100;
    /**
     * Used only to size recBufSize in audioRecordInit; the AudioRecord itself is always created at
     * 44100 Hz.
     */
    private int recordFrequency = 44100;
    /**
     * 声道，单声道
     */
    private final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    /**
     * 录音声道，单声道
     */
    private final int recordChannelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    /**
     * 音频格式，16比特
     */
    private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 播放缓冲区大小
     */
    int playBufSize = 0;
    /**
     * 录音缓冲区大小
     */
    int recBufSize = 0;
    /**
     * RecordTask sets this when it finds a head and notifies wavHeadFoundCondition; send and
     * closeAllThread clear it, and read checks it after waking to tell success from timeout.
     */
    volatile boolean wavHeadFound;
    /**
     * 音频文件录制器
     */
    PCMFileSaver pcmFileSaver;
    /**
     * 音频解析文件录制器
     */
    CsvFileSaver csvFileSaver;
    /**
     * 信号量，等待解析出有效音频头部信息
     */
    Object wavHeadFoundCondition;
    /**
     * 是否已找到有效音频尾部
     */
    volatile boolean wavTailFound;
    /**
     * 是否已经开始录音
     */
    volatile boolean recordingFlag;
    /**
     * 设备是否打开中
     */
    volatile boolean runFlag;
    /**
     * Monitor pairing the adaptation thread with AudioDevice$AdapterHandler: the thread waits here
     * after posting RATE_TEST_INIT, and the handler notifies it once the device is open.
     */
    Object wait;
    /**
     * 音频采集工具
     */
    AudioRecord audioRecord;
    /**
     * 音频播放工具
     */
    AudioTrack audioTrack;
    /**
     * 读取音频数据的超时时间（毫秒）
     */
    int mReadWavTimeout;
    /**
     * 解析音频数据的超时时间（毫秒）
     */
    int mParseWavTimeout;

    /**
     * 提供多线程自适应方式的线程池（单线程执行模式）
     */
    private static ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * 检测开始
     */
    private static final int RATE_TEST_INIT = 0x01;
    /**
     * 是否正在自适应
     */
    volatile private boolean isAutoAdapterRunning;
    /**
     * Told when adaptation starts and ends; when it is null, adaptation also skips reopening the
     * device.
     */
    private AdapterListener mAdapterListener;
    /**
     * Created in the constructor; it handles RATE_TEST_INIT (1) on the constructing thread's
     * looper.
     */
    AudioDevice$AdapterHandler mAdapterHandler;
    /**
     * 开启多线程的环境
     */
    private ThreadGroup threadGroup;
    /**
     * Record, parse and play threads are all created in threadGroup, so closeAllThread can detect
     * and interrupt any of them.
     */
    private Thread recordThread = null;
    private Thread parceAudioDataThread = null;
    private Thread trackPlayThread = null;
    /**
     * 当前的录音任务
     */
    private AudioDevice$RecordTask recordTask;
    /**
     * 单例实例
     */
    static AudioDevice audioDevice = null;
    /**
     * notifyParamsChanged overwrites this, and it takes effect at the next audioRecordInit; a
     * minimum of 3584 with multiplier 2 gives recBufSize 7168.
     */
    private int recordBufferVolume = 2;// 录音缓冲区相对最小缓冲区的倍数
    /**
     * 手机设备的配置参数，默认选择通用型手机设备配置
     */
    private PhonePrefer phonePreference;

    /**
     * Set only through getInstance(Context); readAdapterResult, deleteAdapterResult and adaptation
     * need it.
     */
    private Context mContext;

    /**
     * 单例模式实例初始化
     */
    public AudioDevice() {
        // The lock objects and savers are created before anything uses them, and assigning the
        // static audioDevice makes every new instance replace the stored one.
        threadGroup = new ThreadGroup(this.toString());
        recordThread = null;
        parceAudioDataThread = null;
        trackPlayThread = null;
        pcmFileSaver = new PCMFileSaver();
        csvFileSaver = new CsvFileSaver();
        wavHeadFoundCondition = new Object();
        waitUtilRecordFinished = new Object();
        phonePreference = null;
        wait = new Object();
        setDefaultSyncTimeout();
        audioDevice = this;

        // Field initializers have already run, so hasApplyAudioParams is false here and preset 1
        // is always applied, which also pushes its values to the native parser.
        if (!hasApplyAudioParams) {
            setParams(PhonePreferManager.getPhonePrefer(1));
        }
        // Handler() binds to the current thread's looper, so the constructing thread needs one.
        mAdapterHandler = new AudioDevice$AdapterHandler(this);
    }

    /**
     * Releases any previous track, then builds a streaming 44100 Hz mono 16-bit track with four
     * times the minimum buffer; a minimum of 4096 gives playBufSize 16384, which TrackPlay also
     * uses as its minimum sample count.
     */
    private void audioPlayInit() {
        shutDownAudioTrack();// 关掉audioTrack

        playBufSize = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        O.d2("最小播放缓冲区为:" + playBufSize);
        playBufSize = playBufSize * 4;// 加大播放缓冲区
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                playBufSize, AudioTrack.MODE_STREAM);
        audioTrack.flush();
    }

    /**
     * Up to three attempts, releasing the previous recorder before each and stopping at the first
     * that reaches STATE_INITIALIZED. recBufSize is the minimum times recordBufferVolume, and
     * RecordTask reads that many samples per call. If all three fail, the last uninitialized
     * recorder stays and write reports AUDIO_RECORD_NOT_INIT.
     */
    private void audioRecordInit() {
        for (int i = 0; i < 3; i++) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            recBufSize = AudioRecord.getMinBufferSize(recordFrequency,
                    channelConfiguration, audioEncoding);
            O.d2("最小录音缓冲区为:" + recBufSize);
            recBufSize = recBufSize * recordBufferVolume;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    recordChannelConfiguration, audioEncoding, recBufSize);
            if (audioRecord != null) {
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {// 初始化成功则结束，否则重试
                    break;
                }
            }
        }
    }

    /**
     * Clearing recordingFlag ends RecordTask's loop at its next check; if any group thread is
     * alive, native analysis is stopped and every thread in the group is interrupted.
     */
    private void closeAllThread() {
        setIsRecording(false);
        wavHeadFound = false;
        if (threadGroup.activeCount() != 0) { // 若线程组中有活动线程，则结束之
            O.d2("读取线程组有线程运行，将结束之");
            NativeAudioDataParser.stopAnalysis();// 停止解析
            threadGroup.interrupt();
        } else {
            O.d2("读取线程组无线程运行中");
        }
    }

    /**
     * 在录音数据中查找数据头，从0开始每隔20个采样点检查一次
     *
     * @param rawData         录音数据源
     * @param rawDataByteSize 录音数据的长度
     * @return 如果无数据头则返回-1否则返回其出现的起始位置索引
     */
    final int findWavHead(short[] rawData, int rawDataByteSize) {
        // Checks samples 0, 20, 40 and so on by absolute value against minThresholdValueOfTopWave
        // and returns the first index that reaches it, so a peak only at sample 57 is missed while
        // one at 60 returns 60; it returns -1 once runFlag is cleared.
        boolean isFound = false;
        int i = 0;
        for (; i < rawDataByteSize; i += 20) {
            if (!runFlag) {
                break;
            }
            // 幅值达到阈值即认为找到数据头
            if (Math.abs(rawData[i]) >= phonePreference.minThresholdValueOfTopWave) {
                isFound = true;
                break;
            }
        }
        return isFound ? i : -1;
    }

    private boolean hasApplyAudioParams = false;
    private Activity activity = null;

    public static AudioDevice getInstance() {
        if (audioDevice == null) {
            audioDevice = new AudioDevice();
        }
        return audioDevice;
    }

    public static AudioDevice getInstance(Context context) {

        if (audioDevice == null) {
            audioDevice = new AudioDevice();
        }
        // The context is replaced on every call, so the last caller's context is the one used for
        // files and adaptation.
        audioDevice.mContext = context;
        return audioDevice;
    }

    private AudioDevice$State state = AudioDevice$State.FINISHED;

    private AudioDevice$State getState() {
        return state;
    }

    /**
     * 总设备关闭指令
     *
     * @see #innerClose()
     */
    @Override
    public int close() {
        // runFlag is cleared before closing, so read, the send and receive loops and the retry
        // loop see an interruption and stop instead of reopening the device.
        runFlag = false;
        return innerClose();
    }

    /**
     * 对音频设备通信过程结束的操作
     *
     * @return 总是返回0
     */
    private int innerClose() {
        // closeLock keeps concurrent closes from interleaving. Threads are stopped and registered
        // waiters woken before the track and recorder are released. Unlike close this keeps
        // runFlag, which lets sendWithRetryAndCheck call it between attempts.
        synchronized (closeLock) {
            O.d1(">> innerClose");
            closeAllThread();
            releaseAllLock();
            shutDownAudioTrack();
            shutDownAudioRecord();
            if (audioRecord != null) {
                audioRecord.release();
            }
            NativeAudioDataParser.stopAnalysis();
            O.d1(">> innerClose over!");
            return OK;
        }
    }

    private void notifyParamsChanged() {

        // Copies the record-timing fields into the device and hands every threshold and count to
        // the native parser; recordBufferVolume matters only at the next audioRecordInit.
        recPostion = phonePreference.recordPosition;
        doWaitUtilRecordBegan = phonePreference.doWaitUtilRecordBegan;
        recordBufferVolume = phonePreference.recordBufferVolume;
        advanceRecord = phonePreference.advanceRecord;
        NativeAudioDataParser.setAdapterParams(phonePreference.phoneName,
                phonePreference.isNeedConverseAnalasisWave,
                phonePreference.isNeedConverseOutputWave,
                phonePreference.headOneNumber, phonePreference.tailOneNumber,
                phonePreference.analysisAlgorithmId,
                phonePreference.minSampleNumOfWavOne,
                phonePreference.minSampleNumOfWavZero,
                phonePreference.minThresholdValueOfTopWave,
                phonePreference.maxThresholdValueOfBottomWave,
                phonePreference.getMinVoiceVolume(),
                phonePreference.valueIfOnlyHalfWave,
                phonePreference.outputNumberOfZero,
                phonePreference.isNotNeedCalcInflectionPoint,
                phonePreference.maxSampleNumOfWavOne,
                phonePreference.maxSampleNumOfWavZero);
    }

    /**
     * 等待捕获数据头后解析录音数据
     *
     * @return 解析结果
     */
    private ReadResult read() {
        O.d1("等待有效数据头捕获");

        ReadResult result;

        // --------检测是否被中断
        if (!runFlag) {
            result = new ReadResult(INTERRPUTED, null);
            return result;
        }

        // --------等待数据头捕获
        if (!wavHeadFound) {
            // The wait ends on a RecordTask notify or after mReadWavTimeout milliseconds, and a
            // timeout of 0 would wait without limit; the monitor joins lockList only after the
            // wait returns.
            synchronized (wavHeadFoundCondition) {
                try {
                    wavHeadFoundCondition.wait(mReadWavTimeout);// 等待录音线程捕获到有效波形头部信号
                    synchronized (lockList) {
                        lockList.add(wavHeadFoundCondition);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // runFlag separates a close, reported as INTERRPUTED, from a plain timeout, which stops
        // the threads and reports READ_WAV_TIMEOUT.
        if (!wavHeadFound) {// 若等待超时
            // --------检测是否被中断
            if (!runFlag) {
                result = new ReadResult(INTERRPUTED, null);
                return result;
            }
            O.d1("在" + mReadWavTimeout + "内未能独到有效数据头，读取数据超时了！");
            closeAllThread();
            result = new ReadResult(READ_WAV_TIMEOUT, null);
            return result;
        }
        // --------解析数据
        O.d1("音频解析开始");
        // Parsing runs on its own thread in threadGroup so get can bound it by mParseWavTimeout;
        // on timeout cancel(true) interrupts that thread before the threads are stopped.
        FutureTask<ReadResult> parseAndReadResult = new FutureTask<ReadResult>(
                new AudioDevice$ParseAudioData(this, recordTask));
        parceAudioDataThread = new Thread(threadGroup, parseAndReadResult);
        parceAudioDataThread.start();
        try {
            result = parseAndReadResult.get(mParseWavTimeout,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = new ReadResult(INTERRPUTED, null);
        } catch (ExecutionException e) {
            e.printStackTrace();
            result = new ReadResult(INTERRPUTED, null);
        } catch (TimeoutException e) {
            e.printStackTrace();
            parseAndReadResult.cancel(true);
            closeAllThread();
            return new ReadResult(PARSE_TIMEOUT, null);
        }
        // Every path that reaches parsing ends with the threads stopped, so the next send starts
        // from a stopped recorder.
        closeAllThread();
        O.d1("音频解析结束  isRecording:" + recordingFlag);
        return result;
    }

    /**
     * 启动录音线程
     */
    final void recordStart() {
        // Each call builds a fresh RecordTask in threadGroup; write calls this for the UP and DOWN
        // positions and TrackPlay calls it for MIDDLE.
        Utils.oldTime = SystemClock.elapsedRealtime();
        pcmFileSaver.create();
        // 启动录音线程
        recordTask = new AudioDevice$RecordTask(this);
        recordThread = new Thread(threadGroup, recordTask);
        recordThread.start();
    }

    /**
     * 普通请求码
     */
    public static final int CMD_NORMAL_REQUEST = 1;
    /**
     * sendWithRetryAndCheck wraps this with no data and sends it in place of the original package
     * after a failed or unqualified reply.
     */
    public static final int CMD_RESEND = 2;// 重传请求码
    /**
     * A reply with this code and zero groups counts as an empty acknowledgement and yields
     * VOID_PACKAGE.
     */
    public static final int CMD_RECEIVE_OK = 3;// 正确收到码

    /**
     * Decodes the reply to the last sent package and, for multi-group replies, keeps requesting
     * the next group with CMD_NORMAL_REQUEST, appending each group's core data to a 1024-byte
     * buffer. It returns CHECK_FAILED for an unqualified first package, VOID_PACKAGE for an empty
     * acknowledgement, PROTOCAL_ERR when core data cannot be extracted, and otherwise OK with the
     * combined bytes.
     */
    private ReadResult recvInQueues(byte[] firtsPackageBytes,
                                    AudioDevice$OnAudioDeviceRunListener onAudioDeviceRunListener, Activity activity) {
        ReadResult result = new ReadResult(OK, null);
        PosPackageHelper helper = new PosPackageHelper(firtsPackageBytes);
        ByteBuffer coreDataBuffer = ByteBuffer.allocate(1024);
        coreDataBuffer.clear();
        if (helper.isQualified()) {// 若接收到有效包
            if (helper.getEntireGroupNumber() == 0
                    && helper.getCommandCode() == CMD_RECEIVE_OK) { // 对发送方确认消息的为空响应，则当做无效响应
                result.flag = VOID_PACKAGE;
                result.data = null;
                return result;
            }

            // 有效的非空响应，则将其核心数据提取出来
            if (helper.getEntireGroupNumber() == 1) {// 若为单组数据，则直接提取核心数据
                int indexOfValidDataByte = helper.getCoreDataLength();
                if (indexOfValidDataByte > 0) {
                    if (helper.getCoreData(coreDataBuffer) < 0) { // 核心数据提取失败
                        result.flag = PROTOCAL_ERR;
                        return result;
                    }
                } else {// 无核心数据或核心数据长度出错
                    result.flag = PROTOCAL_ERR;
                    return result;
                }
                result.data = new byte[coreDataBuffer.position()];
                coreDataBuffer.flip();
                coreDataBuffer.get(result.data, 0, result.data.length);
            } else { // 若为多组数据，则接收其他后续组，并累计到核心数据里
                int indexOfValidDataByte;
                byte entireGroupNumber;
                byte currentGroupId;
                // Unlike the single-group case, a group with zero core bytes is allowed here and
                // only a negative length fails. Example: a reply saying 3 groups with id 1 leads
                // to another request, and a reply whose id is 3 ends the loop.
                do {
                    entireGroupNumber = helper.getEntireGroupNumber();
                    currentGroupId = helper.getCurrentGroupId();

                    indexOfValidDataByte = helper.getCoreDataLength();
                    if (indexOfValidDataByte > 0) {
                        if (helper.getCoreData(coreDataBuffer) < 0) { // 核心数据提取失败
                            result.flag = PROTOCAL_ERR;
                            return result;
                        }
                    } else if (indexOfValidDataByte < 0) {// 核心数据提取中出错
                        result.flag = PROTOCAL_ERR;
                        return result;
                    }

                    if (entireGroupNumber <= currentGroupId) {
                        result.data = new byte[coreDataBuffer.position()];
                        coreDataBuffer.flip();
                        coreDataBuffer.get(result.data, 0, result.data.length);
                        break;
                    }
                    // A failed fetch ends the loop with that failure as the result, dropping the
                    // data gathered so far.
                    ReadResult retryReceiveResult = sendInQueues(
                            CMD_NORMAL_REQUEST, null, onAudioDeviceRunListener,
                            activity);
                    if (retryReceiveResult.flag == OK) {
                        helper.setRawPackageData(retryReceiveResult.data);
                    } else {
                        result = retryReceiveResult;
                        break;
                    }
                } while (runFlag);
                // This replaces any result, including a completed one, whenever runFlag is false
                // after the loop.
                if (!runFlag) {
                    result = new ReadResult(INTERRPUTED, null);
                }
            }
        } else {// 若接收到无效包，则返回校验失败
            result.flag = CHECK_FAILED;
        }
        return result;
    }

    /**
     * Holds the monitors waiting threads register so releaseAllLock can wake them; send clears it
     * at the start of each exchange.
     */
    private LinkedList lockList = new LinkedList();

    private void releaseAllLock() {
        // Takes a snapshot under lockList and notifies each monitor outside it, so lockList is
        // never held while acquiring another monitor.
        Object[] locks;
        synchronized (lockList) {
            locks = lockList.toArray();
        }
        for (Object o : locks) {
            synchronized (o) {
                try {
                    o.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps the command and core data with the native framer, sends the frame one 72-byte package
     * at a time through sendWithRetryAndCheck, and stops at the first failure or when runFlag
     * clears. Example: a 144-byte frame gives two packages, and the returned result is the reply
     * to the last package sent, which interacte passes to recvInQueues.
     */
    private ReadResult sendInQueues(final int commandCode,
                                    final byte[] coreData,
                                    AudioDevice$OnAudioDeviceRunListener onAudioDeviceRunListener, Activity activity) {

        ReadResult result = null;
        int sendLen = coreData != null ? coreData.length : 0;
        byte[] sendBuffer = NativeAudioDataParser.wrap(coreData, sendLen,
                commandCode);
        int entireGroupNumber = sendBuffer.length / ENTIRE_PACKAGE_LEN;
        byte[] sendedPackage = new byte[ENTIRE_PACKAGE_LEN];

        if (sendBuffer == null || sendBuffer.length == 0) {
            result = new ReadResult(NO_INPUT, null);
        }
        for (int i = 0; sendBuffer != null && sendBuffer.length != 0; ) {
            System.arraycopy(sendBuffer, ENTIRE_PACKAGE_LEN * i, sendedPackage,
                    0, ENTIRE_PACKAGE_LEN);

            result = sendWithRetryAndCheck(sendedPackage, onAudioDeviceRunListener,
                    activity);
            if (result != null && result.flag == OK) {
                if (++i < entireGroupNumber && runFlag) {
                    continue;
                }
            }
            break;
        }
        if (!runFlag && result == null) {
            result = new ReadResult(INTERRPUTED, null);
        }
        return result;
    }

    /**
     * Makes up to three attempts, reopening the device before each and closing it after each
     * failed one; a good reply breaks out with the device left open. A send error or unqualified
     * reply becomes CHECK_FAILED when the send itself reported OK, a resend request gives
     * DEVICE_RECV_ERR, and a reply carrying CMD_NORMAL_REQUEST gives MUST_NOT_CMD_NORMAL_REQUEST.
     * After three failures the third flag is returned.
     */
    private ReadResult sendWithRetryAndCheck(byte[] fPackageBytes,
                                             AudioDevice$OnAudioDeviceRunListener onAudioDeviceRunListener, Activity activity) {
        final int MAX_RESEND_COUNT = 3;
        ReadResult result = null;
        byte[] toSendData = fPackageBytes;
        int i = 0;

        while (i < MAX_RESEND_COUNT && runFlag) {
            // 打开音频设备
            innerOpen();

            result = send(toSendData);
            PosPackageHelper resultHelper = new PosPackageHelper();
            resultHelper.setRawPackageData(result.data);
            O.d1("sendWithRetryAndCheck(): the return flag of send mission:"
                    + result.flag, "dataIO");
            if (result.flag != OK
                    || !(resultHelper.isQualified())) {
                ++i;
                if (result.flag == OK) {
                    result.flag = CHECK_FAILED;
                }
                // A read timeout keeps the current payload; any other failure switches it to a
                // wrapped CMD_RESEND for the remaining attempts.
                if (result.flag != READ_WAV_TIMEOUT) {
                    toSendData = NativeAudioDataParser.wrap(null, 0,
                            CMD_RESEND);
                }
            } else if (resultHelper.isRequireResend()) {
                ++i;
                result.flag = DEVICE_RECV_ERR;
            } else if (resultHelper.getCommandCode() == CMD_NORMAL_REQUEST) {
                ++i;
                result.flag = MUST_NOT_CMD_NORMAL_REQUEST;
            } else {
                break;
            }
            O.d1("sendWithRetryAndCheck(): the error flag after checked:"
                    + result.flag, "dataIO");
            // 关闭音频设备
            innerClose();
        }
        // result is null only when runFlag was already false before the first attempt.
        if (!runFlag && result == null) {
            result = new ReadResult(INTERRPUTED, null);
        }
        O.d1("sendWithRetryAndCheck(): the Final return flag of sendWithRetryAndCheck mission:"
                + result.flag, "dataIO");
        return result;
    }

    /**
     * RecordTask sets this at start, and closeAllThread clears it, which ends the recording loop.
     */
    final void setIsRecording(boolean isRecording) {
        O.d2("The flag 'isRecording' was changed from " + recordingFlag + " to " + isRecording);
        recordingFlag = isRecording;
    }

    private void setRecordFrequency(int recordFrequency) {
        this.recordFrequency = recordFrequency;
    }

    private void setUIContext(Activity act) {

        activity = null;
    }

    /**
     * 停止录音
     */
    final void shutDownAudioRecord() {
        // stop is called only while recording, and its exception is swallowed; release runs either
        // way, after which the recorder reports STATE_UNINITIALIZED and write refuses it until
        // innerOpen rebuilds it.
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            audioRecord.release();
        }
    }

    /**
     * 停止并释放音频播放器
     */
    private void shutDownAudioTrack() {
        // An initialized track is flushed and stopped first; release runs on every path, including
        // when flush or stop throws.
        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {// 关掉之前的audioTrack
                try {
                    audioTrack.flush();
                    audioTrack.stop();
                    audioTrack.release();
                } catch (Exception e) {
                    audioTrack.release();
                    e.printStackTrace();
                }
            } else {
                audioTrack.release();
            }

        }
    }

    /**
     * 1. 按录音位置参数启动录音<br>
     * 2. 调用播放设备写入音频数据<br>
     *
     * @param data 要发送的数据
     * @return 播放结果码
     */
    private int write(byte[] data) {
        return write(data, true);
    }

    /**
     * writeLock serializes playback, and innerOpen must already have created audioRecord and
     * audioTrack. For UP, recording starts before playback, optionally waiting for the record
     * thread's fourth read and pausing one second when advanceRecord is set; for MIDDLE, TrackPlay
     * starts it after playback; for DOWN, it starts here after a successful play. isNeedRecord
     * false skips the UP and DOWN starts.
     */
    private int write(byte[] data, boolean isNeedRecord) {
        synchronized (writeLock) {
            int retStatus = 0;
            // Ends any recording and parsing left from the previous exchange before a new one
            // starts.
            closeAllThread();
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                retStatus = AUDIO_RECORD_NOT_INIT;
            } else {
                // A released or failed track is rebuilt once; if it is still uninitialized, the
                // write returns AUDIO_TRACK_NOT_INIT.
                if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                    audioPlayInit();
                    if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
                        return AUDIO_TRACK_NOT_INIT;
                }
                if (isNeedRecord && recPostion == PhonePrefer$RecordPositon.UP) {
                    if (doWaitUtilRecordBegan) {//播放阻塞等待录音真正开始
                        synchronized (waitUtilRecordFinished) {
                            recordStart(); // Started under the lock, so the record task cannot notify before the wait.
                            try {
                                synchronized (lockList) {
                                    lockList.add(waitUtilRecordFinished);
                                }
                                // Skipping the wait when the device is closed keeps this unbounded
                                // wait from blocking; otherwise it ends on RecordTask's fourth
                                // read or on releaseAllLock from innerClose.
                                if (runFlag) {
                                    waitUtilRecordFinished.wait();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        recordStart(); // 播放前开始录音
                    }
                    if (advanceRecord) {// 等待1秒，再开始播放音频数据
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                int retInt;
                O.d1("开始播放音频");

                // 播放线程
                FutureTask<Integer> trackPlay = new FutureTask<Integer>(
                        new AudioDevice$TrackPlay(this, data));
                trackPlayThread = new Thread(threadGroup, trackPlay);
                trackPlayThread.start();
                try {
                    // get has no timeout, so write blocks until TrackPlay finishes; an exception
                    // from it becomes INTERRPUTED.
                    retInt = trackPlay.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    retInt = INTERRPUTED;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    retInt = INTERRPUTED;
                }
                retStatus = retInt;
                O.d1("播放音频结束 ret:" + retInt);
                if (retInt == OK && isNeedRecord && recPostion == PhonePrefer$RecordPositon.DOWN) {
                    recordStart();
                }

            }
            return retStatus;
        }
    }

    /**
     * Result codes carried in ReadResult.flag and write's return value: OK is 0, failures are
     * negative, and VOID_PACKAGE is positive to mark an empty acknowledgement.
     */
    public static final int CHECK_FAILED = -12;// 校验失败
    public static final int DATA_INCOMPLETE = -1;// 数据未完整收到

    public static final int MUST_NOT_CMD_NORMAL_REQUEST = -14;// 应答不能是普通请求码CMD_NORMAL_REQUEST

    public static final int PROTOCAL_ERR = -16;// 协议错误
    public static final int VOID_PACKAGE = 1000;// 空响应包
    /**
     * 发送包组的长度为72字节
     */
    public static final int ENTIRE_PACKAGE_LEN = 72;

    public static final int DEVICE_RECV_ERR = -13;// 设备要求重发

    public static final int NO_INPUT = -17;

    public static final int INTERRPUTED = -15;// 被中断

    public static final int DATA_LOST = -2;

    public static final int CAPTRUE_HEAD_FAILED = -3;

    public static final int READ_WAV_TIMEOUT = -4;// 读取超时
    public static final int AUDIO_RECORD_NOT_INIT = -5;
    public static final int PARSE_TIMEOUT = -6;
    public static final int AUDIO_RECORD_IS_STOP = -7;
    public static final int AUDIO_TRACK_NOT_INIT = -8;
    public static final int INPUT_ERROR = -9;
    public static final int WRITE_EXCEPTION = -10;
    public static final int CANNOT_PLAY_TRACK = -11; // 表示音频无法播出

    /**
     * 是否在播放音频之前录音
     */
    boolean advanceRecord = false;
    /**
     * 等待录音真正开始后再进行播放
     */
    boolean doWaitUtilRecordBegan = false;
    /**
     * 发送帧数据的异步操作等待录音开始锁
     */
    Object waitUtilRecordFinished;

    public AdapterListener getAdapterListener() {
        return mAdapterListener;
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.mAdapterListener = adapterListener;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * notifyParamsChanged copies this from the active PhonePrefer; UP starts recording before
     * playback, MIDDLE from the play thread after playback, DOWN after write sees a successful
     * play.
     */
    PhonePrefer$RecordPositon recPostion = PhonePrefer.defaultRecordPosition;// 录音开始的位置

    private Object writeLock = new Object();
    private Object closeLock = new Object();

    /**
     * Deserializes a PhonePrefer from the file adapterSuccess in the app's files directory and
     * returns null when the file is absent or on I/O or class errors. It needs mContext, so
     * getInstance(Context) must have run first; the result is not applied here.
     */
    public PhonePrefer readAdapterResult() {
        PhonePrefer resut = null;
        try {
            String ADAPTER_RESULT_FILE_NAME = "adapterSuccess";
            File file = new File(mContext.getFilesDir().getAbsolutePath()
                    + File.separator + ADAPTER_RESULT_FILE_NAME);
            if (file.exists()) {
                FileInputStream out = new FileInputStream(file);
                try {
                    ObjectInputStream s = new ObjectInputStream(out);
                    resut = (PhonePrefer) s.readObject();
                    s.close();
                } finally {
                    out.close();
                }
            } else {
                resut = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return resut;
    }

    /**
     * 循环发送普通请求码，接收多组数据包并合并其核心数据
     *
     * @param onAudioDeviceRunListener 运行监听
     * @param activity                 界面上下文
     * @return 返回包中的数据
     */
    public ReadResult recvInQueues(AudioDevice$OnAudioDeviceRunListener onAudioDeviceRunListener,
                                   Activity activity) {
        // Requests groups with CMD_NORMAL_REQUEST until a reply's group id reaches its group
        // count, appending core data and skipping groups that report zero length. A failed request
        // returns that failure, and a runFlag cleared by the end of the loop turns the result into
        // INTERRPUTED. Example: replies with ids 1, 2 and 3 of 3 make three requests and one
        // combined array.
        ReadResult result = new ReadResult(OK, null);
        PosPackageHelper infactResult = null;
        ByteBuffer coreDataBuffer = ByteBuffer.allocate(1024);
        coreDataBuffer.clear();

        do {
            ReadResult retryReceiveResult = sendInQueues(CMD_NORMAL_REQUEST,
                    null, onAudioDeviceRunListener, activity);
            if (retryReceiveResult.flag == OK) {
                if (infactResult == null) {
                    infactResult = new PosPackageHelper();
                }
                infactResult.setRawPackageData(retryReceiveResult.data);
                byte entireGroupNumber = infactResult.getEntireGroupNumber();
                byte currentGroupId = infactResult.getCurrentGroupId();

                int indexOfValidDataByte = infactResult.getCoreDataLength();

                if (indexOfValidDataByte != 0) {
                    if (infactResult.getCoreData(coreDataBuffer) < 0) { // 核心数据提取失败
                        result.flag = PROTOCAL_ERR;
                        return result;
                    }
                }

                if (entireGroupNumber <= currentGroupId) {
                    result.data = new byte[coreDataBuffer.position()];
                    coreDataBuffer.flip();
                    coreDataBuffer.get(result.data, 0, result.data.length);
                    break;
                }
            } else {
                result = retryReceiveResult;
                break;
            }
        } while (runFlag);
        if (!runFlag) {
            result = new ReadResult(INTERRPUTED, null);
        }
        return result;
    }

    public PhonePrefer getParams() {
        return phonePreference;
    }

    public void setLogcat(boolean isNeedInfoLog, boolean isNeedDataLog) {
        // Config.DEBUG_2 also gates the hex dumps in send and interacte.
        Config.DEBUG_1 = isNeedInfoLog;
        Config.DEBUG_2 = isNeedDataLog;
        NativeAudioDataParser.setLogcat(isNeedInfoLog, isNeedDataLog);
    }

    @Override
    public int open() {
        // runFlag is set only after the track and recorder have been rebuilt.
        innerOpen();
        runFlag = true;
        return 0;
    }

    /**
     * 内部打开设备
     *
     * @return 总是返回0
     */
    public synchronized int innerOpen() {
        // Synchronized with send on this instance. A recording thread still alive is joined before
        // the recorder is rebuilt, because its exit path shuts down whatever audioRecord holds and
        // would otherwise release the new one.
        O.d1(">> innerOpen");
        audioPlayInit();
        if (recordThread != null && recordThread.isAlive()) {
            O.d2("Record thread is alive ,so wait until it was killed!");
            try {
                recordThread.join();
                recordThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        audioRecordInit();
        O.d1(">> innerOpen over!");
        return 0;
    }

    public byte[] getSettingToChip() {
        // Returns the bytes decoded from the preference's MCU command hex string, or null when
        // there is no preference or no command.
        if (phonePreference != null) {
            String mHexString = phonePreference.getCommandToMCU();
            if (mHexString != null) {
                return Utils.parseHexBytesFromHexString(mHexString);
            }
        }
        return null;
    }

    /**
     * One request-reply round: sendInQueues delivers the command and core data, and on OK its last
     * reply package goes to the private recvInQueues, which may fetch further groups. A send
     * failure is returned unchanged.
     */
    public ReadResult interacte(int commandCode, byte[] coreData) {
        if (coreData != null) {
        } else {
            coreData = null;
        }
        ReadResult sendFlag = sendInQueues(commandCode, coreData, null,
                this.activity);
        ReadResult retryReceiveFlag = null;
        if (sendFlag.flag != OK) {
            retryReceiveFlag = sendFlag;
            O.d1("此次interact结束了  不成功 cmd:" + commandCode + " 错误码:"
                    + retryReceiveFlag.flag, "dataIO");
        } else {
            if (sendFlag.flag == OK) {
                retryReceiveFlag = recvInQueues(sendFlag.data, null,
                        this.activity);
                O.d1("##本轮交互返回码为:" + retryReceiveFlag.flag);

                if (retryReceiveFlag.data != null) {
                    O.d1("##本轮接收到有效数据 总长度为:" + retryReceiveFlag.data.length);
                }
                if (Config.DEBUG_2) {
                    if (retryReceiveFlag.data != null
                            && retryReceiveFlag.data.length >= 2) {
                        O.d2("##本轮接收到有效数据 内容为:" + Utils.bytesToHexString(retryReceiveFlag.data), "dataIO");
                        byte[] tmp = new byte[retryReceiveFlag.data.length - 2];
                        System.arraycopy(retryReceiveFlag.data, 0, tmp, 0, retryReceiveFlag.data.length - 2);
                    }
                }
            }

            O.d1("此次interact结束了 成功  cmd:" + commandCode, "dataIO");
        }

        return retryReceiveFlag;
    }

    /**
     * 播放一个数据包并读取设备的应答
     *
     * @param data 要发送的数据包
     * @return 读取结果
     */
    @Override
    public synchronized ReadResult send(byte[] data) {
        O.d1(">> send start");
        // Waiters from the previous exchange are forgotten, so releaseAllLock wakes only this
        // exchange's monitors.
        synchronized (lockList) {
            lockList.clear();
        }
        // The previous recording thread must finish before write starts a new one, since it shuts
        // down the recorder on exit.
        if (recordThread != null && recordThread.isAlive()) {
            O.d2("Record thread is alive ,so wait until it was killed!");
            try {
                recordThread.join();
                recordThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ReadResult result;
        if (data == null) {
            O.d1("发送的数据输入有误，请检查，哥们!");
            result = new ReadResult(INPUT_ERROR, null);
        } else {
            if (Config.DEBUG_2) {
                StringBuilder sendHex = new StringBuilder();
                for (byte b : data) {
                    sendHex.append(String.format("%02x ", b));
                }
                O.d2("##单次发送数据 :" + sendHex.toString(), "dataIO");
            }
            // Cleared before writing so read waits for this reply's head, not a flag left from the
            // last exchange.
            wavHeadFound = false;
            int writeResult = write(data);
            if (writeResult != OK) {
                result = new ReadResult(writeResult, null);
            } else {
                result = read();
                if (Config.DEBUG_2 && result != null && result.data != null) {
                    StringBuilder recvHex = new StringBuilder();
                    for (byte b : result.data) {
                        recvHex.append(String.format("%02x ", b));
                    }
                    O.d2("##单次接受 结果:" + result.flag + " 接受到数据 :"
                            + recvHex.toString(), "dataIO");
                }
                NativeAudioDataParser.clearAudioData();
            }
        }
        return result;
    }

    private AudioDevice$OnAudioDeviceChangedListener audioDeviceChangedlistener = null;

    public void setListener(AudioDevice$OnAudioDeviceChangedListener l) {
        this.audioDeviceChangedlistener = l;
    }

    public void setParams(PhonePrefer params) {
        // The listener runs before phonePreference is replaced, so getParams inside it still
        // returns the old preference.
        if (audioDeviceChangedlistener != null) {
            audioDeviceChangedlistener.onParamsChanged(params);
        }
        this.phonePreference = params;

        notifyParamsChanged();
        hasApplyAudioParams = true;
    }

    public void setSyncTimeout(int mParseWavTimeout, int mReadWavTimeout) {
        // Argument order is parse timeout first, then head-wait timeout, both in milliseconds.
        this.mParseWavTimeout = mParseWavTimeout;
        this.mReadWavTimeout = mReadWavTimeout;
    }

    /**
     * 设置默认的等待时间和解析时间
     */
    public void setDefaultSyncTimeout() {
        mParseWavTimeout = 4000;// 解析数据的超时时间四秒
        mReadWavTimeout = 3000;// 等待数据头的超时时间三秒
    }

    /**
     * 将解析超时时间和读取超时时间设为同一值
     *
     * @param findTimeout 超时时间（毫秒）
     */
    public void setAsyncTimeout(int findTimeout) {
        this.mParseWavTimeout = findTimeout;
        mReadWavTimeout = findTimeout;
    }

    public void startAutoAdapte() {
        // The job runs on the shared single-thread executor and works on the static audioDevice
        // rather than this instance.
        isAutoAdapterRunning = true;
        mExecutorService.execute(new Runnable() {
            private AutoMobileParamsAdapter adapter = null;

            @Override
            public void run() {

                if (audioDevice.getAdapterListener() != null) {
                    audioDevice.getAdapterListener().onStartAdapte();
                }
                adapter = AutoMobileParamsAdapter.getInstance(
                        audioDevice.getContext());
                adapter.setListener(new AutoMobileParamsAdapter$OnDialogListener() {

                    @Override
                    public void singleSuccessRateTestInit() {
                        // 通知主线程打开设备，并等待其完成
                        synchronized (wait) {
                            mAdapterHandler.sendEmptyMessage(RATE_TEST_INIT);
                            try {
                                wait.wait();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void updateSuccessRateTestParams() {
                    }

                    @Override
                    public void singleSuccessRateTestFinished() {

                    }

                    @Override
                    public void updateNormalTestParams() {
                    }

                });
                // startAdapte's boolean is the success flag logged here and reported to the
                // listener.
                boolean adapte = adapter.startAdapte();
                if (adapte) {
                    O.d1("自动适配过程已经结束，适配成功\n测试报告已经输出到SD卡中");
                } else {
                    O.d1("自动适配过程已经结束，适配失败");
                }

                // The device is reopened after adaptation only when an adapter listener is set.
                if (audioDevice.getAdapterListener() != null) {
                    audioDevice.getAdapterListener().onAdapteFinsh(adapte);
                    audioDevice.open();// 重新打开设备
                }
            }
        });

    }

    public void stopAdapter() {
        AutoMobileParamsAdapter adapter = AutoMobileParamsAdapter
                .getInstance(audioDevice.getContext());
        if (adapter != null) {
            adapter.stop();
        }
    }

    public boolean deleteAdapterResult() {
        // A missing file counts as deleted and returns true; otherwise the result of File.delete
        // is returned.
        String ADAPTER_RESULT_FILE_NAME = "adapterSuccess";
        File file = new File(mContext.getFilesDir().getAbsolutePath()
                + File.separator + ADAPTER_RESULT_FILE_NAME);
        if (file.exists()) {
            return file.delete();
        } else {
            return true;
        }
    }

    public void setSdcardPath() {
        // The directory is looked up only while it stays null, so each call scans again until one
        // is found, and the native log path is set only then.
        if (Config.fileSaveDirPath == null) {
            Config.fileSaveDirPath = UsableSdcardScaner
                    .lookForFileSaveDirPath();
            if (Config.fileSaveDirPath != null) {
                NativeAudioDataParser
                        .setLogSavePath(Config.fileSaveDirPath);
            }
        }
    }

}
