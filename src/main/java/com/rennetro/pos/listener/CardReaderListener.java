package com.rennetro.pos.listener;

import android.app.Activity;
import android.os.Handler;

import com.bbpos.connection.bq;
import com.bbpos.connection.br;
import com.bbpos.connection.bs;
import com.bbpos.connection.bu;
import com.bbpos.connection.bv;
import com.bbpos.connection.bw;
import com.bbpos.connection.cb;
import com.bbpos.connection.cc;
import com.bbpos.connection.cd;
import com.bbpos.connection.ce;
import com.bbpos.connection.cf;
import com.bbpos.connection.ch;
import com.bbpos.connection.ci;
import com.bbpos.connection.ck;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * bb刷卡listener
 * 
 */
public final class CardReaderListener implements ck{

	/**
	 * Receives all status output: what 9 carries a display string, what 1 with "dealing" follows
	 * PIN handling.
	 */
	private Handler handler;
	/**
	 * Used to resolve the string resources posted to the handler.
	 */
	private Activity activity;
	
	public CardReaderListener(Handler handerPar,Activity activityPar){
		this.handler = handerPar;
		this.activity = activityPar;
	}

	@Override
	public void a() {
		com.bbpos.c.a_2.w();
		System.out.println("onBTv2Connected");
	}

	@Override
	public void a(int value, boolean flag) {
	}

	@Override
	public void a(bq batteryStatus) {

		// Any battery status posts the low-battery text; the value passed in is not checked.
		this.handler.sendMessage(this.handler.obtainMessage(9,"刷卡器电量不足"));
	}

	@Override
	public void a(br checkCardMode) {
	}

	@Override
	public void a(bs status, String message) {
	}

