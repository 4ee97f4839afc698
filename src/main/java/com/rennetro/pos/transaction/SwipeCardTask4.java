/*
 * Runs one card-swipe transaction on a background thread. It picks a six-digit transaction code
 * from AppConfig.swipeFrom, reads the PSAM number, track, terminal number and PIN block from
 * AppConfig.d180Reader, and builds a MAC input and a request map. For the swipe and super-auth
 * screens the map goes to SignatureActivity instead of being sent; for repayment, transfer,
 * recharge and balance it is encrypted and POSTed, and the decrypted JSON reply decides the
 * outcome. runTransaction reports through its return value (null for success, "goSign", or an
 * error text), and onPostExecute turns that into an activity launch or a result on the host
 * activity.
 */
package com.rennetro.pos.transaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lorrerex.bluetooth.ReaderException;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.ResultOfDealActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.task.BaseTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are written by runTransaction on the background thread and read afterwards by
 * onPostExecute on the UI thread.
 */
public final class SwipeCardTask4 extends BaseTask {

	private Handler handler;
	
	private String lastLogNo;
	private String logNo;
	
	private String balance;

	private Activity hostActivity;
	
	/**
	 * Always at least 12 characters after the constructor pads it; it goes into CTXNAT and into
	 * the MAC input of every code except balance.
	 */
	private String transactionSeq;
	private String transactionCode;
	
	/**
	 * Concatenated MAC input; also forwarded to SignatureActivity on the success path.
	 */
	private String macMeta;
	private String cash;
	/**
	 * LinkedHashMap, so entries keep the order in which they are put; it is passed as a
	 * Serializable extra to SignatureActivity.
	 */
	private Map requestParams;

	public SwipeCardTask4(Activity act, Handler handler, String transactionSeq, String cash) {
		super(act);
		this.handler = handler;
		this.transactionSeq = transactionSeq;
		// left-pad with zeros to 12 digits
		for (int i = 0; i < 12 - transactionSeq.length(); i++) {
			// The bound uses the parameter's length, which stays fixed while the field grows, so
			// "1234" gets 8 zeros and becomes "000000001234"; a value of 12 or more characters is
			// left unchanged.
			this.transactionSeq = "0" +this.transactionSeq;
		}
		this.lastLogNo = null;
		this.cash = cash;
		this.hostActivity = act;
	}

	@Override
	protected Object doInBackground(Object... arg) {
		return runTransaction();
	}

