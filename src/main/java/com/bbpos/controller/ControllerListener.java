package com.bbpos.controller;

import com.bbpos.connection.ErrorCode;
import com.bbpos.connection.OperationResult;
import com.bbpos.connection.WisePadControllerListener;

import java.util.Hashtable;
import java.util.List;

/**
 * Callbacks of BBDeviceController: the WisePadController callbacks, which the controller's device
 * delivers straight to this listener, plus the ones only BBDeviceController reports. All are
 * posted to the controller's handler.
 */
public interface ControllerListener extends WisePadControllerListener {
	void onStartTask();

	void onStopTask();

	void onResetTask();

	void onWaitingForCard(CheckCardModeSetting checkCardMode);

	void onReturnApduList(List<Hashtable<String, String>> apduList);

	void onReturnApduList(List<Hashtable<String, String>> apduList, boolean isSuccess);

	void onReturnOperationResult(OperationResult result, ErrorCode code, String data);

	void onReturnOperationResult(OperationResult result, String data);

	void onReturnOperationResult(OperationResult result, boolean isMonoCard);

	void onBTv4Disconnected();

	void onSerialDisconnected();

	void onDeviceReset();

	void onAudioReset();
}
