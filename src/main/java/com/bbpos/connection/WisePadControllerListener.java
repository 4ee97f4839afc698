package com.bbpos.connection;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Callbacks of WisePadController. They are posted to the controller's handler, so they run on the
 * thread that first loaded the controller.
 */
public interface WisePadControllerListener {
	void onBTv2Connected();

	void onBTv2Detected();

	void onRequestSetAmount();

	void onBTv4Connected();

	void onBTv2ScanTimeout();

	void onBTv2Disconnected();

	void onRequestFinalConfirm();

	void onRequestClearDisplay();

	void onRequestTerminalTime();

	void onRequestCheckServerConnectivity();

	void onReturnKeyStatus(int keyIndex, boolean isDefaultKey);

	void onBatteryLow(BatteryStatus batteryStatus);

	void onWaitingForCard(CheckCardMode checkCardMode);

	void onReturnCheckCardResult(SwipeStatus status, String message);

	void onReturnCheckCardResult(SwipeStatus status, Hashtable decodeData);

	void onRequestDisplayText(DisplayMessage displayMessage);

	void onError(ErrorCode errorCode, String message);

	void onReturnPinTextResult(PinTextResult result, String pinText);

	void onReturnPinEntryResult(PinResult result, Hashtable data);

	void onRequestPinEntry(InputType inputType);

	void onReturnOperationResult(OperationResult result);

	void onReturnUpdateSettingResult(SettingStatus status);

	void onReturnReadSettingResult(SettingStatus status, String value);

	void onReturnTransactionResult(TransactionResult result);

	void onReturnBatchData(String data);

	void onRequestSelectApplication(ArrayList list);

	void onReturnDeviceInfo(Hashtable deviceInfo);

	void onReturnAmount(Hashtable data);

	void onReturnCancelCheckCardResult(boolean isSuccess);

	void onReturnLidStatus(boolean isClosed);

	void onReturnOnlineFlagResult(boolean isSuccess);

	void onReturnPrintResult(boolean isSuccess);

	void onReturnEncryptDataResult(boolean isSuccess, String data);

	void onReturnLogResult(boolean isSuccess, String data);

	void onReturnMacResult(boolean isSuccess, Hashtable data);

	void onReturnLog(String data);

	void onReturnEvents(String data);

	void onRequestOnlineProcess(String tlv);

	void onReturnSerial(String data);
}
