package com.renveZa.audioDevice;

/**
 * AutoMobileParamsAdapter在适配各阶段的回调
 */
public interface AutoMobileParamsAdapter$OnDialogListener {
    /**
     * 一组候选参数的成功率测试即将开始：回调方须打开设备，返回时设备已可用
     */
    void singleSuccessRateTestInit();

    /**
     * 换上了下一组候选参数
     */
    void updateSuccessRateTestParams();

    /**
     * 一组候选参数的成功率测试结束
     */
    void singleSuccessRateTestFinished();

    /**
     * 适配成功，选中的参数已设为正常使用的参数
     */
    void updateNormalTestParams();
}
