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
 * 刷卡器把终端号、磁道、PIN、MAC 写入 AppConfig（terminalId、trackData、pinBlock、mac）的刷卡交易：
 * 子类在 readCard 里与刷卡器交互，交易码、上送和结果在此。消费转到签名界面
 */
abstract class PayerDataTask extends BaseTask
{
	protected String transCode;
	private String balance;
	private Activity hostActivity;
	protected Handler handler;
	private String cashAmount;
	private Map params;
	/**
	 * 左补零至12位
	 */
	protected String txnSeq;
	/**
	 * 交易使用的Activity名称（类名）
	 */
	private String activityName;

	/**
	 * @param activity 交易使用的Activity
	 * @param handler 接收交易状态消息
	 * @param txnSeq 金额（分），左补零至12位
	 * @param cash 金额
	 */
	protected PayerDataTask(Activity activity, Handler handler, String txnSeq, String cash)
	{
		super(activity);
		this.handler = handler;
		this.txnSeq = txnSeq;
		for (int i = 0, len = 12 - txnSeq.length(); i < len; i++) {
			this.txnSeq = "0" + this.txnSeq;
		}
		this.cashAmount = cash;
		this.activityName = activity.getClass().getSimpleName();
		this.hostActivity = activity;
	}

	/**
	 * @return null 表示：执行成功，"goSign"要执行签名，非null 表示：执行失败的消息
	 */
	private String runTransaction()
	{
		if (AppConfig.swipeFrom.equals("RepayCreditCardActivity"))
			this.transCode = "180004";
		else if (AppConfig.swipeFrom.equals("TransferActivity"))
			this.transCode = "180005";
		else if (AppConfig.swipeFrom.equals("PhoneRechargeAcitivity"))
			this.transCode = "180003";
		else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity"))
			this.transCode = "180002";
		else if (AppConfig.swipeFrom.equals("SwipeCardActivity"))
			this.transCode = "180001";
		else if (AppConfig.swipeFrom.equals("SuperAuthActivity2"))
			this.transCode = "180001";

		if (isCancelled()) {
			return "交易取消";
		}
		this.params = new LinkedHashMap();

		String tsq_no = "000001";
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
		SimpleDateFormat sdf1 = new SimpleDateFormat("HHmmss");
		Date today = new Date();
		String time2 = sdf1.format(today);
		String date2 = sdf.format(today);
		String paddedCode = this.transCode;
		if (this.transCode.length() % 2 != 0)
			paddedCode = "0" + this.transCode;

		if (AppConfig.terminalId == null || AppConfig.terminalId.equals("")) {
			Message msg = new Message();
			msg.obj = "OnDeviceUnPlug";
			handler.sendMessage(msg);
			return "OnDeviceUnPlug";
		}
		if ((AppConfig.preferredDeviceNo != null) && (!AppConfig.preferredDeviceNo.equals(""))
				&& (!AppConfig.preferredDeviceNo.equals(AppConfig.terminalId))) {
			return "此设备非首选设备，请使用首选设备";
		}

		String error = readCard(paddedCode, tsq_no, time2, date2);
		if (error != null) {
			return error;
		}

		if ((AppConfig.swipeFrom.equals("SwipeCardActivity")) || (AppConfig.swipeFrom.equals("SuperAuthActivity2"))) {
			this.params.put("TRANCODE", this.transCode);
			this.params.put("IDFID", AppConfig.payChannelId);
			SessionManager.getInstance(hostActivity);
			this.params.put("PHONENUMBER", SessionManager.getPhoneNumber());
			this.params.put("TERMINALNUMBER", AppConfig.terminalId);
			this.params.put("PCSIM", "获取不到");
			this.params.put("APPTOKEN", "apptoken");
			this.params.put("TRACK", AppConfig.trackData);
			this.params.put("TPINBLK", AppConfig.pinBlock);
			this.params.put("CHECKX", AppConfig.latitude);
			this.params.put("CHECKY", AppConfig.longitude);
			this.params.put("TSEQNO", tsq_no);
			this.params.put("CTXNAT", txnSeq);
			this.params.put("PSAMCARDNO", AppConfig.terminalId);
			this.params.put("TTXNTM", time2);
			this.params.put("TTXNDT", date2);
			this.params.put("MAC", AppConfig.mac);
			putChipData(this.params);
			if (AppConfig.swipeFrom.equals("SuperAuthActivity2"))
				this.params.put("SUPPERCHK", "01");
			else if ("1".equals(AppConfig.merType))
				this.params.put("SPECIALFEETYPE", AppConfig.merType);
			if (isCancelled()) {
				return "用户取消";
			}
			return "goSign";
		} else if ((AppConfig.swipeFrom.equals("RepayCreditCardActivity")) || (AppConfig.swipeFrom.equals("TransferActivity")) || (AppConfig.swipeFrom.equals("PhoneRechargeAcitivity"))) {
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
			SessionManager.getInstance(hostActivity);
			this.params.put("PHONENUMBER", SessionManager.getPhoneNumber());
			this.params.put("TRANCODE", this.transCode);
			this.params.put("TRACK", AppConfig.trackData);
			this.params.put("TPINBLK", AppConfig.pinBlock);
			this.params.put("MAC", AppConfig.mac);
			this.params.put("CHECKX", AppConfig.latitude);
			this.params.put("CHECKY", AppConfig.longitude);
			this.params.put("CTXNAT", txnSeq);
			this.params.put("POSTYPE", "1");
			this.params.put("TERMINALNUMBER", AppConfig.terminalId);
			this.params.put("PSAMCARDNO", AppConfig.terminalId);
			this.params.put("TSEQNO", tsq_no);
			this.params.put("TTXNTM", time2);
			this.params.put("TTXNDT", date2);
		} else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
			this.params.put("TRANCODE", this.transCode);
			SessionManager.getInstance(hostActivity);
			this.params.put("PHONENUMBER", SessionManager.getPhoneNumber());
			this.params.put("TERMINALNUMBER", AppConfig.terminalId);
			this.params.put("PCSIM", "获取不到");
			this.params.put("APPTOKEN", "apptoken");
			this.params.put("CRDNO", "111111");
			this.params.put("TRACK", AppConfig.trackData);
			this.params.put("TPINBLK", AppConfig.pinBlock);
			this.params.put("TSEQNO", tsq_no);
			this.params.put("MAC", AppConfig.mac);
			this.params.put("PSAMCARDNO", AppConfig.terminalId);
			this.params.put("TTXNTM", time2);
			this.params.put("TTXNDT", date2);
		}

