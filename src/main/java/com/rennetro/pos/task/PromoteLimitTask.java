/*
 * Submits a request to raise the account limit for either a person or a vendor, and closes the
 * matching form on success. submit builds the request from the session phone number plus the
 * identifiers chosen by type, encrypts it, posts it and returns null for success or a message.
 * onPreExecute creates the progress dialog that onPostExecute dismisses. onPostExecute casts the
 * activity according to the same type value, so type must match the activity's class.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.PromotePersonLimitActivity;
import com.rennetro.pos.activity.PromoteVendorLimitActivity;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;
import com.rennetro.pos.util.NetworkUtil;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提升额度任务
 */
public final class PromoteLimitTask extends BaseTask {

	private Activity activity;

	private ProgressDialog progressDialog;

	private String businessNumber;

	private String socialNumber;

	/**
	 * Handled values are "person" and "vendor"; a null type throws at the first equals call in
	 * submit.
	 */
	private String type;

	/**
	 * @param activity 上下文活动
	 */
	public PromoteLimitTask(Activity activity, String type, String socialNumber, String businessNumber) {
		super(activity);
		this.activity = activity;
		this.type = type;
		this.socialNumber = socialNumber;
		this.businessNumber = businessNumber;

	}

	/**
	 * 提交
	 * 
	 * @return 响应内容
	 */
	private String submit() {

		// 请求的json对象
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		SessionManager.getInstance(activity);
		map.put("PHONENUMBER", SessionManager.getPhoneNumber());
		// LinkedHashMap keeps insertion order, so PHONENUMBER comes first. Example: type "vendor"
		// gives PHONENUMBER, SOCIALNUMBER, BUSINESSNUMBER, while any other type sends only
		// PHONENUMBER.
		if (type.equals("person")) {
			map.put("SOCIALNUMBER", socialNumber);
		} else if (type.equals("vendor")) {
			map.put("SOCIALNUMBER", socialNumber);
			map.put("BUSINESSNUMBER", businessNumber);
		}
		String jsonString = NetworkUtil.toJsonString(map);
		// 请求的网络内容实体
		List<NameValuePair> list = new ArrayList<NameValuePair>();

		Md5Util.md5Hex("dynamicode");
		// 加密后的数据
		String encryptData = CryptoHelper.encrypt(jsonString);
		// The fixed prefix sits directly before the encrypted JSON, and the result is sent as
		// requestParam.
		String requestParam = "300006" + encryptData;
		list.add(new BasicNameValuePair("requestParam", requestParam));
		// Stays the result when an IOException is caught, because that catch does not reassign it.
		String result = "网络异常，请稍候再试";
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			request.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == 200) {

				// 网关返回原始数据
				String entity = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

				Md5Util.md5Hex("dynamicode");
				// 解密后的数据
				String decryptData = CryptoHelper.decrypt(entity);
				JSONObject json = new JSONObject(decryptData);
				// Only "00" counts as success; other codes return the server's RSPMSG text.
				if (json.get("RSPCOD").toString().equals("00")) {
					result = null;
				} else {
					result = json.getString("RSPMSG").toString();
				}
			} else {
				result = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			result = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
		} catch (IOException e) {
		} catch (JSONException e) {
			result = e.getMessage();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return submit();
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute((String) result);
		progressDialog.dismiss();
		if (result != null) {
			Toast.makeText(super.activity, (String) result, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(super.activity, "提升额度信息已提交", Toast.LENGTH_LONG).show();
			// Only the two known types finish their form; for any other type the activity stays
			// open after the toast.
			if (type.equals("person")) {
				((PromotePersonLimitActivity) super.activity).finish();
			} else if (type.equals("vendor")) {
				((PromoteVendorLimitActivity) super.activity).finish();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Built after super.onPreExecute; it must exist before onPostExecute dismisses it.
		progressDialog = new ProgressDialog(super.activity);
		progressDialog.setMessage("请稍后...");
		progressDialog.setCancelable(false);
		Window window = progressDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.5f;
		window.setAttributes(lp);
		progressDialog.show();
	}

}
