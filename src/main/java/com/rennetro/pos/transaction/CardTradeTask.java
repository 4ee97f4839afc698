package com.rennetro.pos.transaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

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
import java.util.Random;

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

import zenmeza.qpos.packet.PosController;

/**
 * Qpos刷卡交易：查询设备状态取终端号和PSAM号，pay（指令2）让用户在设备上刷卡输密，
 * loadCardInfo取回卡数据，再按AppConfig.terminalId上送18000x。
 * MAC数据（交易码+金额+流水+时间+日期+PSAM号的十六进制）作为pay的附加字段交给设备，
 * 设备用签到时装入的密钥计算MAC，随卡数据的附加部分返回。
 */
public final class CardTradeTask extends BaseTask {

	private Handler handler;

	private String lastLogNo;
	private String logNo;

	private String balance;

	private Activity hostActivity;

	/** 金额（分），左补零至12位 */
	private String transactionSeq;
	private String transactionCode;

	private String macMeta;
	private String activityName;
	private String cardNo;
	private String cash;
	private Map requestParams;
	private PosController qpos;

	public CardTradeTask(Activity act, Handler handler, String transactionSeq, String cash, PosController qpos) {
		super(act);
		this.handler = handler;
		this.transactionSeq = transactionSeq;
		// left-pad with zeros to 12 digits
		for (int i = 0; i < 12 - transactionSeq.length(); i++) {
			this.transactionSeq = "0" + this.transactionSeq;
		}
		this.lastLogNo = null;
		this.cash = cash;
		this.hostActivity = act;
		this.activityName = act.getClass().getSimpleName();
		this.qpos = qpos;
	}

	@Override
	protected Object doInBackground(Object... arg) {
		return runTransaction();
	}

	/**
	 * 设备返回码转为提示
	 */
	private static String deviceError(int code, String defaultMsg) {
		if (code == 9990) {
			return "操作超时";
		}
		if (code == 0x1E04) {
			return "设备异常";
		}
		return defaultMsg;
	}

