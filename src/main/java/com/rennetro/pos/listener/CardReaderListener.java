/*
 * Receives WisePadController callbacks from a card reader and turns them into Handler messages and
 * static AppConfig fields that the rest of the app reads. A connection starts card detection. A
 * chip card starts an EMV transaction, and its later requests set the amount, copy track, IC and
 * PIN data into AppConfig, and confirm online processing. A magnetic or track-2-only swipe stores
 * the encrypted tracks and asks for a PIN. The UI learns outcomes by what code: 9 carries a text
 * to show, 1 with "dealing" means a PIN block is stored, and 51 means a terminal id was read. Many
 * callbacks have empty bodies and are ignored.
 */
package com.rennetro.pos.listener;

import android.app.Activity;
import android.os.Handler;

import com.bbpos.connection.BatteryStatus;
import com.bbpos.connection.CheckCardMode;
import com.bbpos.connection.SwipeStatus;
import com.bbpos.connection.CurrencyCharacter;
import com.bbpos.connection.DisplayMessage;
import com.bbpos.connection.EmvStartOption;
import com.bbpos.connection.ErrorCode;
import com.bbpos.connection.PinTextResult;
import com.bbpos.connection.PinResult;
import com.bbpos.connection.InputType;
import com.bbpos.connection.OperationResult;
import com.bbpos.connection.SettingStatus;
import com.bbpos.connection.TransactionResult;
import com.bbpos.connection.WisePadControllerListener;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * bb刷卡listener
 * 
 */
public final class CardReaderListener implements WisePadControllerListener{

	/**
	 * Target of every message this listener posts; each message is built with obtainMessage and a
	 * what code plus a text.
	 */
	private Handler handler;
	/**
	 * Used only to load the string resources for the what-9 texts.
	 */
	private Activity activity;
	
	public CardReaderListener(Handler handerPar,Activity activityPar){
		this.handler = handerPar;
		this.activity = activityPar;
	}

	/**
	 * When a Bluetooth v2 link comes up, card detection starts at once with the reader's default
	 * settings.
	 */
	@Override
	public void onBTv2Connected() {
		com.bbpos.connection.WisePadController.startCheckCardDefault();
		System.out.println("onBTv2Connected");
	}

	@Override
	public void onReturnKeyStatus(int value, boolean flag) {
	}

	/**
	 * Low battery only posts a what-9 text; nothing in progress is stopped.
	 */
	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {

		this.handler.sendMessage(this.handler.obtainMessage(9,"刷卡器电量不足"));
	}

	@Override
	public void onWaitingForCard(CheckCardMode checkCardMode) {
	}

	/**
	 * The String overload is ignored; all status handling is in the Hashtable overload below.
	 */
	@Override
	public void onReturnCheckCardResult(SwipeStatus status, String message) {
	}

