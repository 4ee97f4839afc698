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

/**
 * The Vpos card transaction (18000x): the audio terminal signed in by DeviceSigninTask
 * (AppConfig.vposController) reads the PSAM and terminal numbers, the card and its PIN, and MACs the
 * request, which then goes to the gateway (a payment first goes through the signature).
 */
public final class SwipeCardTask extends BaseTask {

	private Map<String, String> params;

	private String tranCode;

	/** Amount in cents, left-padded with zeros to 12 digits. */
	private String amount;

	private String logNo;

	/** Amount in yuan as typed. */
	private String cash;

	private String terminalNo;

	private String psamCardNo;

	private String track;

	private String pinBlock;

	private String mac;

	private String macMeta;

	private Logger logger = Logger.getLogger(SwipeCardTask.class);

	private Handler handler;

	private String balance;

	public SwipeCardTask(Activity activity, Handler handler, String amount, String cash) {
		super(activity);
		this.handler = handler;
		this.amount = amount;
		// left-pad the amount with zeros to 12 digits
		for (int i = 0; i < 12 - amount.length(); i++) {
			this.amount = "0" + this.amount;
		}
		this.cash = cash;
	}

	private String runTransaction() {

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
		} else if (AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
			tranCode = "180001";
		}

		if (isCancelled()) {
			return "交易取消";
		}

		params = new LinkedHashMap<String, String>();

		SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMdd");
		SimpleDateFormat dateFormat3 = new SimpleDateFormat("HHmmss");
		Date nowDate = new Date();
		String tsNo = dateFormat3.format(nowDate);
		String ddNo = dateFormat2.format(nowDate);

		String trancode = tranCode;
		if ((trancode.length()) % 2 != 0) {
			trancode = "0" + trancode;
		}
		String seq = "000001";

		// PSAM number as at sign-in: its first two bytes as characters, the rest as hex
		CommandResult responcePsam = AppConfig.vposController.getPsamNo();
		if (responcePsam == null || responcePsam.resultCode != 0 || responcePsam.psamNo == null
				|| responcePsam.terminalNo == null) {
			return "通信失败";
		}
		String psamHex = ByteUtil.toHex(responcePsam.psamNo);
		psamCardNo = String.valueOf((char) Integer.parseInt(psamHex.substring(0, 2), 16))
				+ String.valueOf((char) Integer.parseInt(psamHex.substring(2, 4), 16)) + psamHex.substring(4);
		terminalNo = ByteUtil.toHex(responcePsam.terminalNo);
		if (!AppConfig.preferredDeviceNo.equals("") && !AppConfig.preferredDeviceNo.equals(terminalNo)) {
			return "此设备非首选设备，请使用首选设备";
		}

		// hex-encode the ASCII characters of the PSAM card number for the MAC input
		char[] ascii = psamCardNo.substring(2).toCharArray();
		StringBuffer psamCardNoBuf = new StringBuffer();
		for (int i = 0; i < ascii.length; i++) {
			psamCardNoBuf.append(Integer.toHexString(ascii[i]));
		}
		String psamCardStr = psamCardNoBuf.toString().toUpperCase();

