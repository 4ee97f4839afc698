/*
 * Relays TerminalController device-state callbacks to the log and a Handler. Presence changes,
 * plug changes and the wait-for-operation event post the callback's own name as text with what 0.
 * An unplug that carries a KSN posts what 2 with that KSN. Timeout, CRC, connection, key and
 * no-ack errors are only logged, never sent.
 */
package com.rennetro.pos.listener;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormeza.util.Logger;
import com.zalratec.command.Listener;
import com.zalratec.command.TerminalController;

/**
 * 命令状态监听
 * 
 */
public final class CommandStateListener implements Listener {

	private Logger swiper;
	/**
	 * Set only through setCommandSender and not by the constructor, so it stays null until that
	 * call.
	 */
	private TerminalController commandSender;
	private Handler handler;

	/**
	 * 构造
	 */
	public CommandStateListener(Logger swiper,Handler handler) {
		this.swiper = swiper;
		this.handler = handler;
	}

	@Override
	public void onDevicePresent() {
		Log.e("CommandStateListener", "OnDevicePresent");
		Message msg = new Message();
		msg.obj = "OnDevicePresent";
		handler.sendMessage(msg);
	}

	public void setCommandSender(TerminalController commandSender) {
		this.commandSender = commandSender;
	}

	@Override
	public void onDeviceUnPlugWithKsn(String ksn) {
		Log.e("CommandStateListener", "OnDeviceUnPlug,ksn:" +ksn);
		// An empty KSN posts nothing, so every what-2 message carries a non-empty KSN.
		if(!ksn.equals("")) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = ksn;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onDeviceUnPresent() {
		Log.e("CommandStateListener", "OnDeviceUnPresent");
		Message msg = new Message();
		msg.obj = "OnDeviceUnPresent";
		handler.sendMessage(msg);
	}

	@Override
	public void onDeviceUnPlug() {
		Log.e("CommandStateListener", "OnDeviceUnPlug");
		Message msg = new Message();
		msg.obj = "OnDeviceUnPlug";
		handler.sendMessage(msg);
	}

	@Override
	public void onWaitingOper() {
		Log.e("CommandStateListener", "OnWaitingOper");
		Message msg = new Message();
		msg.obj = "OnWaitingOper";
		handler.sendMessage(msg);
	}

	@Override
	public void onTimeout() {
		Log.e("CommandStateListener", "OnTimeout");
	}

	@Override
	public void onCheckCRCErr() {
		Log.e("CommandStateListener", "OnCheckCRCErr");
	}

	@Override
	public void onConnectErr() {
		Log.e("CommandStateListener", "OnConnectErr");
	}

	@Override
	public void onKeyError() {
		Log.e("CommandStateListener", "OnKeyError");
	}

	@Override
	public void onNoAck() {
		Log.e("CommandStateListener", "OnNoAck");
	}

	@Override
	public void onDevicePlug() {
		Log.e("CommandStateListener", "OnDevicePlug");
		Message msg = new Message();
		msg.obj = "OnDevicePlug";
		handler.sendMessage(msg);
	}
}
