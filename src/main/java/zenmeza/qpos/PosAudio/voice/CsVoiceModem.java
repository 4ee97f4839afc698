/*
 * Voice modem variant that sends each command as two encoded audio bursts: first a header
 * describing the PSK settings in use, then the command itself. The constructor switches the codec
 * to mode 1 and picks a pskTable row by device model. onStatus loads that row into the codec and
 * copies derived values into header, so read always announces the parameters the codec was given.
 */
package zenmeza.qpos.PosAudio.voice;

import android.content.Context;
import android.os.Build;

import zenmeza.qpos.log.ContextLogger;
import zenmeza.qpos.log.Logger;
import zenmeza.qpos.packet.ResponseListener;
import zenmeza.qpos.packet.ResponseUtil;

import java.util.HashMap;

public final class CsVoiceModem extends VoiceModem
{
	private Context context4;
	private HashMap modeTable;
	/**
	 * Each row holds 13 values, and a mode is a row index from 0 to 19. From row 2 on, rows come
	 * in pairs that differ only in the last value.
	 */
	private byte[][] pskTable = new byte[][] {
		{
			4, 8, 0, 1, 1, 0, 0, 1, 2, 6, 
			7, 12, 0
		}, {
			6, 9, 0, 4, 4, 0, 1, 3, 18, 29, 
			30, 50, 0
		}, {
			4, 8, 0, 2, 2, 0, 0, 1, 4, 12, 
			13, 20, 0
		}, {
			4, 8, 0, 2, 2, 0, 0, 1, 4, 12, 
			13, 20, 1
		}, {
			4, 8, 0, 4, 4, 0, 0, 1, 8, 24, 
			25, 40, 0
		}, {
			4, 8, 0, 4, 4, 0, 0, 1, 8, 24, 
			25, 40, 1
		}, {
			6, 12, 0, 2, 2, 0, 0, 1, 9, 18, 
			19, 32, 0
		}, {
			6, 12, 0, 2, 2, 0, 0, 1, 9, 18, 
			19, 32, 1
		}, {
			6, 12, 0, 4, 4, 0, 0, 1, 18, 37, 
			38, 64, 0
		}, {
			6, 12, 0, 4, 4, 0, 0, 1, 18, 37, 
			38, 64, 1
		}, {
			4, 8, 0, 1, 1, 0, 1, 1, 2, 6, 
			7, 12, 0
		}, {
			4, 8, 0, 1, 1, 0, 1, 1, 2, 6, 
			7, 12, 1
		}, {
			4, 8, 0, 2, 2, 0, 1, 1, 4, 12, 
			13, 20, 0
		}, {
			4, 8, 0, 2, 2, 0, 1, 1, 4, 12, 
			13, 20, 1
		}, {
			4, 8, 0, 4, 4, 0, 1, 1, 8, 24, 
			25, 40, 0
		}, {
			4, 8, 0, 4, 4, 0, 1, 1, 8, 24, 
			25, 40, 1
		}, {
			6, 12, 0, 2, 2, 0, 1, 1, 9, 18, 
			19, 32, 0
		}, {
			6, 12, 0, 2, 2, 0, 1, 1, 9, 18, 
			19, 32, 1
		}, {
			6, 12, 0, 4, 4, 0, 1, 1, 18, 37, 
			38, 64, 0
		}, {
			6, 12, 0, 4, 4, 0, 1, 1, 18, 37, 
			38, 64, 1
		}
	};
	/**
	 * Bytes 2 to 9 are overwritten by onStatus, which the constructor always calls, so only the
	 * leading 'C','U' survive from this initializer.
	 */
	private byte[] header = new byte[]
	{
		(byte)'C', (byte)'U', 6, 12, 0, 4, 4, 0, 0, 1
	};