		if (isCancelled()) {
			return "用户取消";
		}
		String requsetContent = NetworkUtil.toJsonString(this.params);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		Md5Util.md5Hex("dynamicode");
		String requsetParam = CryptoHelper.encrypt(requsetContent);
		nvps.add(new BasicNameValuePair("requestParam", this.transCode + requsetParam));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			Message msg = new Message();
			msg.obj = "dealing";
			handler.sendMessage(msg);
			HttpPost httpPost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity(), "utf-8");
				Md5Util.md5Hex("dynamicode");
				result = CryptoHelper.decrypt(result);
				JSONObject job = new JSONObject(result);
				String responseCode = job.get("RSPCOD").toString();
				if (responseCode != null && responseCode.equals("00")) {
					if (this.transCode.equals("180002"))
						balance = job.get("BALINF").toString();
					return null;
				}
				return job.get("RSPMSG").toString();
			}
			return "服务器异常";
		} catch (ClientProtocolException e) {
			Log.e("SwipeCardAsync", e.getMessage());
			return "系统异常";
		} catch (IOException e) {
			Log.e("SwipeCardAsync", e.getMessage());
			return "网络连接出错，请检查您的网络";
		} catch (JSONException e) {
			return e.getMessage();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 与刷卡器交互，直到 AppConfig 里有磁道、PIN 和 MAC
	 * @return null 表示：成功，非null 表示：失败的消息
	 */
	protected abstract String readCard(String paddedCode, String tsq_no, String time2, String date2);

	/**
	 * 消费上送时加入 IC 卡数据；默认不加
	 */
	protected void putChipData(Map params) {
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return runTransaction();
	}

	@Override
	protected final void onPostExecute(Object res) {
		String message = (String) res;
		super.onPostExecute(res);
		if (message != null) {
			Log.e("SwipeCardAsync", message);
			if (message.equals("交易取消")) {
				Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
				this.activity.finish();
			} else if ((message.equals("用户取消")) || (message.equals("OnDeviceUnPlug"))) {
				// 用户取消或设备未连接：不做处理
			} else if (message.equals("goSign")) {
				Intent intent = new Intent(this.activity, SignatureActivity.class);
				intent.putExtra("cash", this.cashAmount);
				intent.putExtra("map", (Serializable) this.params);
				this.activity.startActivityForResult(intent, 100);
			} else if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
				Intent intent2 = new Intent(this.activity, ResultOfDealActivity.class);
				intent2.putExtra("result", false);
				intent2.putExtra("msg", message);
				this.activity.startActivity(intent2);
				this.activity.finish();
			} else {
				Intent intent = new Intent();
				intent.putExtra("LOGNO", "");
				intent.putExtra("result", message);
				this.activity.setResult(101, intent);
				this.activity.finish();
			}
		} else {
			if (activityName.equals("GetCardNoActivity")) {
				// GetCardNoActivity：不做处理
			} else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
				Intent intent = new Intent();
				intent.putExtra("blanace", balance);
				this.activity.setResult(-1, intent);
				this.activity.finish();
			} else {
				Intent intent = new Intent();
				intent.putExtra("LOGNO", "");
				this.activity.setResult(-1, intent);
				this.activity.finish();
			}
		}
	}
}
