/*
 * Looks up the device model bound to a terminal id and turns it into reader settings before moving
 * from AuthInfoActivity1 to AuthInfoActivity2. fetchDeviceModel sends TERMID and the session phone
 * number, encrypted, to the endpoint. It keeps DEVICEMODENAME in deviceModel when RSPCOD is "00"
 * and returns null; in every other case it returns an error message. onPostExecute maps the model
 * name to settings in the "hbjf" preferences and AppConfig, then starts AuthInfoActivity2 for
 * result. An unknown model name only shows a toast and stops. The dialog from onPreExecute is
 * dismissed first in either outcome.
 */
package com.rennetro.pos.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.AuthInfoActivity1;
import com.rennetro.pos.activity.AuthInfoActivity2;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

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

public final class PosTypeTask extends BaseTask {
	private ProgressDialog dialog;
	private Activity ownerActivity;
	private String deviceModel;
	/**
	 * termId is sent as TERMID; deviceModel is filled only by fetchDeviceModel on success and is
	 * read in onPostExecute.
	 */
	private String termId;

	public PosTypeTask(Activity paramActivity, String paramString) {
		super(paramActivity);
		this.termId = paramString;
		this.ownerActivity = paramActivity;
	}

	private String fetchDeviceModel() {
		LinkedHashMap<String, Object> localLinkedHashMap = new LinkedHashMap<String, Object>();
		localLinkedHashMap.put("TERMID", this.termId);
		SessionManager.getInstance(this.ownerActivity);
		localLinkedHashMap.put("PHONENUMBER",
				SessionManager.getPhoneNumber());
		String str1 = NetworkUtil.toJsonString(localLinkedHashMap);
		List<NameValuePair> localList = new ArrayList<NameValuePair>();
		Md5Util.md5Hex("dynamicode");
		String str2 = CryptoHelper.encrypt(str1);
		localList.add(new BasicNameValuePair("requestParam", "199037" + str2));
		String str3 = null;
		DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient();
		try {
			HttpPost localHttpPost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			UrlEncodedFormEntity localUrlEncodedFormEntity = new UrlEncodedFormEntity(
					localList, "UTF-8");
			localHttpPost.setEntity(localUrlEncodedFormEntity);
			HttpResponse localHttpResponse = localDefaultHttpClient
					.execute(localHttpPost);
			if (localHttpResponse.getStatusLine().getStatusCode() == 200) {
				String str4 = EntityUtils.toString(
						localHttpResponse.getEntity(), "UTF-8");
				Md5Util.md5Hex("dynamicode");
				String str5 = CryptoHelper.decrypt(str4);
				JSONObject localJSONObject = new JSONObject(str5);
				String str6 = localJSONObject.get("RSPCOD").toString();
				// deviceModel is set only on "00" while str3 stays null, and onPostExecute takes
				// that null as the sign that deviceModel is present.
				if (str6.equals("00")) {
					this.deviceModel = localJSONObject.get("DEVICEMODENAME")
							.toString();
				} else {
					str3 = localJSONObject.get("RSPMSG").toString();
				}
			} else {
				str3 = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			Log.e("ChangePwdAsyncTask", String.valueOf(e.getMessage()));
			str3 = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
		} catch (IOException e) {
			Log.e("ChangePwdAsyncTask", String.valueOf(e.getMessage()));
			str3 = "网络异常，请稍候再试";
		} catch (JSONException e) {
			str3 = e.getMessage();
		} finally {
			localDefaultHttpClient.getConnectionManager().shutdown();
		}
		return str3;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchDeviceModel();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String str1 = (String) result;
		super.onPostExecute(str1);
		this.dialog.dismiss();
		if (str1 != null) {
			Toast.makeText(this.ownerActivity, str1, 1).show();
			Log.e("ChangePwdAsyncTask", str1);
		} else {
			// ownerActivity is cast to AuthInfoActivity1, so this branch requires the task to have
			// been started from that activity.
			Object localObject = (AuthInfoActivity1) this.ownerActivity;
			String str2 = this.deviceModel;
			SharedPreferences localPreferences = ((AuthInfoActivity1) localObject)
					.getSharedPreferences("hbjf", Context.MODE_PRIVATE);
			// Most branches write posType and the ISbuue flag as two separate commits. For
			// example, "VPOS" stores "Vpos" with ISbuue false, and "BBMPOS" stores "BlueBBPOS"
			// with ISbuue true.
			if (str2.equals("米袋宝MPOS")  ||  str2.equals("QPOS3.0")) {
				localPreferences.edit().putBoolean("ISbuue", true).commit();
				localPreferences.edit().putString("posType", "Qpos").commit();
			} else if (str2.equals("VPOS")) {
				localPreferences.edit().putBoolean("ISbuue", false).commit();
				localPreferences.edit().putString("posType", "Vpos").commit();
			} else if (str2.equals("D180蓝牙POS")) {
				localPreferences.edit().putBoolean("ISbuue", true).commit();
				localPreferences.edit().putString("posType", "D180").commit();
			} else if (str2.equals("米袋宝VPOS")) {
				localPreferences.edit().putBoolean("ISbuue", false).commit();
				localPreferences.edit().putString("posType", "Xpos").commit();
			} else if (str2.equals("BBMPOS")) {
				localPreferences.edit().putBoolean("ISbuue", true).commit();
				localPreferences.edit().putString("posType", "BlueBBPOS").commit();
			} else if (str2.equals("锦弘霖MPOS")) {
				localPreferences.edit().putString("posType", "JHLMpos").commit();
				localPreferences.edit().putBoolean("ISbuue", true).commit();
			} else if (str2.equals("魔方POS")) {
				localPreferences.edit().putString("posType", "MFpos").commit();
				localPreferences.edit().putBoolean("ISbuue", false).commit();
			} else if (str2.equals("海贝天喻刷卡器")) {
				// These two models set readerType and autoReconnect in AppConfig directly instead
				// of writing preferences, then continue to the shared steps below.
				AppConfig.readerType = "TYMPos";
				AppConfig.autoReconnect = true;
			} else if (str2.equals("海贝天喻刷卡头")) {
				AppConfig.readerType = "TYPos";
				AppConfig.autoReconnect = true;
			} else {
				// An unrecognized model shows a not-supported toast and returns before any
				// AppConfig change or navigation.
				Toast.makeText(
						(Context) localObject,
						"抱歉," + AppConfig.appName + "不支持此设备", 1).show();
				return;
			}

			// posType and readerType are both set to the stored posType (null if none was ever
			// saved), and autoReconnect to the stored flag, which defaults to true.
			AppConfig.posType = AppConfig.readerType = localPreferences.getString("posType", null);
			AppConfig.autoReconnect = localPreferences.getBoolean("ISbuue", true);
			// The extras bundle is empty; AuthInfoActivity2 is opened for result with request code
			// 1.
			Intent localIntent2 = new Intent();
			Bundle localBundle = new Bundle();
			localIntent2.putExtras(localBundle);
			localIntent2.setClass((Context) localObject, AuthInfoActivity2.class);
			((AuthInfoActivity1) localObject).startActivityForResult(
					localIntent2, 1);
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		this.dialog = new ProgressDialog(this.ownerActivity);
		this.dialog.setMessage("请稍后...");
		this.dialog.setCancelable(false);
		Window localWindow = this.dialog.getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow
				.getAttributes();
		localLayoutParams.alpha = 0.5F;
		localWindow.setAttributes(localLayoutParams);
		this.dialog.show();
	}
}
