package com.cylalix.audio.core.model;

import java.io.Serializable;

/** 
 * @ClassName: MobileConfig 
 * @Description: 移动配置
 */
public final class MobileConfig implements Serializable {

	/**
	 * One device profile filled from the config XML. Numeric settings are kept as strings, and
	 * applyConfig treats "n" as "leave unchanged".
	 */
	public String factory; //厂商
	public String model;
	
	/**
	 * These are parsed with Integer.valueOf in AgentUtil.applyConfig, so any value other than null
	 * or "n" must be a decimal integer or the parse throws.
	 */
	public String minAmplitude, pcmBuffer, sampleRate, responseDelayFir,
			timeout, playDelay; //最小音量,PCM_BUFFER,采样频率,响应延迟,超时
	public String initTrackArgs; 
	
	public int baudrate; //波特率
	
	public String deviceType; //设备类型
	
	public String support3675Only, maxAmplitude, responseDelay, responsePreLength,
			preLength, endLength;
	
	public String immediate;
	
	private String targetClass, configClass, mobileConfigClass; //类别,配置,移动配置类
	
	/**
	 * Configs with this flag set are skipped by findDevice, and openSession applies no baud or
	 * tuning changes to them.
	 */
	private boolean defaultSDK; //默认sdk
	
	
	public void setTargetClass(String paramString) {
		this.targetClass = paramString;
	}

	public void setDefaultSDK(boolean paramBoolean) {
		this.defaultSDK = paramBoolean;
	}

	public boolean isDefaultSDK() {
		return this.defaultSDK;
	}

	/**
	 * Raises any numeric value below 10 to "10" and writes it back to the field, so this getter
	 * changes state. For example, "4" becomes "10", while "n" or null is returned unchanged.
	 */
	public String getPreLength() {
		try {
		    Integer localInteger = Integer.valueOf(this.preLength);
		    if (localInteger.intValue() < 10)
			this.preLength = "10";
		} catch (Exception localException) {
			// 非数字时保留原值
		}
		return this.preLength;
	}

	public void setConfigClass(String paramString) {
		this.configClass = paramString;
	}

	public String getTargetClass() {
		return this.targetClass;
	}

	public void setMobileConfigClass(String paramString) {
		this.mobileConfigClass = paramString;
	} 

	public String getConfigClass() {
		return this.configClass;
	}

	public String getMobileConfigClass() {
		return this.mobileConfigClass;
	}

	@Override
	public String toString() {
		return "MobileConfig [deviceType="+deviceType+", factory=" + this.factory + ", model=" + this.model + ", MinAmplitude="
				+ this.minAmplitude + ", PCMBuffer=" + this.pcmBuffer + ", SampleRate=" + this.sampleRate
				+ ", ResponseDelayFir=" + this.responseDelayFir + ", Timeout=" + this.timeout + ", PlayDelay="
				+ this.playDelay + ", InitTrackArgs=" + this.initTrackArgs + ", _support_3675_only=" + this.support3675Only
				+ ", MaxAmplitude=" + this.maxAmplitude + ", ResponseDelay=" + this.responseDelay
				+ ", ResponsePreLength=" + this.responsePreLength + ", PreLength=" + this.preLength
				+ ", EndLength=" + this.endLength + ", Baudrate=" + this.baudrate + ", immediate=" + this.immediate
				+ ", targetClass=" + this.targetClass + ", configClass=" + this.configClass + ", mobileConfigClass="
				+ this.mobileConfigClass + ", defaultSDK=" + this.defaultSDK + "]";
	}

}
