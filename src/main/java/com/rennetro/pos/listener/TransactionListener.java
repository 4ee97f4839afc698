package com.rennetro.pos.listener;

import android.util.Log;

import com.zalratec.command.Listener;

/**
 * The BlueVpos reader's callbacks. The transaction runs synchronously in SwipeCardTask3, so the
 * callbacks are only logged.
 */
public class TransactionListener implements Listener {

	private static final String TAG = "TransactionListener";

	@Override
	public void onDevicePresent() {
		Log.i(TAG, "OnDevicePresent");
	}

	@Override
	public void onDeviceUnPlugWithKsn(String ksn) {
		Log.i(TAG, "OnDeviceUnPlug,ksn:" + ksn);
	}

	@Override
	public void onDeviceUnPresent() {
		Log.i(TAG, "OnDeviceUnPresent");
	}

	@Override
	public void onDeviceUnPlug() {
		Log.i(TAG, "OnDeviceUnPlug");
	}

	@Override
	public void onWaitingOper() {
		Log.i(TAG, "OnWaitingOper");
	}

	@Override
	public void onTimeout() {
		Log.i(TAG, "OnTimeout");
	}

	@Override
	public void onCheckCRCErr() {
		Log.i(TAG, "OnCheckCRCErr");
	}

	@Override
	public void onConnectErr() {
		Log.i(TAG, "OnConnectErr");
	}

	@Override
	public void onKeyError() {
		Log.i(TAG, "OnKeyError");
	}

	@Override
	public void onNoAck() {
		Log.i(TAG, "OnNoAck");
	}

	@Override
	public void onDevicePlug() {
		Log.i(TAG, "OnDevicePlug");
	}
}