	private String runTransaction() {
		if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")) {
			transactionCode = "180004";
		} else if (AppConfig.swipeFrom.equals("TransferActivity")) {
			transactionCode = "180005";
		} else if (AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {
			transactionCode = "180003";
		} else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
			transactionCode = "180002";
		} else if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
			transactionCode = "180001";
		} else if (AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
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

		if (isCancelled()) {
			return "交易取消";
		}
		if (qpos == null) {
			return "设备异常";
		}

		// 终端号和PSAM号取自状态查询的应答
		int status = qpos.queryStatus();
		String terminalNo = qpos.getTerminalNumber();
		String psamCardNo = qpos.getPsamNumber();
		if (status != 0 || terminalNo == null || psamCardNo == null) {
			return deviceError(status, "获取终端号失败");
		}
		if (!AppConfig.preferredDeviceNo.equals("") && !AppConfig.preferredDeviceNo.equals(terminalNo)) {
			return "此设备非首选设备，请使用首选设备";
		}
		// hex of the PSAM number's characters
		StringBuffer sb = new StringBuffer();
		for (char c : psamCardNo.toCharArray()) {
			sb.append(Integer.toHexString(c));
		}
		String psamHex = sb.toString().toUpperCase();
		if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
			macMeta = transactionCode + txseq + time + date + psamHex;
		} else {
			macMeta = transactionCode + transactionSeq + txseq + time + date + psamHex;
		}
		Log.i("CardTradeTask", macMeta);

		Message message = new Message();
		message.obj = "OnWaitingOper";
		handler.sendMessage(message);

		// 查余额、读卡号不带金额
		String amount = AppConfig.swipeFrom.equals("AccountBlanaceActivity")
				|| activityName.equals("GetCardNoActivity") ? "" : transactionSeq;
		String random = String.format("%03d", new Random().nextInt(1000));
		int ret = qpos.pay(amount, random, macMeta);
		if (ret != 0) {
			return deviceError(ret, "刷卡失败");
		}
		if (isCancelled()) {
			return "交易取消";
		}
		ret = qpos.loadCardInfo();
		if (ret != 0) {
			return deviceError(ret, "刷卡失败");
		}
		String track = qpos.getCardTrack();
		String pin = qpos.getCardPin();
		String cardNo = qpos.getCardNo();
		String mac = qpos.getCardExtra();
		if (mac == null || mac.equals("")) {
			return "计算MAC出错";
		}
		// 读卡号：去掉BCD尾部的F填充后交回 GetCardNoActivity 的调用方，不上送交易
		if (activityName.equals("GetCardNoActivity")) {
			this.cardNo = cardNo.replaceAll("F+$", "");
			return null;
		}

		if (AppConfig.swipeFrom.equals("SwipeCardActivity")
				|| AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
			requestParams.put("IDFID", AppConfig.payChannelId);
			requestParams.put("TRANCODE", transactionCode);
			requestParams.put("PHONENUMBER", SessionManager.getInstance(hostActivity).getPhoneNumber());
			requestParams.put("TERMINALNUMBER", terminalNo);
			requestParams.put("PCSIM", "获取不到");
			requestParams.put("APPTOKEN", "apptoken");
			requestParams.put("TRACK", track);
			requestParams.put("TPINBLK", pin);
			requestParams.put("CHECKX", AppConfig.latitude);
			requestParams.put("CHECKY", AppConfig.longitude);
			requestParams.put("TSEQNO", txseq);
			requestParams.put("CTXNAT", transactionSeq);
			requestParams.put("PSAMCARDNO", psamCardNo);
			requestParams.put("TTXNTM", time);
			requestParams.put("TTXNDT", date);
			requestParams.put("MAC", mac);
			if (AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
				requestParams.put("SUPPERCHK", "01");
			} else if (AppConfig.merType.equals("1")) {
				requestParams.put("SPECIALFEETYPE", AppConfig.merType);
			}
			// the request is sent after the signature step
			return "goSign";
		} else if (AppConfig.swipeFrom.equals("RepayCreditCardActivity") || AppConfig.swipeFrom.equals("TransferActivity")
				|| AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {
			if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")) {
				requestParams.put("CARDNO1", AppConfig.repayCardNo);
				requestParams.put("PHONENUMBER_B", AppConfig.repayPhone);
			} else if (AppConfig.swipeFrom.equals("TransferActivity")) {
				requestParams.put("PHONENUMBER_B", AppConfig.transferPhone);
				requestParams.put("CARDNO1", AppConfig.transferCardNo);
				requestParams.put("INCARDNAM", AppConfig.transferInName);
				requestParams.put("OUTCARDNAM", AppConfig.transferOutName);
				requestParams.put("OUT_IDTYP", AppConfig.transferIdTypeCode);
				requestParams.put("OUT_IDTYPNAM", AppConfig.transferIdTypeName);
				requestParams.put("OUT_IDCARD", AppConfig.transferIdNumber);
			} else if (AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {
				requestParams.put("PHONENUMBER_B", AppConfig.rechargePhone);
			}
			requestParams.put("PHONENUMBER", SessionManager.getInstance(hostActivity).getPhoneNumber());
			requestParams.put("TRANCODE", transactionCode);
			requestParams.put("TRACK", track);
			requestParams.put("TPINBLK", pin);
			requestParams.put("CHECKX", AppConfig.latitude);
			requestParams.put("CHECKY", AppConfig.longitude);
			requestParams.put("CTXNAT", transactionSeq);
			requestParams.put("POSTYPE", "1");
			requestParams.put("PSAMCARDNO", psamCardNo);
			requestParams.put("TERMINALNUMBER", terminalNo);
			requestParams.put("TSEQNO", txseq);
			requestParams.put("TTXNTM", time);
			requestParams.put("TTXNDT", date);
			requestParams.put("MAC", mac);
		} else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
			requestParams.put("TRANCODE", transactionCode);
			requestParams.put("PHONENUMBER", SessionManager.getInstance(hostActivity).getPhoneNumber());
			requestParams.put("TERMINALNUMBER", terminalNo);
			requestParams.put("PCSIM", "获取不到");
			requestParams.put("APPTOKEN", "apptoken");
			requestParams.put("CRDNO", cardNo);
			requestParams.put("TRACK", track);
			requestParams.put("TPINBLK", pin);
			requestParams.put("TSEQNO", txseq);
			requestParams.put("MAC", mac);
			requestParams.put("PSAMCARDNO", psamCardNo);
			requestParams.put("TTXNTM", time);
			requestParams.put("TTXNDT", date);
		}

		if (isCancelled()) {
			return "交易取消";
		}
		String params = NetworkUtil.toJsonString(requestParams);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		Md5Util.md5Hex("dynamicode");
		String requestEncodeParam = CryptoHelper.encrypt(params);
		nameValuePairs.add(new BasicNameValuePair("requestParam", transactionCode + requestEncodeParam));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			Message msg = new Message();
			msg.obj = "dealing";
			handler.sendMessage(msg);
			HttpPost httppost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				Md5Util.md5Hex("dynamicode");
				String responseDecodeParam = CryptoHelper.decrypt(result);
				JSONObject jsonObj = new JSONObject(responseDecodeParam);
				String string = jsonObj.get("RSPCOD").toString();
				if (string != null && string.equals("00")) {
					if (transactionCode.equals("180002")) {
						balance = jsonObj.get("BALINF").toString();
					}
					if (jsonObj.has("LOGNO")) {
						logNo = jsonObj.get("LOGNO").toString();
					}
					return null;
				} else {
					errorMsg = jsonObj.get("RSPMSG").toString();
				}
			} else {
				errorMsg = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			Log.e("CardTradeTask", String.valueOf(e.getMessage()));
			errorMsg = "系统异常";
		} catch (IOException e) {
			Log.e("CardTradeTask", String.valueOf(e.getMessage()));
			errorMsg = "网络连接出错，请检查您的网络";
		} catch (JSONException e) {
			errorMsg = e.getMessage();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return errorMsg;
	}

	@Override
	protected void onPostExecute(final Object errorMsg) {
		super.onPostExecute(errorMsg);
		if (errorMsg != null) {
			if (errorMsg.equals("交易取消")) {
				Toast.makeText(activity, (String) errorMsg, Toast.LENGTH_LONG).show();
				activity.finish();
			} else if (errorMsg.equals("goSign")) {
				Intent intent = new Intent(activity, SignatureActivity.class);
				intent.putExtra("cash", cash);
				intent.putExtra("map", (Serializable) requestParams);
				activity.startActivityForResult(intent, 100);
			} else {
				Log.e("CardTradeTask", (String) errorMsg);
				if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
					Intent intent = new Intent(activity, ResultOfDealActivity.class);
					intent.putExtra("result", false);
					intent.putExtra("msg", (String) errorMsg);
					activity.startActivity(intent);
					activity.finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra("LOGNO", "");
					intent.putExtra("result", (String) errorMsg);
					activity.setResult(101, intent);// 交易失败
					activity.finish();
				}
			}
		} else {
			if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
				Intent intent = new Intent(activity, SignatureActivity.class);
				intent.putExtra("map", (Serializable) requestParams);
				intent.putExtra("macMeta", macMeta);
				intent.putExtra("cash", cash);
				intent.putExtra("TRANCODE", transactionCode);
				intent.putExtra("LOGNO", transactionCode.equals("199006") ? lastLogNo : logNo);
				activity.startActivityForResult(intent, 100);
			} else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
				Intent intent = new Intent();
				intent.putExtra("blanace", balance);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			} else {
				Intent intent = new Intent();
				intent.putExtra("LOGNO", logNo);
				intent.putExtra("cardNo", cardNo);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		}
	}
}
