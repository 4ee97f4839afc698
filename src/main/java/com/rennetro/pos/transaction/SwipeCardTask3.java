/*
 * Runs one card transaction as a background task. It picks a transaction code from the screen
 * named in AppConfig.swipeFrom and reads the PSAM and terminal numbers from
 * AppConfig.blueVposReader. It then has the reader capture an encrypted track and PIN block, and
 * has the reader compute a MAC over the code, amount, sequence, time, date and PSAM number.
 * runTransaction fills params with these fields; for the swipe and super-auth screens it returns
 * "goSign", and for the others it encrypts the fields and posts them to the server. onPostExecute
 * turns the returned string (null on success) into the next screen or an activity result, while
 * the handler receives string progress messages along the way.
 */
package com.rennetro.pos.transaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lorrerex.audio.decode.ByteUtil;
import com.lormeza.util.Logger;
import com.zalratec.command.CommandResult;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.ResultOfDealActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.activity.TestActivity;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class SwipeCardTask3 extends BaseTask {

	/**
	 * Request fields built by runTransaction, in insertion order thanks to LinkedHashMap, then
	 * serialized to JSON or handed to SignatureActivity as a Serializable extra.
	 */
	private Map<String, String> params;
	
	/**
	 * Chosen from AppConfig.swipeFrom at the start of runTransaction; it is also prefixed to the
	 * encrypted requestParam and decides whether BALINF is read.
	 */
	private String tranCode;

	private String amount;
	
	/**
	 * Filled from the server's LOGNO field only after a response with RSPCOD "00".
	 */
	private String logNo;
	
	/**
	 * Set to null here and sent as LOGNO only when tranCode is "199006".
	 */
	private String lastLogNo;

	private String cash;

	private String terminalNo;

	private String psamCardNo;

	private String track;

	private String pinBlock;

	private String mac;

	private String macMeta;

	private Logger logger = Logger.getLogger(TestActivity.class);

	private Handler handler;

	private final byte[] pattern = new byte[] { (byte) 0x00, (byte) 0x11,
			(byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x55, (byte) 0x66,
			(byte) 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB,
			(byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF };

	/**
	 * Read from BALINF only for tranCode "180002" and returned to the caller under the "blanace"
	 * extra.
	 */
	private String balance;
	
	private int mode = 1;
	

	/**
	 * cash is sent to the reader as bytes on the non-balance screens and forwarded to
	 * SignatureActivity.
	 */
	public SwipeCardTask3(Activity activity, Handler handler, String amount,String cash) {
		super(activity);
		this.handler = handler;
		this.amount = amount;
		// left-pad the amount with zeros to 12 digits
		for(int i=0;i<12-amount.length();i++){
			this.amount = "0" + this.amount;
		}
		this.lastLogNo =null;
		this.cash =cash;
	}

	private String runTransaction() {

		// SwipeCardActivity and SuperAuthActivity2 both map to "180001"; the later branches tell
		// them apart by swipeFrom, not by code.
		if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")) {

			tranCode = "180004";
		} else if (AppConfig.swipeFrom.equals("TransferActivity")) {

			tranCode = "180005";
		} else if (AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {

			tranCode = "180003";
		} else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {

			tranCode = "180002";
		} else if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {

			tranCode = "180001";
		}else if (AppConfig.swipeFrom.equals("SuperAuthActivity2")) {

			tranCode = "180001";
		}

		// Checked before the reader is touched, and its message is the only one onPostExecute
		// shows as a toast.
		if (isCancelled()) {
			System.out.println("isCancelled()***" + params);
			return "交易取消";
		}


		params = new LinkedHashMap<String, String>();


		SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMdd");
		SimpleDateFormat dateFormat3 = new SimpleDateFormat("HHmmss");
		Date nowDate = new Date();
		String tradeTime = dateFormat3.format(nowDate);
		String tradeDate = dateFormat2.format(nowDate);

		String trancode = tranCode;
		// Each MAC component must have an even length so ByteUtil.fromHex gets whole bytes; with
		// six-digit codes, "000001", HHmmss and MMdd, no padding is added.
		if ((trancode.length()) % 2 != 0) {
			trancode = new StringBuilder("0").append(trancode).toString();
		}
		String seq = "000001";
		if ((seq.length()) % 2 != 0) {
			seq = new StringBuilder("0").append(seq).toString();
		}
		String tsNo = tradeTime;
		if ((tsNo.length()) % 2 != 0) {
			tsNo = new StringBuilder("0").append(tsNo).toString();
		}
		String ddNo = tradeDate;
		if ((ddNo.length()) % 2 != 0) {
			ddNo = new StringBuilder("0").append(ddNo).toString();
		}

		// A null result or any nonzero resultCode ends the transaction with the
		// communication-failure message before any card is read.
		CommandResult responcePsam = AppConfig.blueVposReader.readData();
		if (responcePsam != null && responcePsam.resultCode == 0) {
			psamCardNo = ByteUtil.toHexString(responcePsam.psamNo, responcePsam.psamNo.length);
			// The first four hex characters of the PSAM number are replaced by "UN".
			psamCardNo = "UN" + psamCardNo.substring(4);
			terminalNo = ByteUtil.toHexString(responcePsam.terminalNo, responcePsam.terminalNo.length);
			// An empty preferredDeviceNo accepts any terminal; otherwise the reader's terminal
			// number must match it exactly.
			if (AppConfig.preferredDeviceNo.equals("")
					|| AppConfig.preferredDeviceNo.equals(terminalNo)) {

			} else {
				return "此设备非首选设备，请使用首选设备";
			}

		} else {
			return "通信失败";
		}

		// hex-encode the ASCII characters of the PSAM card number for the MAC input
		String psamMac = psamCardNo.substring(2);
		char[] ascii = psamMac.toCharArray();
		StringBuffer psamCardNoBuf = new StringBuffer();
		for (int i = 0; i < ascii.length; i++) {
			psamCardNoBuf.append(Integer.toHexString(ascii[i]));
		}
		String psamCardStr = psamCardNoBuf.toString().toUpperCase();

		String macMetaData;
		// The balance inquiry leaves the amount out, so its MAC input is code, seq, time, date and
		// PSAM hex only.
		if(AppConfig.swipeFrom.equals("AccountBlanaceActivity")){
			macMetaData = new StringBuilder(trancode).append(seq).append(tsNo)
					.append(ddNo).append(psamCardStr).toString();
		}else{
			macMetaData = new StringBuilder(trancode).append(amount).append(seq).append(tsNo)
					.append(ddNo).append(psamCardStr).toString();
		}				
		System.out.println("macMeta=" + macMetaData);

		// The handler is told to prompt for the swipe before sendCommand blocks waiting on the
		// card.
		Message msg2 = new Message();
		msg2.obj = "OnWaitingOper";
		handler.sendMessage(msg2);
		

			CommandResult responce = null;

			// Balance and super-auth send no payload, while the others pass the cash bytes;
			// autoReconnect only selects which argument set is used.
			if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")||AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
				if (AppConfig.autoReconnect) {
					responce = AppConfig.blueVposReader.sendCommand(1, 1, 1, (byte) 0x4F, null); 
				} else {
					responce = AppConfig.blueVposReader.sendCommand(0, 0, 0, (byte) 0x00, null); 
				}
				
				// resultCode 10 is treated as a user cancel: the activity is finished here, before
				// onPostExecute runs.
				if(responce != null && responce.resultCode==10){
					activity.finish();
					return "刷卡取消";
				}
				
			}else{
				if (AppConfig.autoReconnect) {
					responce = AppConfig.blueVposReader.sendCommand(1, 1, 1, (byte) 0x4F, cash.getBytes()); 
				} else {
					responce = AppConfig.blueVposReader.sendCommand(0, 0, 0, (byte) 0x00, cash.getBytes()); 
				}
				
				if(responce != null && responce.resultCode==10){
					activity.finish();
					return "刷卡取消";
				}
			}
			// Without a track, the result is the cancel message for resultCode 10 and the
			// swipe-failure message otherwise.
			if (responce.encryptedTrack != null) {
				track = ByteUtil.toHexString(responce.encryptedTrack, responce.encryptedTrack.length);
				
			} else {
				if(responce != null && responce.resultCode==10){
					activity.finish();
					return "刷卡取消";
				}else{
					return "刷卡失败";
				}
			}
			
			// The PIN block is required the same way as the track.
			if (responce.password != null) {
				pinBlock = ByteUtil.toHexString(responce.password, responce.password.length);
			} else {
				if(responce != null && responce.resultCode==10){
					activity.finish();
					return "刷卡取消";
				}else{
					return "刷卡失败";	
				}
			}
			// The MAC is computed on the reader over the byte form of macMetaData built above.
			byte[] bufTempCmd = ByteUtil.fromHex(macMetaData);

			responce = AppConfig.blueVposReader.getMAC(bufTempCmd);
			mac = responce.mac != null ? ByteUtil.toHexString(responce.mac, responce.mac.length) : null;

		// These screens never post here; returning "goSign" sends the built params to
		// SignatureActivity.
		if (AppConfig.swipeFrom.equals("SwipeCardActivity")
				|| AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
			params.put("TRANCODE", tranCode);
			params.put("IDFID", AppConfig.payChannelId);
			params.put("PHONENUMBER",
					SessionManager.getInstance(activity).getPhoneNumber());
			params.put("TERMINALNUMBER", terminalNo);
			params.put("PCSIM", "获取不到");
			params.put("APPTOKEN", "apptoken");
			params.put("TRACK", track);
			params.put("TPINBLK", pinBlock);
			params.put("CHECKX", AppConfig.latitude);
			params.put("CHECKY", AppConfig.longitude);
			params.put("TSEQNO", seq);
			params.put("CTXNAT", amount);
			params.put("PSAMCARDNO", psamCardNo);
			// Formatted from the same nowDate, so the values match tsNo and ddNo used in the MAC
			// input.
			params.put("TTXNTM", dateFormat3.format(nowDate));
			params.put("TTXNDT", dateFormat2.format(nowDate));
			// This check runs after most fields are stored, so a MAC failure returns with params
			// partly filled.
			if (mac == null || mac.equals("")) {
				return "计算MAC出错";
			}
			// The reader's hex MAC is decoded to text, for example "41424344" becomes "ABCD".
			mac=hexToText(mac);
			params.put("MAC", mac);
			if (AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
				params.put("SUPPERCHK", "01");
			} else if (AppConfig.swipeFrom.equals("SwipeCardActivity")
					&& AppConfig.merType.equals("1")) {
				params.put("SPECIALFEETYPE", AppConfig.merType);
			}
			System.out.println("Mac"+mac);
			return "goSign";
		} else if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")
				|| AppConfig.swipeFrom.equals("TransferActivity")
				|| AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {
			if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")) {

				this.params.put("CARDNO1", AppConfig.repayCardNo);
				this.params.put("PHONENUMBER_B", AppConfig.repayPhone);
			} else if (AppConfig.swipeFrom.equals("TransferActivity")) {

				this.params.put("PHONENUMBER_B", AppConfig.transferPhone);
				this.params.put("CARDNO1", AppConfig.transferCardNo);
				this.params.put("INCARDNAM", AppConfig.transferInName);
				this.params.put("OUTCARDNAM", AppConfig.transferOutName);
				this.params.put("OUT_IDTYP", AppConfig.transferIdTypeCode);
				this.params.put("OUT_IDTYPNAM", AppConfig.transferIdTypeName);
				this.params.put("OUT_IDCARD", AppConfig.transferIdNumber);
			} else if (AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {

				this.params.put("PHONENUMBER_B", AppConfig.rechargePhone);
			}

			this.params.put("PHONENUMBER",
					SessionManager.getInstance(activity).getPhoneNumber());
			this.params.put("TRANCODE", tranCode);
			this.params.put("TRACK", track);
			this.params.put("TPINBLK", pinBlock);
			this.params.put("CHECKX_B", AppConfig.latitude);
			this.params.put("CHECKY_B", AppConfig.longitude);
			this.params.put("TXNAMT_B", amount);
			this.params.put("POSTYPE_B", "1");
			this.params.put("TERMINALNUMBER", terminalNo);
			this.params.put("PSAMCARDNO", psamCardNo);

			this.params.put("TSEQNO", seq);
			this.params.put("TTXNTM", tsNo);
			this.params.put("TTXNDT", ddNo);

		

			if (mac == null || mac.equals("")) {
				return "计算MAC出错";

			}
			Log.i("SwipeCardAsync", "MAC=" + mac);
			mac=hexToText(mac);
			this.params.put("MAC", "" + mac);
		}else if(AppConfig.swipeFrom.equals("AccountBlanaceActivity")){
			
			// The balance inquiry sends a fixed CRDNO and no amount, matching its amount-free MAC
			// input.
			params.put("TRANCODE", tranCode);
			params.put("PHONENUMBER",
					SessionManager.getInstance(activity).getPhoneNumber());
			params.put("TERMINALNUMBER", terminalNo);
			params.put("PCSIM", "获取不到");
			params.put("APPTOKEN", "apptoken");
			
			params.put("CRDNO", "111111");
			params.put("TRACK", track);
			params.put("TPINBLK", pinBlock);

			params.put("TSEQNO", "000001");
			
			if (mac == null || mac.equals("")) {
				return "计算MAC出错";
			}
			mac=hexToText(mac);
			params.put("MAC", mac);
			params.put("PSAMCARDNO", psamCardNo);
			params.put("TTXNTM", dateFormat3.format(nowDate));
			params.put("TTXNDT", dateFormat2.format(nowDate));

			
		}
		
		
		// The whole map is serialized to JSON, encrypted by CryptoHelper and prefixed with
		// tranCode, so the server receives one form field named requestParam.
		String mapJson = NetworkUtil.toJsonString(params);

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		Md5Util.md5Hex("dynamicode");
		String des_str = CryptoHelper.encrypt(mapJson);
		postParams.add(new BasicNameValuePair("requestParam", tranCode
				+ des_str));

		HttpPost httpRequest;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// "dealing" is sent before connecting so the UI can switch from the swipe prompt to a
			// processing state.
			Message msg1 = new Message();
			msg1.obj = "dealing";
			handler.sendMessage(msg1);
			httpRequest = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");

			httpRequest.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Any status other than 200 returns the server-error message without reading the body.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String postResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

				Md5Util.md5Hex("dynamicode");

				// The body is decrypted before JSON parsing; a missing RSPCOD or RSPMSG throws
				// JSONException, and its message becomes the result.
				postResult = CryptoHelper.decrypt(postResult);
				JSONObject resParams = new JSONObject(postResult);
				String rspCod = resParams.get("RSPCOD").toString();
				// Only RSPCOD "00" counts as success, which returns null; any other code returns
				// the server's RSPMSG text.
				if (rspCod != null && rspCod.equals("00")) {
					if (tranCode.equals("180002")) {
						balance = resParams.get("BALINF").toString();
					}
					logNo = resParams.optString("LOGNO");
					return null;

				} else {
					return resParams.get("RSPMSG").toString();
				}
			} else {
				return "服务器异常";
			}

		} catch (ClientProtocolException e) {
			Log.e("SwipeCardAsync", e.getMessage());
			return "系统异常";
		} catch (IOException e) {
			Log.e("SwipeCardAsync", e.getMessage());
			return "网络连接出错，请检查您的网络";
		} catch (JSONException e) {
			return e.getMessage();

		} finally {
			// The connection manager is shut down on every return path, including the exception
			// ones.
			httpClient.getConnectionManager().shutdown();
		}

	}
	
	
	// decodes a hex string into its UTF-8 text
	private static String hexToText( String hexStr)
	{
		
		// An odd-length input ignores its last character, and a pair that fails to parse leaves
		// that byte as 0 while the loop continues.
		byte[] buf = new byte[hexStr.length() / 2];
		for (int i = 0; i < buf.length; i++) {
		try {
		buf[i] = (byte) (Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16) & 0xff);
		} catch (Exception e) {
		e.printStackTrace();
		}
		}
		try {
		hexStr = new String(buf,"utf-8");
		} catch (Exception e) {
		e.printStackTrace();
		}
		return hexStr;

	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return runTransaction();
	}

	@Override
	protected final void onPostExecute(Object resObj) {
		// A null result means the server accepted the transaction; "goSign" and the error messages
		// arrive in the else branch.
		String res = (String) resObj;
		super.onPostExecute(res);
		if (res == null) {
			// After a swipe-screen success the signature screen opens with request code 100, and
			// LOGNO is lastLogNo for "199006" and logNo otherwise.
			if (AppConfig.swipeFrom
					.equals("SwipeCardActivity")) { 
				Intent intent = new Intent(activity, SignatureActivity.class);
				intent.putExtra("map", (Serializable) params);
				intent.putExtra("macMeta", macMeta);
				intent.putExtra("cash", cash);
				intent.putExtra("TRANCODE", tranCode);
				if (tranCode.equals("199006"))
					intent.putExtra("LOGNO", lastLogNo);
				else
					intent.putExtra("LOGNO", logNo);
				if (tranCode.equals("199006"))
					activity.startActivityForResult(intent, 100);
				else
					activity.startActivityForResult(intent,
							100);
			}
			else if (AppConfig.swipeFrom
					.equals("AccountBlanaceActivity")) {
				// The balance is handed back to the calling screen with RESULT_OK.
				Intent intent = new Intent();
				intent.putExtra("blanace", balance);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}else{
				// The other screens get RESULT_OK with an empty LOGNO.
				Intent intent = new Intent();
				intent.putExtra("LOGNO", "");
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		} else {
			Log.e("SwipeCardAsync", res);
			// Only the pre-read cancel message gets this toast; the reader-cancel message falls
			// through to the later branches after the activity has already been finished.
			if (res.equals("交易取消")) {
				Toast.makeText(activity, res, Toast.LENGTH_LONG).show();
				activity.finish();
			} else if (res.equals("goSign")) {
				// Only cash and params are passed here, without the macMeta, TRANCODE or LOGNO
				// extras used on the success path.
				Intent intent = new Intent(activity, SignatureActivity.class);
				intent.putExtra("cash", cash);
				intent.putExtra("map", (Serializable) params);
				activity.startActivityForResult(intent, 100);
			} else if (AppConfig.swipeFrom
					.equals("SwipeCardActivity")) {
				Log.e("SwipeCardAsync", res);
				// A swipe-screen failure opens ResultOfDealActivity with result false and the
				// message, then closes this screen.
				Intent i = new Intent(activity, ResultOfDealActivity.class);
				i.putExtra("result", false);
				i.putExtra("msg", res);
				activity.startActivity(i);
				activity.finish();
			} else {
				// Other screens report failure to their caller with result code 101 and the
				// message under "result".
				Intent intent = new Intent();
				intent.putExtra("LOGNO", "");
				intent.putExtra("result", res);
				activity.setResult(101, intent);
				activity.finish();
			}
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

}
