package com.rennetro.pos.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.cylalix.codec.HexUtil;
import com.lormeza.audio.LormeZaController;
import com.lormeza.util.Logger;
import com.lorrerex.audio.decode.ByteUtil;
import com.lorrerex.bluetooth.ReaderException;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.listener.CardSwiperListener;
import com.rennetro.pos.listener.CommandStateListener;
import com.zalratec.command.CommandResult;
import com.zalratec.command.TerminalController;

import zenmeza.qpos.packet.PosController;

/**
 * Reads the id of the reader being bound (AppConfig.posType) into AppConfig.terminalId, in the
 * form the sign-in and the card tasks read it, and tells the handler "getDeviceId", or
 * "未能获取到终端号" when the reader gives none or doesn't connect within 30 s.
 */
public class DeviceIdThread extends Thread {

	private Activity activity;
	private Handler handler;
	private Logger logger = Logger.getLogger(DeviceIdThread.class);
	/** How many 100 ms waits a Bluetooth reader gets to connect and tell its id. */
	private static final int CONNECT_WAITS = 300;

	public DeviceIdThread(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void run() {
		String deviceId = null;
		try {
			deviceId = readDeviceId();
		} catch (ReaderException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		if (deviceId == null || deviceId.equals("")) {
			msg.obj = "未能获取到终端号";
		} else {
			AppConfig.terminalId = deviceId;
			msg.obj = "getDeviceId";
		}
		handler.sendMessage(msg);
	}

	private String readDeviceId() throws ReaderException {
		if (AppConfig.posType.equals("Qpos")) {
			PosController.setTck(new byte[16]);
			AppConfig.qposDevice.queryStatus();
			return AppConfig.qposDevice.getTerminalNumber();
		} else if (AppConfig.posType.equals("Vpos")) {
			CommandStateListener listener = new CommandStateListener(logger, handler);
			AppConfig.vposController = new TerminalController(activity, listener);
			AppConfig.vposController.sessionKey = new byte[8];
			AppConfig.lormeZaController = LormeZaController.getInstance(activity, new CardSwiperListener(logger, handler));
			listener.setCommandSender(AppConfig.vposController);
			if (!AppConfig.vposController.detectDevice()) {
				return null;
			}
			CommandResult result = AppConfig.vposController.getPsamNo();
			return result.terminalNo == null ? null : ByteUtil.toHex(result.terminalNo);
		} else if (AppConfig.posType.equals("D180")) {
			return AppConfig.d180Reader.getTerminalNo();
		} else if (AppConfig.posType.equals("BlueVpos")) {
			CommandResult result = AppConfig.blueVposReader.readData();
			if (result == null || result.resultCode != 0) {
				return null;
			}
			return ByteUtil.toHexString(result.terminalNo, result.terminalNo.length);
		} else if (AppConfig.posType.equals("Xpos")) {
			int[] lens = new int[2];
			String[] str = new String[1];
			byte[] sn = new byte[8];
			byte[] emvAppData = new byte[9];
			int ret = AppConfig.posManager.getDeviceInfo(lens, str, sn, emvAppData);
			return ret == 0 ? HexUtil.toHex(sn) : null;
		} else if (AppConfig.posType.equals("MFpos")) {
			if (!Controler.posConnected()) {
				ConnectPosResult result = Controler.connectPos("");
				if (!result.bConnected) {
					return null;
				}
			}
			return Controler.ReadPosInfo2().sn;
		} else if (AppConfig.posType.equals("JHLMpos") || AppConfig.posType.equals("BlueBBPOS")) {
			// The reader's listener sets terminalId once the reader has told its id.
			for (int i = 0; AppConfig.terminalId == null || AppConfig.terminalId.equals(""); i++) {
				if (i == CONNECT_WAITS) {
					return null;
				}
				sleep100();
			}
			return AppConfig.terminalId;
		} else if (AppConfig.posType.equals("TYMPos") || AppConfig.posType.equals("TYPos")) {
			for (int i = 0; !AppConfig.whtyDevice.isConnected() || !AppConfig.tyConnected; i++) {
				if (i == CONNECT_WAITS) {
					return null;
				}
				sleep100();
			}
			String deviceId = AppConfig.whtyDevice.getDeviceInfo();
			return deviceId == null ? null : deviceId.toUpperCase();
		}
		return null;
	}

	private void sleep100() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