	/**
	 * Dispatches on the swipe status: ICC starts an EMV transaction, MCR and TRACK2_ONLY store the
	 * encrypted tracks and request a PIN, and the other matched statuses only post a what-9 text.
	 * A status not tested here posts nothing.
	 */
	@Override
	public void onReturnCheckCardResult(SwipeStatus status, Hashtable decodeData) {
		if (status == SwipeStatus.NONE) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.no_card_detected)));
		} else if (status == SwipeStatus.ICC) {
			// Each key string from AppConfig gets eight zero characters appended, so
			// AppConfig.pinKey and trackDataKey must be loaded before a card is inserted.
			Hashtable<String, Object> displayData = new Hashtable<String, Object>();
			displayData.put("emvOption", EmvStartOption.START);
			displayData.put("checkCardMode",CheckCardMode.SWIPE_OR_INSERT);
			displayData.put("encPinKey",AppConfig.pinKey + "00000000");
			displayData.put("encDataKey",AppConfig.trackDataKey + "00000000");

			// No amount is passed here; it is read later in onRequestSetAmount.
			com.bbpos.connection.WisePadController.startEmvTransaction(displayData);
		} else if (status == SwipeStatus.NOT_ICC) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.card_inserted)));
		} else if (status == SwipeStatus.BAD_SWIPE) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.bad_swipe)));
		} else if (status == SwipeStatus.MCR) {
			// 只输出字段名，避免卡号等敏感数据进入日志
			System.out.println("onReturnCheckCardResult%$%^$"+decodeData.keySet().toString());
			decodeData.get("formatID");
			decodeData.get("maskedPAN");
			decodeData.get("PAN");
			decodeData.get("expiryDate");
			decodeData.get("cardholderName");
			decodeData.get("ksn");
			decodeData.get("serviceCode");
			decodeData.get("track1Length");
			decodeData.get("track2Length");
			decodeData.get("track3Length");
			decodeData.get("encTracks");
			decodeData.get("encTrack1");
			String encTrack2 = (String) decodeData.get("encTrack2");
			String encTrack3 = (String) decodeData.get("encTrack3");
			decodeData.get("track1Status");
			decodeData.get("track2Status");
			decodeData.get("track3Status");
			decodeData.get("partialTrack");
			decodeData.get("productType");
			decodeData.get("finalMessage");
			decodeData.get("randomNumber");
			decodeData.get("encWorkingKey");
			// Plain concatenation, track 2 then track 3; a track missing from decodeData adds the
			// text "null" to the result.
			AppConfig.trackData = encTrack2 + encTrack3;
			Hashtable<String, Object> pinData = new Hashtable<String, Object>();
			// The value 120 goes to the reader under pinEntryTimeout; the entered PIN, a cancel or
			// a timeout comes back through onReturnPinEntryResult.
			pinData.put("pinEntryTimeout", 120);
			System.out.println("onReturnCheckCardResult%$%^$"+"startPinEntry");
			com.bbpos.connection.WisePadController.startPinEntry(pinData);
			// bbposStage becomes 2 once PIN entry is requested and 3 once c() starts the
			// transaction.
			AppConfig.bbposStage = 2;
		} else if (status == SwipeStatus.NO_RESPONSE) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.card_no_response)));
		} else if (status == SwipeStatus.TRACK2_ONLY) {
			decodeData.get("formatID");
			decodeData.get("maskedPAN");
			decodeData.get("PAN");
			decodeData.get("expiryDate");
			decodeData.get("cardholderName");
			decodeData.get("ksn");
			decodeData.get("serviceCode");
			decodeData.get("track1Length");
			decodeData.get("track2Length");
			decodeData.get("track3Length");
			decodeData.get("encTracks");
			decodeData.get("encTrack1");
			decodeData.get("encTrack2");
			decodeData.get("encTrack3");
			decodeData.get("track1Status");
			decodeData.get("track2Status");
			decodeData.get("track3Status");
			decodeData.get("partialTrack");
			decodeData.get("productType");
			decodeData.get("finalMessage");
			decodeData.get("randomNumber");
			decodeData.get("encWorkingKey");
			// As in the MCR branch, trackData holds the encrypted tracks.
			AppConfig.trackData = (String) decodeData.get("encTrack2") + (String) decodeData.get("encTrack3");
			Hashtable<String, Object> pinData = new Hashtable<String, Object>();
			pinData.put("pinEntryTimeout", 120);
			com.bbpos.connection.WisePadController.startPinEntry(pinData);
			AppConfig.bbposStage = 2;
		} else if (status == SwipeStatus.USE_ICC_CARD) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.use_icc_card)));
		} else if (status == SwipeStatus.TAP_CARD_DETECTED) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.tap_card_detected)));
		}
	}

	@Override
	public void onRequestDisplayText(DisplayMessage value) {
	}

	@Override
	public void onError(ErrorCode value, String message) {
	}

	@Override
	public void onReturnPinTextResult(PinTextResult value, String message) {
	}

	/**
	 * Only ENTERED and NO_PIN post what 1 with "dealing". Cancel, timeout and key error post a
	 * what-9 text and leave AppConfig.pinBlock as it was.
	 */
	@Override
	public void onReturnPinEntryResult(PinResult status, Hashtable result) {

		if (status == PinResult.ENTERED) {
			// The reader's encrypted PIN block arrives under the key "epb".
			AppConfig.pinBlock = ((String) result.get("epb")).toString();
			// 不输出PIN数据
			System.out.println("onReturnPinEntryResult");
			this.handler.sendMessage(this.handler.obtainMessage(1,"dealing"));
		} else if (status == PinResult.CANCEL) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.pin_canceled)));
		} else if (status == PinResult.TIMEOUT) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.pin_timeout)));
		} else if (status == PinResult.KEY_ERROR) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.key_error)));
		} else if(status == PinResult.NO_PIN){
			// With no PIN, pinBlock gets a fixed sixteen-character F value, and the same what-1
			// message follows as for an entered PIN.
			AppConfig.pinBlock = "FFFFFFFFFFFFFFFF";
			this.handler.sendMessage(this.handler.obtainMessage(1,"dealing"));
		}
	}

	@Override
	public void onRequestPinEntry(InputType inputType) {
		// The input type is ignored; only bbposStage is reset to 2.
		AppConfig.bbposStage = 2;
		InputType keypad = InputType.KEYPAD;
	}

	@Override
	public void onReturnOperationResult(OperationResult value) {
	}

	@Override
	public void onReturnUpdateSettingResult(SettingStatus value) {
	}

	@Override
	public void onReturnReadSettingResult(SettingStatus value, String message) {
	}

	/**
	 * Only stores the result and posts no message, so code that needs the outcome must read
	 * AppConfig.emvResult.
	 */
	@Override
	public void onReturnTransactionResult(TransactionResult value) {
		AppConfig.emvResult = value;
	}

	@Override
	public void onReturnBatchData(String text) {
	}

	@Override
	public void onRequestSelectApplication(ArrayList list) {
	}

	/**
	 * Builds the terminal id by prefixing "0000" to the reader's pinKsn, and posts what 51 when
	 * that id holds more than the prefix.
	 */
	@Override
	public void onReturnDeviceInfo(Hashtable deviceInfoData) {
		System.out.println("onReturnDeviceInfo"+deviceInfoData.toString());
		// 先判断获得的终端号是否为空
		AppConfig.terminalId = "0000"+((String) deviceInfoData.get("pinKsn")).toString();
		// Equal to "0000" only when pinKsn is empty: pinKsn "" gives "0000" and a what-9 failure
		// text, and any non-empty pinKsn passes.
		if (!(AppConfig.terminalId.equals("0000")))
			this.handler.sendMessage(this.handler.obtainMessage(51,"getDeviceId"));
		else
			this.handler.sendMessage(this.handler.obtainMessage(9,"未能获取到终端号"));
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean flag) {
	}

	@Override
	public void onReturnEncryptDataResult(boolean flag, String message) {
	}

	@Override
	public void onReturnMacResult(boolean flag, Hashtable data) {
		// The reader's MAC comes as "encData" (its KSN as "ksn").
		AppConfig.mac = ((String) data.get("encData")).toString();
	}

	@Override
	public void onBTv2Detected() {
	}

	@Override
	public void onReturnLog(String text) {
	}

	@Override
	public void onReturnAmount(Hashtable data) {
	}

	@Override
	public void onReturnLidStatus(boolean flag) {
	}

	@Override
	public void onReturnLogResult(boolean flag, String message) {
	}

	/**
	 * Called during an EMV run to supply the amount; only amount and transaction type vary, and
	 * the other arguments are fixed.
	 */
	@Override
	public void onRequestSetAmount() {
		// Reads AppConfig.amount and transactionType at call time, so both must be set before the
		// reader calls c().
		com.bbpos.connection.WisePadController.startTransaction(AppConfig.amount,"0","156",AppConfig.transactionType,new CurrencyCharacter[]{CurrencyCharacter.YUAN});
		AppConfig.bbposStage = 3;
	}

	@Override
	public void onReturnEvents(String text) {
	}

	@Override
	public void onReturnOnlineFlagResult(boolean flag) {
	}

	/**
	 * A Bluetooth v4 link starts swipe-or-insert detection instead of the default check used for
	 * v2.
	 */
	@Override
	public void onBTv4Connected() {
		com.bbpos.connection.WisePadController.startSwipeOrInsert();
	}

	/**
	 * Parses the reader's tag string into a table and copies four tag values into AppConfig
	 * fields.
	 */
	@Override
	public void onRequestOnlineProcess(String str) {
		// All four tags must be present, else NullPointerException; icData and pinBlock are
		// stored upper-cased.
		Hashtable decodeData = com.bbpos.connection.WisePadController.getTableFromString(str);
		// Overwrites any trackData left by a swipe branch with the value of tag 57.
		AppConfig.trackData = ((String) decodeData.get("57")).toString();
		AppConfig.icData = ((String) decodeData.get("df823e")).toString().toUpperCase();
		AppConfig.panSeqNo = ((String) decodeData.get("5f34")).toString();
		AppConfig.pinBlock = ((String) decodeData.get("99")).toUpperCase().toString();
		// Runs only after the four fields are stored, so they are already in AppConfig when the
		// reader answers this request.
		com.bbpos.connection.WisePadController.startEncryptedPin("8A023030");
	}

	@Override
	public void onReturnPrintResult(boolean flag) {
	}

	@Override
	public void onBTv2ScanTimeout() {
	}

	@Override
	public void onReturnSerial(String text) {
	}

	@Override
	public void onBTv2Disconnected() {
	}

	/**
	 * Always confirms: the online flag is set to true, with no check of amount or card data.
	 */
	@Override
	public void onRequestFinalConfirm() {
		System.out.println("onRequestFinalConfirm");
		com.bbpos.connection.WisePadController.setOnlineFlag(true);
	}

	@Override
	public void onRequestClearDisplay() {
	}

	@Override
	public void onRequestTerminalTime() {
	}

	@Override
	public void onRequestCheckServerConnectivity() {
	}
}