	@Override
	public void a(bs status, Hashtable decodeData) {
		// Each card-check status either posts a display string with what 9 or drives the reader
		// onward: ICC starts the EMV flow, MCR and TRACK2_ONLY start PIN entry.
		if (status == bs.NONE) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.no_card_detected)));
		} else if (status == bs.ICC) {
			Hashtable<String, Object> displayData = new Hashtable<String, Object>();
			displayData.put("emvOption", bw.START);
			displayData.put("checkCardMode",br.SWIPE_OR_INSERT);
			// Eight zero characters are appended, so serial "ABC" gives "ABC00000000"; an unset
			// field gives "null00000000".
			displayData.put("encPinKey",AppConfig.deviceSerial + "00000000");
			displayData.put("encDataKey",AppConfig.deviceVersion + "00000000");

			com.bbpos.c.a_2.g(displayData);
		} else if (status == bs.NOT_ICC) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.card_inserted)));
		} else if (status == bs.BAD_SWIPE) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.bad_swipe)));
		} else if (status == bs.MCR) {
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
			// String concatenation turns a missing track into the text "null".
			AppConfig.payerName = encTrack2 + encTrack3;
			Hashtable<String, Object> pinData = new Hashtable<String, Object>();
			// Same PIN entry setup as the TRACK2_ONLY branch; keep both in step.
			pinData.put("pinEntryTimeout", 120);
			System.out.println("onReturnCheckCardResult%$%^$"+"startPinEntry");
			com.bbpos.c.a_2.f(pinData);
			// pollCount becomes 2 once PIN entry is requested and 3 once c() starts the
			// transaction.
			AppConfig.pollCount = 2;
		} else if (status == bs.NO_RESPONSE) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.card_no_response)));
		} else if (status == bs.TRACK2_ONLY) {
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
			// This branch takes payerPhone from "mac" instead of from the tracks.
			AppConfig.payerPhone = (String) decodeData.get("mac");
			Hashtable<String, Object> pinData = new Hashtable<String, Object>();
			pinData.put("pinEntryTimeout", 120);
			com.bbpos.c.a_2.f(pinData);
			AppConfig.pollCount = 2;
		} else if (status == bs.USE_ICC_CARD) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.use_icc_card)));
		} else if (status == bs.TAP_CARD_DETECTED) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.tap_card_detected)));
		}
	}

	@Override
	public void a(bv value) {
	}

	@Override
	public void a(cb value, String message) {
	}

	@Override
	public void a(cc value, String message) {
	}

	@Override
	public void a(cd status, Hashtable result) {

		// Only ENTERED and NO_PIN continue with what 1; every other status posts its message with
		// what 9.
		if (status == cd.ENTERED) {
			// The result must hold "epb"; a missing key throws NullPointerException.
			AppConfig.payerId = ((String) result.get("epb")).toString();
			// 不输出PIN数据
			System.out.println("onReturnPinEntryResult");
			this.handler.sendMessage(this.handler.obtainMessage(1,"dealing"));
		} else if (status == cd.CANCEL) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.pin_canceled)));
		} else if (status == cd.TIMEOUT) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.pin_timeout)));
		} else if (status == cd.KEY_ERROR) {
			this.handler.sendMessage(this.handler.obtainMessage(9,activity.getString(R.string.key_error)));
		} else if(status == cd.NO_PIN){
			// With no PIN, sixteen F characters stand in for the PIN block, then processing goes
			// on as for ENTERED.
			AppConfig.payerId = "FFFFFFFFFFFFFFFF";
			this.handler.sendMessage(this.handler.obtainMessage(1,"dealing"));
		}
	}

	@Override
	public void a(ce inputType) {
		// The input type is ignored; only pollCount is reset to 2.
		AppConfig.pollCount = 2;
		ce keypad = ce.KEYPAD;
	}

	@Override
	public void a(cf value) {
	}

	@Override
	public void a(ch value) {
	}

	@Override
	public void a(ch value, String message) {
	}

	@Override
	public void a(ci value) {
	}

	@Override
	public void a(String text) {
	}

	@Override
	public void a(ArrayList list) {
	}

	@Override
	public void a(Hashtable deviceInfoData) {
		System.out.println("onReturnDeviceInfo"+deviceInfoData.toString());
		// 先判断获得的终端号是否为空
		AppConfig.payerAddress = "0000"+((String) deviceInfoData.get("pinKsn")).toString();
		if (!(AppConfig.payerAddress.equals("")))
			this.handler.sendMessage(this.handler.obtainMessage(51,"getDeviceId"));
		else
			this.handler.sendMessage(this.handler.obtainMessage(9,"未能获取到终端号"));
	}

	@Override
	public void a(boolean flag) {
	}

	@Override
	public void a(boolean flag, String message) {
	}

	@Override
	public void a(boolean flag, Hashtable data) {
		// The data must hold "mac", else NullPointerException.
		AppConfig.payerPhone = ((String) data.get("mac")).toString();
	}

	@Override
	public void b() {
	}

	@Override
	public void b(String text) {
	}

	@Override
	public void b(Hashtable data) {
	}

	@Override
	public void b(boolean flag) {
	}

	@Override
	public void b(boolean flag, String message) {
	}

	@Override
	public void c() {
		// Reads AppConfig.expiryDate and emvCore at call time, so both must be set before the
		// reader calls c().
		com.bbpos.c.a_2.a(AppConfig.expiryDate,"0","156",AppConfig.emvCore,new bu[]{bu.YUAN});
		AppConfig.pollCount = 3;
	}

	@Override
	public void c(String text) {
	}

	@Override
	public void c(boolean flag) {
	}

	@Override
	public void d() {
		com.bbpos.c.a_2.B();
	}

	@Override
	public void d(String str) {
		// All four tags must be present, else NullPointerException; lastCommand and payerId are
		// stored upper-cased.
		Hashtable decodeData = com.bbpos.c.a_2.k(str);
		AppConfig.payerName = ((String) decodeData.get("encTrack2Eq")).toString();
		AppConfig.lastCommand = ((String) decodeData.get("df823e")).toString().toUpperCase();
		AppConfig.track2 = ((String) decodeData.get("5f34")).toString();
		AppConfig.payerId = ((String) decodeData.get("99")).toUpperCase().toString();
		// Sent only after the tag values have been stored.
		com.bbpos.c.a_2.i("8A023030");
	}

	@Override
	public void d(boolean flag) {
	}

	@Override
	public void e() {
	}

	@Override
	public void e(String text) {
	}

	@Override
	public void f() {
	}

	@Override
	public void g() {
		System.out.println("onRequestFinalConfirm");
		// Always confirms, without asking the user.
		com.bbpos.c.a_2.g(true);
	}

	@Override
	public void h() {
	}

	@Override
	public void i() {
	}

	@Override
	public void j() {
	}
}