	private String runTransaction() {
		// SwipeCardActivity and SuperAuthActivity2 share code 180001; later branches test
		// swipeFrom again rather than the code.
		if(AppConfig.swipeFrom.equals("RepayCreditCardActivity")){
			transactionCode = "180004";
		}else if(AppConfig.swipeFrom.equals("TransferActivity")){
			transactionCode = "180005";
		}else if(AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")){
			transactionCode = "180003";
		}else if(AppConfig.swipeFrom.equals("AccountBlanaceActivity")){
			transactionCode = "180002";
		}else if(AppConfig.swipeFrom.equals("SwipeCardActivity")){
			transactionCode = "180001";
		}else if (AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
			transactionCode = "180001";
		}
		
		requestParams = new LinkedHashMap();

		String errorMsg = null;
		String txseq = "000001";
		SimpleDateFormat sdfDate = new SimpleDateFormat("MMdd");
		SimpleDateFormat sdftime = new SimpleDateFormat("HHmmss");
		Date now = new Date();
		String time = sdftime.format(now);
		String date = sdfDate.format(now);
		// Keeps each field at an even length; with the values used here (code 6, txseq 6, HHmmss
		// 6, MMdd 4) none needs a zero.
		if ((transactionCode.length() % 2) != 0) {
			transactionCode = "0" + transactionCode;
		}
		if ((txseq.length() % 2) != 0) {
			txseq = "0" + txseq;
		}
		if ((time.length() % 2) != 0) {
			time = "0" + time;
		}
		if ((date.length() % 2) != 0) {
			date = "0" + date;
		}

		StringBuffer sb = new StringBuffer();

		// Tells the host handler to show the waiting-for-card state before any reader call blocks.
		Message message = new Message();
		message.obj = "OnWaitingOper";
		handler.sendMessage(message);
		// Cancellation is checked only here, before the reader is touched; once reading starts the
		// task runs to completion.
		if (isCancelled()) {
			System.out.println("isCancelled()***");
			errorMsg = "交易取消";
			return errorMsg;
		}
		try {
			String psamCardNo = AppConfig.d180Reader.getPsamCardNo();
			// An empty PSAM number aborts before any track or PIN is read.
			if (psamCardNo.equals("")) {
				errorMsg = "获取PSAM卡号出错";
				return errorMsg;
			}
			// hex-encode the PSAM card number, skipping its first two characters
			char[] psam = psamCardNo.toCharArray();
			for (int i = 2; i < psam.length; i++) {
				// Each character becomes the hex of its char code, so a number "AB123" yields
				// "31", "32", "33" and psamHex "313233".
				sb.append(Integer.toHexString(psam[i]));
			}
			String psamHex = sb.toString().toUpperCase();
			// Balance inquiry leaves the 12-digit transactionSeq out of the MAC input; all other
			// codes use code + transactionSeq + txseq + time + date + psamHex.
			if (AppConfig.swipeFrom
					.equals("AccountBlanaceActivity")) {
				macMeta = transactionCode + txseq +
						time + date + psamHex;
			} else {
				macMeta = transactionCode + transactionSeq + txseq +
						time + date + psamHex;
			}
			Log.i("a:",macMeta);
			// Preset so the catch below returns the swipe-failed text; any exception from
			// readTrack ends the task here.
			errorMsg = "刷卡失败";
			String track = "";
			try {
				if (AppConfig.swipeFrom
						.equals("AccountBlanaceActivity")) {
					track = AppConfig.d180Reader
							.readTrack(transactionSeq);
				} else {
					track = AppConfig.d180Reader
							.readTrack(transactionSeq);
				}
			} catch (Exception e) {
				return errorMsg;
			}
			String terminalNo = AppConfig.d180Reader
					.getTerminalNo();
			// An empty preferredDeviceNo accepts any terminal; otherwise a mismatch, including an
			// empty terminal number, is rejected before the empty check below.
			if(!AppConfig.preferredDeviceNo.equals("")){
				if(!AppConfig.preferredDeviceNo.equals(terminalNo)){
					return "此设备非首选设备，请使用首选设备";
				}
			}
			if (terminalNo.equals("")) {
				errorMsg = "获取终端号失败";
				return errorMsg;
			}
			// Preset for the same reason as above: a PIN-entry failure returns this text.
			errorMsg = "获取密码失败";
			String pin = "";
			try {
				pin = AppConfig.d180Reader
						.getPinBlock();
			} catch (Exception e1) {
				return errorMsg;
			}
			// For these two screens the task stops after building the map and computing the MAC,
			// returning "goSign" so onPostExecute opens SignatureActivity with the map.
			if (AppConfig.swipeFrom
					.equals("SwipeCardActivity")
					|| AppConfig.swipeFrom
							.equals("SuperAuthActivity2")) {
				if (transactionCode.equals("199006")) {
					requestParams.put("LOGNO",
							lastLogNo);
				}
				requestParams.put("IDFID",
						AppConfig.payChannelId);
				requestParams.put("TRANCODE",
						transactionCode);
				requestParams.put(
						"PHONENUMBER",
						SessionManager
								.getInstance(hostActivity)
								.getPhoneNumber());
				requestParams.put(
						"TERMINALNUMBER", terminalNo);
				requestParams.put("PCSIM", "获取不到");
				requestParams.put("APPTOKEN",
						"apptoken");
				requestParams.put("TRACK", track);
				requestParams.put("TPINBLK", pin);
				requestParams.put(
						"CHECKX",
						AppConfig.latitude);
				requestParams.put(
						"CHECKY",
						AppConfig.longitude);
				requestParams.put("TSEQNO",
						txseq);
				requestParams.put("CTXNAT",
						transactionSeq);
				requestParams.put("PSAMCARDNO",
						psamCardNo);
				requestParams.put("TTXNTM", time);
				requestParams.put("TTXNDT", date);
				// The MAC is computed by the reader over macMeta; a null or empty result fails the
				// transaction with the MAC-error text.
				String mac = AppConfig.d180Reader
						.calculateMac(macMeta);
				if (mac != null && !mac.equals("")) {
					requestParams.put("MAC", mac);
					if (AppConfig.swipeFrom
							.equals("SuperAuthActivity2")) {
						requestParams.put(
								"SUPPERCHK", "01");
					} else if (AppConfig.swipeFrom
							.equals("SwipeCardActivity")) {
						if (AppConfig.merType
								.equals("1")) {
							requestParams.put(
									"SPECIALFEETYPE",
									AppConfig.merType);
						}
					}
				} else {
					errorMsg = "计算MAC出错";
					return errorMsg;
				}
				// the request is sent after the signature step
				return "goSign";
			}else if(AppConfig.swipeFrom.equals("RepayCreditCardActivity")||AppConfig.swipeFrom.equals("TransferActivity") || 
					AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")){
				// Repayment, transfer and recharge first add their counterparty fields from
				// AppConfig, then the shared fields below.
				if(AppConfig.swipeFrom.equals("RepayCreditCardActivity")){
					requestParams.put("CARDNO1", AppConfig.repayCardNo);
					requestParams.put("PHONENUMBER_B", AppConfig.repayPhone);
				}else if(AppConfig.swipeFrom.equals("TransferActivity")){
					requestParams.put("PHONENUMBER_B", AppConfig.transferPhone);
					requestParams.put("CARDNO1", AppConfig.transferCardNo);
					requestParams.put("INCARDNAM", AppConfig.transferInName);
					requestParams.put("OUTCARDNAM", AppConfig.transferOutName);
					requestParams.put("OUT_IDTYP", AppConfig.transferIdTypeCode);
					requestParams.put("OUT_IDTYPNAM", AppConfig.transferIdTypeName);
					requestParams.put("OUT_IDCARD", AppConfig.transferIdNumber);
					
				}else if(AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")){
					requestParams.put("PHONENUMBER_B", AppConfig.rechargePhone);
				}
				requestParams.put("PHONENUMBER", SessionManager
						.getInstance(hostActivity)
						.getPhoneNumber());
				requestParams.put("TRANCODE",
						transactionCode);
				requestParams.put("TRACK", track);
				requestParams.put("TPINBLK", pin);
				requestParams.put(
						"CHECKX",
						AppConfig.latitude);
				requestParams.put(
						"CHECKY",
						AppConfig.longitude);
				requestParams.put("CTXNAT",
						transactionSeq);
				requestParams.put("POSTYPE",
						"1");
				requestParams.put("PSAMCARDNO",
						psamCardNo);
				requestParams.put(
						"TERMINALNUMBER", terminalNo);
				String mac = AppConfig.d180Reader
						.calculateMac(macMeta);
				// TSEQNO, TTXNTM, TTXNDT and MAC are added only once a MAC exists, so a failed MAC
				// returns before the map is complete.
				if (mac != null && !mac.equals("")) {
					requestParams.put("TSEQNO",
							txseq);
					requestParams.put("TTXNTM", time);
					requestParams.put("TTXNDT", date);
					requestParams.put("MAC", mac);
				} else {
					errorMsg = "计算MAC出错";
					return errorMsg;
				}
			}else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
				// Balance inquiry sends no CTXNAT or location, and its TSEQNO equals txseq.
				requestParams.put("TRANCODE",transactionCode);
				requestParams.put("PHONENUMBER",SessionManager.getInstance(hostActivity).getPhoneNumber());
				requestParams.put("TERMINALNUMBER", terminalNo);
				requestParams.put("PCSIM", "获取不到");
				requestParams.put("APPTOKEN", "apptoken");
				requestParams.put("CRDNO", "111111");
				requestParams.put("TRACK", track);
				requestParams.put("TPINBLK", pin);
				requestParams.put("TSEQNO", "000001");
				String mac = AppConfig.d180Reader.calculateMac(macMeta);
				if (mac == null || mac.equals("")) {
					return "计算MAC出错";
				}
				requestParams.put("MAC", mac);
				requestParams.put("PSAMCARDNO",psamCardNo);
				// Re-formatting now gives the same strings as time and date, since neither needed
				// padding.
				requestParams.put("TTXNTM",sdftime.format(now));
				requestParams.put("TTXNDT",sdfDate.format(now));
			}
			
			// The map is serialised to JSON and encrypted, and the transaction code is prefixed
			// unencrypted to the ciphertext in the single form field requestParam.
			String params = NetworkUtil.toJsonString(requestParams);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Md5Util.md5Hex("dynamicode");
			String requestEncodeParam = CryptoHelper.encrypt(params);
			nameValuePairs.add(new BasicNameValuePair("requestParam", transactionCode+requestEncodeParam));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				// Handler is told the request is in flight just before the POST.
				Message msg = new Message();
				msg.obj = "dealing";
				handler.sendMessage(msg);
				HttpPost httppost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = httpClient.execute(httppost);
				// Only HTTP 200 bodies are decrypted and parsed; any other status yields the
				// server-error text.
				if (response.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(response.getEntity(),"UTF-8");
					Md5Util.md5Hex("dynamicode");
					String responseDecodeParam = CryptoHelper.decrypt(result);
					JSONObject jsonObj = new JSONObject(responseDecodeParam);
					String string = jsonObj.get("RSPCOD").toString();
					// RSPCOD "00" is success; for 180002 the balance is taken from BALINF, and any
					// other code returns RSPMSG as the error.
					if (string != null && string.equals("00")) {
						if (transactionCode.equals("180002")) {
							balance = jsonObj.get("BALINF").toString();
						}
						// optString gives an empty string when LOGNO is absent, so success never
						// fails on a missing log number.
						logNo = jsonObj.optString("LOGNO");
						return null;
					} else {
						errorMsg = jsonObj.get("RSPMSG").toString();
					}
				} else {
					errorMsg = "服务器异常";
				}
			} catch (ClientProtocolException e) {
				Log.e("SwipeCardAsync", e.getMessage());
				errorMsg = "系统异常";
			} catch (IOException e) {
				Log.e("SwipeCardAsync", e.getMessage());
				errorMsg = "网络连接出错，请检查您的网络";
			} catch (JSONException e) {
				errorMsg = e.getMessage();
			} finally {
				// Runs on every outcome, including success returns, releasing the client's
				// connections.
				httpClient.getConnectionManager().shutdown();
			}
			return errorMsg;
		} catch (ReaderException ex) {
			errorMsg = ex.toString();
			return errorMsg;
		}
	}

	@Override
	protected void onPostExecute(final Object errorMsg) {
		super.onPostExecute(errorMsg);
		// Non-null results are either the cancel text, "goSign", or an error message; null means
		// the server accepted the transaction.
		if (errorMsg != null) {
			// Cancellation only shows a toast and finishes, setting no result for the caller.
			if (errorMsg.equals("交易取消")) {
				Toast.makeText(activity, (String) errorMsg,
						Toast.LENGTH_LONG).show();
				activity.finish();
			} else if (((String)errorMsg).equals("goSign")){
					// Request code 100 lets the host activity receive the signature screen's
					// outcome; the task returns here without finishing the activity.
					Intent intent = new Intent(activity,
							SignatureActivity.class);
					intent.putExtra("cash", cash);
					intent.putExtra("map", (Serializable)requestParams);
					activity.startActivityForResult(intent, 100);
					return;
			}  else {
				Log.e("SwipeCardAsync", (String) errorMsg);
				// The swipe screen shows failures on ResultOfDealActivity; every other screen
				// returns them to its caller.
				if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
					Intent intent = new Intent(activity,
							ResultOfDealActivity.class);
					intent.putExtra("result", false);
					intent.putExtra("msg", (String) errorMsg);
					activity.startActivity(intent);
					activity.finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra("LOGNO", "");
					intent.putExtra("result", (String) errorMsg);
					// Result code 101 marks failure; the message is in "result" and LOGNO is
					// empty.
					activity.setResult(101, intent);// 交易失败
					activity.finish();
				}
			}
		} else {
			if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
				Intent intent = new Intent(activity,
						SignatureActivity.class);
				intent.putExtra("map", (Serializable)requestParams);
				intent.putExtra("macMeta", macMeta);
				intent.putExtra("cash", cash);
				intent.putExtra("TRANCODE", transactionCode);
				if (transactionCode.equals("199006")) {
					intent.putExtra("LOGNO", lastLogNo);
				} else {
					intent.putExtra("LOGNO", logNo);
				}
				if (transactionCode.equals("199006")) {
					activity.startActivityForResult(intent, 100);
				} else {
					activity.startActivityForResult(intent, 100);
				}
			} else {
				// Balance inquiry returns the BALINF text under "blanace"; the other flows return
				// the server's LOGNO, both with RESULT_OK.
				if (AppConfig.swipeFrom
						.equals("AccountBlanaceActivity")) {
					Intent intent = new Intent();
					intent.putExtra("blanace", balance);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra("LOGNO", logNo);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
