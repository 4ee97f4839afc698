package com.renveZa.audioDevice;

import android.content.Context;
import android.os.Build;

import com.renveZa.config.PhonePrefer;
import com.renveZa.config.PhonePreferManager;
import com.renveZa.logs.O;
import com.renveZa.logs.TxtFileSaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 自动适配手机音频参数：依次换上各参数表中的参数和缺省参数，每组用空的普通请求与读卡器往返
 * TEST_ROUNDS次，选成功次数最多的一组（全部成功即停止）。成功次数达到PASS_ROUNDS时把它设为
 * 设备参数，并序列化保存到应用目录的adapterSuccess（AudioDevice.readAdapterResult读取）；
 * 每组的成绩写入SD卡上的测试报告。
 */
public class AutoMobileParamsAdapter {
    private static final int TEST_ROUNDS = 5;
    private static final int PASS_ROUNDS = 3;
    private static final String ADAPTER_RESULT_FILE_NAME = "adapterSuccess";

    private static AutoMobileParamsAdapter instance = null;

    private Context context;
    private AutoMobileParamsAdapter$OnDialogListener listener;
    private volatile boolean stopped;

    private AutoMobileParamsAdapter(Context context) {
        this.context = context;
    }

    /**
     * 单例；每次调用都换上给出的上下文（可以为null，此时结果不保存到文件）
     */
    public static synchronized AutoMobileParamsAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new AutoMobileParamsAdapter(context);
        }
        instance.context = context;
        return instance;
    }

    public void setListener(AutoMobileParamsAdapter$OnDialogListener listener) {
        this.listener = listener;
    }

    /**
     * 中止进行中的适配：关闭设备，打断当前收发
     */
    public void stop() {
        stopped = true;
        AudioDevice.getInstance().close();
    }

    /**
     * 执行适配，阻塞到结束
     *
     * @return 是否找到了可用的参数
     */
    public boolean startAdapte() {
        stopped = false;
        AudioDevice device = AudioDevice.getInstance();
        PhonePrefer original = device.getParams();
        TxtFileSaver report = new TxtFileSaver();
        report.kingOrder = true;
        report.create("adapter_report_" + Build.MODEL);

        PhonePrefer best = null;
        int bestSuccess = -1;
        for (PhonePrefer candidate : candidates()) {
            if (stopped) {
                break;
            }
            device.setParams(candidate);
            if (listener != null) {
                listener.updateSuccessRateTestParams();
                listener.singleSuccessRateTestInit();
            } else {
                device.open();
            }
            int success = 0;
            for (int i = 0; i < TEST_ROUNDS && !stopped; i++) {
                ReadResult result = device.interacte(AudioDevice.CMD_NORMAL_REQUEST, null);
                if (result != null && (result.flag == AudioDevice.OK || result.flag == AudioDevice.VOID_PACKAGE)) {
                    success++;
                }
            }
            device.close();
            if (listener != null) {
                listener.singleSuccessRateTestFinished();
            }
            O.d1("适配参数 " + candidate.phoneName + " 成功 " + success + "/" + TEST_ROUNDS);
            report.save(candidate.phoneName + "," + success + "/" + TEST_ROUNDS);
            if (success > bestSuccess) {
                best = candidate;
                bestSuccess = success;
            }
            if (success == TEST_ROUNDS) {
                break;
            }
        }

        boolean adapted = !stopped && best != null && bestSuccess >= PASS_ROUNDS;
        report.save(adapted ? "选用 " + best.phoneName : "适配失败");
        report.close();
        if (!adapted) {
            if (original != null) {
                device.setParams(original);
            }
            return false;
        }
        device.setParams(best);
        if (listener != null) {
            listener.updateNormalTestParams();
        }
        saveResult(best);
        return true;
    }

    /**
     * 候选参数：三张参数表中的全部机型参数，最后是缺省参数
     */
    private List<PhonePrefer> candidates() {
        List<PhonePrefer> list = new ArrayList<PhonePrefer>();
        list.addAll(PhonePreferManager.getPhonePreferList(PhonePreferManager.GU_SONG_GANG).values());
        list.addAll(PhonePreferManager.getPhonePreferList(PhonePreferManager.LI_GUANG_HUI_1).values());
        list.addAll(PhonePreferManager.getPhonePreferList(PhonePreferManager.LI_GUANG_HUI_2).values());
        list.add(PhonePrefer.getInstanceOfdefaultParams());
        return list;
    }

    private void saveResult(PhonePrefer result) {
        if (context == null) {
            return;
        }
        try {
            File file = new File(context.getFilesDir().getAbsolutePath()
                    + File.separator + ADAPTER_RESULT_FILE_NAME);
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(result);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