		if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
			macMeta = trancode + seq + tsNo + ddNo + psamCardStr;
		} else {
			macMeta = trancode + amount + seq + tsNo + ddNo + psamCardStr;
		}
		logger.info("macMeta=" + macMeta);

		Message msg2 = new Message();
		msg2.obj = "OnWaitingOper";
		handler.sendMessage(msg2);

		// swipe and PIN on the terminal; a balance query shows no amount
		CommandResult responce;
		if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
			responce = AppConfig.vposController.readCardData(null);
		} else {
			responce = AppConfig.vposController.readCardData(cash.getBytes());
		}
		if (responce.resultCode == 10) {
			activity.finish();
			return "刷卡取消";
		}
		if (responce.encryptedTrack == null || responce.password == null) {
			return "刷卡失败";
		}
		track = ByteUtil.toHex(responce.encryptedTrack);
		pinBlock = ByteUtil.toHex(responce.password);

		responce = AppConfig.vposController.getMac(ByteUtil.fromHex(macMeta));
		if (responce.resultCode != 0 || responce.mac == null) {
			return "计算MAC出错";
		}
		// the terminal returns the MAC as hex text
		mac = hexToText(ByteUtil.toHex(responce.mac));

		if (AppConfig.swipeFrom.equals("SwipeCardActivity") || AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
			params.put("TRANCODE", tranCode);
			params.put("IDFID", AppConfig.payChannelId);
			params.put("PHONENUMBER", SessionManager.getInstance(activity).getPhoneNumber());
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
			params.put("TTXNTM", tsNo);
			params.put("TTXNDT", ddNo);
			params.put("MAC", mac);
			if (AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
				params.put("SUPPERCHK", "01");
			} else if (AppConfig.merType.equals("1")) {
				params.put("SPECIALFEETYPE", AppConfig.merType);
			}
			// the request is sent after the signature step
			return "goSign";
		} else if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")
				|| AppConfig.swipeFrom.equals("TransferActivity")
				|| AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {
			if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")) {
				params.put("CARDNO1", AppConfig.repayCardNo);
				params.put("PHONENUMBER_B", AppConfig.repayPhone);
			} else if (AppConfig.swipeFrom.equals("TransferActivity")) {
				params.put("PHONENUMBER_B", AppConfig.transferPhone);
				params.put("CARDNO1", AppConfig.transferCardNo);
				params.put("INCARDNAM", AppConfig.transferInName);
				params.put("OUTCARDNAM", AppConfig.transferOutName);
				params.put("OUT_IDTYP", AppConfig.transferIdTypeCode);
				params.put("OUT_IDTYPNAM", AppConfig.transferIdTypeName);
				params.put("OUT_IDCARD", AppConfig.transferIdNumber);
			} else {
				params.put("PHONENUMBER_B", AppConfig.rechargePhone);
			}
			params.put("PHONENUMBER", SessionManager.getInstance(activity).getPhoneNumber());
			params.put("TRANCODE", tranCode);
			params.put("TRACK", track);
			params.put("TPINBLK", pinBlock);
			params.put("CHECKX", AppConfig.latitude);
			params.put("CHECKY", AppConfig.longitude);
			params.put("CTXNAT", amount);
			params.put("POSTYPE", "1");
			params.put("TERMINALNUMBER", terminalNo);
			params.put("PSAMCARDNO", psamCardNo);
			params.put("TSEQNO", seq);
			params.put("TTXNTM", tsNo);
			params.put("TTXNDT", ddNo);
			params.put("MAC", mac);
		} else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
			params.put("TRANCODE", tranCode);
			params.put("PHONENUMBER", SessionManager.getInstance(activity).getPhoneNumber());
			params.put("TERMINALNUMBER", terminalNo);
			params.put("PCSIM", "获取不到");
			params.put("APPTOKEN", "apptoken");
			params.put("CRDNO", "111111");
			params.put("TRACK", track);
			params.put("TPINBLK", pinBlock);
			params.put("TSEQNO", seq);
			params.put("MAC", mac);
			params.put("PSAMCARDNO", psamCardNo);
			params.put("TTXNTM", tsNo);
			params.put("TTXNDT", ddNo);
		}

		String mapJson = NetworkUtil.toJsonString(params);

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		Md5Util.md5Hex("dynamicode");
		String des_str = CryptoHelper.encrypt(mapJson);
		postParams.add(new BasicNameValuePair("requestParam", tranCode + des_str));

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			Message msg1 = new Message();
			msg1.obj = "dealing";
			handler.sendMessage(msg1);
			HttpPost httpRequest = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			httpRequest.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String postResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				Md5Util.md5Hex("dynamicode");
				postResult = CryptoHelper.decrypt(postResult);
				JSONObject resParams = new JSONObject(postResult);
				String rspCod = resParams.get("RSPCOD").toString();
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
			Log.e("SwipeCardAsync", String.valueOf(e.getMessage()));
			return "系统异常";
		} catch (IOException e) {
			Log.e("SwipeCardAsync", String.valueOf(e.getMessage()));
			return "网络连接出错，请检查您的网络";
		} catch (JSONException e) {
			return e.getMessage();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	// decodes a hex string into its UTF-8 text
	private static String hexToText(String hexStr) {
		byte[] buf = ByteUtil.fromHex(hexStr);
		try {
			return new String(buf, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return hexStr;
		}
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return runTransaction();
	}

	@Override
	protected final void onPostExecute(Object resObj) {
		String res = (String) resObj;
		super.onPostExecute(res);
		if (res == null) {
			if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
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
		} else if (res.equals("交易取消")) {
			Toast.makeText(activity, res, Toast.LENGTH_LONG).show();
			activity.finish();
		} else if (res.equals("goSign")) {
			Intent intent = new Intent(activity, SignatureActivity.class);
			intent.putExtra("cash", cash);
			intent.putExtra("map", (Serializable) params);
			intent.putExtra("macMeta", macMeta);
			intent.putExtra("TRANCODE", tranCode);
			activity.startActivityForResult(intent, 100);
		} else if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
			Log.e("SwipeCardAsync", res);
			Intent i = new Intent(activity, ResultOfDealActivity.class);
			i.putExtra("result", false);
			i.putExtra("msg", res);
			activity.startActivity(i);
			activity.finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra("LOGNO", "");
			intent.putExtra("result", res);
			activity.setResult(101, intent);
			activity.finish();
		}
	}
}
