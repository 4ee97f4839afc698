/*
 * Holds static settings shared by every CardReader in the process: lengths that decide which
 * optional parameters swipe and PIN calls expect, the swipe P2 session state that swipe and
 * confirm calls update, the track trimming mode and the batch tag.
 */
package com.cylalix.d.reader;

/**
 * 设置读卡器的相关属性
 */
public final class ReaderSettings {
	
	//磁道数据模式，为0x01时去掉磁道密文尾部多余的f
	private static byte trackEncMode=0x01;
	
	public static byte  getTrackEncMode()
	{
		return trackEncMode;
	}

	public static void setTrackEncMode(byte trackEncMode)
	{
		ReaderSettings.trackEncMode = trackEncMode;
	}
	//刷卡指令的P2会话状态，默认为0（00）
	private static byte sessionState=0x00;
		
	public static byte getSessionState()
	{
		return sessionState;
	}

	public static void setSessionState(byte sessionState)
	{
		ReaderSettings.sessionState = sessionState;
	}
	
	/**
	 * Length in bytes; a String random must have twice this many hex characters.
	 */
	private static byte randomNumLength=0;
	
	public static byte getRandomNumLength()
	{
		return randomNumLength;
	}

	public static void setRandomNumLength(byte length)
	{
		ReaderSettings.randomNumLength= length;
	}
	
	private static byte downgradeFlagLength=0;

	public static byte getDowngradeFlagLength()
	{
		return downgradeFlagLength;
	}

	public static void setDowngradeFlagLength(byte length)
	{
		ReaderSettings.downgradeFlagLength = length;
	}
	
	private static byte pinTimeoutLength=0;

	public static byte getPinTimeoutLength()
	{
		return pinTimeoutLength;
	}

	public static void setPinTimeoutLength(byte length)
	{
		ReaderSettings.pinTimeoutLength=length;
	}
	
	private static byte pinRandomLength=0;

	public static byte getPinRandomLength()
	{
		return pinRandomLength;
	}

	public static void setPinRandomLength(byte length)
	{
		ReaderSettings.pinRandomLength = length;
	}
	
	private static byte spareLength=0;

	public static byte getSpareLength()
	{
		return spareLength;
	}

	public static void setSpareLength(byte length)
	{
		ReaderSettings.spareLength= length;
	}
	
	//获取批次流水号的tag值
	private static byte batchFlowTag=0x07;

	public static byte getBatchFlowTag()
	{
		return batchFlowTag;
	}

	public static void setBatchFlowTag(byte batchFlowTag)
	{
		ReaderSettings.batchFlowTag = batchFlowTag;
	}
}