	/**
	 * modeTable maps exact Build.MODEL strings to pskTable row indexes.
	 */
	public CsVoiceModem()
	{
		modeTable = new HashMap();
		codec.java_set_mode(1);
		modeTable.put("Lenovo A66t", Integer.valueOf(17));
		modeTable.put("ZTE U970", Integer.valueOf(17));
		modeTable.put("motorola ME865", Integer.valueOf(17));
		modeTable.put("ZTE N880E", Integer.valueOf(19));
		modeTable.put("HUAWEI T8600", Integer.valueOf(19));
		modeTable.put("C8500", Integer.valueOf(19));
		modeTable.put("LG-P970", Integer.valueOf(9));
		modeTable.put("Lenovo A366t", Integer.valueOf(19));
		modeTable.put("OMAP_SS", Integer.valueOf(9));
		modeTable.put("Coolpad W706", Integer.valueOf(19));
		modeTable.put("LT22i", Integer.valueOf(1));
		String model = Build.MODEL;

		if (modeTable.containsKey(model))
		{
			int mode = ((Integer)modeTable.get(model)).intValue();
			onStatus(mode);
			Logger.log((new StringBuilder(String.valueOf(model))).append(" using CS").append(mode).toString());
		}
		else
		{
			// Any model not in the table falls back to row 9.
			onStatus(9);
			Logger.log((new StringBuilder(String.valueOf(model))).append(" not in db, using CS9").toString());
		}

	}



	/**
	 * testcode, timeoutMS and greedy are ignored, and the method always returns 0.
	 */
	@Override
	public final int read(byte[] chars, int testcode, int timeoutMS, boolean greedy)
	{
		openDevice();

		Logger.log("CS:"+ResponseUtil.toHex(header));

		// The header is encoded and queued before the payload, so the player's single worker plays
		// them in that order. The codec is reset only after both are queued.
		byte[] out = codec.java_encode(header);
		player.play(out);
		out = codec.java_encode(chars);

		Logger.log("开始发送数据");
		player.play(out);
		codec.java_reset();
		return 0;
	}

	@Override
	public final boolean init(Context context, ResponseListener listener)
	{
		super.init(context, listener);
		context4 = context;
		return true;
	}


	@Override
	public final void release()
	{
		context4 = null;
		super.release();
	}

	@Override
	public final void onStatus(int mode)
	{
		byte a1 = pskTable[mode][0];
		byte a2 = pskTable[mode][1];
		byte a3 = pskTable[mode][2];
		byte a4 = pskTable[mode][3];
		byte a5 = pskTable[mode][4];
		byte a6 = pskTable[mode][5];
		byte a7 = pskTable[mode][6];
		byte a8 = pskTable[mode][7];
		byte a9 = pskTable[mode][8];
		byte a10 = pskTable[mode][9];
		byte a11 = pskTable[mode][10];
		byte a12 = pskTable[mode][11];
		byte vol_volume = pskTable[mode][12];
		// a7 (index 6) is not passed to the codec; it only goes into header[8].
		codec.java_set_psk_para(a1, a2, a3, a4, a5, a6, a8, a9, a10, a11, a12);
		// The first three values are scaled by 1.5 and truncated. For row 9 (6, 12, 0), header[2],
		// header[4] and header[6] become 9, 18 and 0, while header[3] and header[5] take 4 and 4.
		header[2] = (byte)(a1*1.5);
		header[3] = a4;
		header[4] = (byte)(a2*1.5);
		header[5] = a5;
		header[6] = (byte)(a3*1.5);
		header[7] = a6;
		header[8] = a7;
		header[9] = vol_volume;
		Logger.log((new StringBuilder("CSSTRING:")).append(ResponseUtil.toHex(pskTable[mode])).toString());
	}

	/**
	 * Sends the three bytes 'C','P','0' through read. Because read returns 0, the result is
	 * intToBytes(0).
	 */
	@Override
	public final byte[] sendTestData()
	{
		byte[] sending = new byte[]{'C', 'P', '0'};
		String str = ResponseUtil.toHex(sending);
		ContextLogger.log(context4, (new StringBuilder("s写入的数据：")).append(str).toString());
		Logger.log((new StringBuilder("写入的数据:")).append(str).toString());
		return ResponseUtil.intToBytes(read(sending, -1, 8, false));
	}


}
