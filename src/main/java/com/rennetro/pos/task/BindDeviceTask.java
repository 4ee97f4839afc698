/*
 * Sends a device code to the server on a background thread. The code is encrypted and posted with
 * a fixed prefix as the requestParam form field, and the reply is decrypted and read as JSON.
 * sendRequest returns null for success and an error text otherwise. onPostExecute then either
 * toasts that text or disconnects the device, re-enables the picker when AppConfig.autoReconnect
 * is set, and clears the POS number field.
 */
package com.rennetro.pos.task;

import android.app.ProgressDialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.MyDevicesActivity;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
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

public final class BindDeviceTask extends BaseTask {
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; AsyncTask runs both on the UI
	 * thread, in that order.
	 */
	private ProgressDialog progressDialog;
	private MyDevicesActivity myDevicesActivity;
	private String code;
	
	public BindDeviceTask(MyDevicesActivity myDevicesActivity, String code) {
		super(myDevicesActivity);
		this.myDevicesActivity = myDevicesActivity;
		this.code = code;
	}
	
	private String sendRequest() {
		final List<NameValuePair> paramValues = new ArrayList<NameValuePair>();
		HttpPost httpPost = null;
        
		// 密文处理
		Md5Util.md5Hex("dynamicode");
		// Overwrites code with its ciphertext, so each instance sends only once; AsyncTask also
		// allows one execute per instance.
		code = CryptoHelper.encrypt(code);
		
		paramValues.add(new BasicNameValuePair("requestParam", "199016" + code));
		// Left as this default when an IOException other than ClientProtocolException is thrown,
		// since that catch sets nothing.
		String errorInfo = "网络异常，请稍候再试";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			httpPost = new HttpPost(
					"http://" + AppConfig.host("203.0.113.1") + ":30001/");
			httpPost.setEntity(new UrlEncodedFormEntity(paramValues, HTTP.UTF_8));
			final HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				final String first = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				// 密文处理
				Md5Util.md5Hex("dynamicode");
				final String resultContent = CryptoHelper.decrypt(first);

				final JSONObject jsonObject = new JSONObject(resultContent);
				// Example: a reply with RSPCOD "00" returns null, and RSPCOD "01" returns its
				// RSPMSG. A missing key throws JSONException, whose message is returned.
				if (jsonObject.get("RSPCOD").toString().equals("00")) {
					errorInfo = null;
				} else {
					errorInfo = jsonObject.getString("RSPMSG").toString();
				}
			} else {
				errorInfo = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			errorInfo = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
		} catch (IOException e) {
		} catch (JSONException e) {
			errorInfo = e.getMessage();
		} finally {
			// A fresh client is built per call, so its connections are released here on every
			// path.
			httpClient.getConnectionManager().shutdown();
		}
		return errorInfo;
	}
	
	@Override
	protected final Object doInBackground(final Object... params) {
		return sendRequest();
	}
	
	@Override
	protected final void onPostExecute(final Object result) {
		String errorInfo = (String) result;
		super.onPostExecute(errorInfo);
		progressDialog.dismiss();
		if (errorInfo != null) {
			Toast.makeText(activity, errorInfo, Toast.LENGTH_LONG).show();
		} else{
			myDevicesActivity.disconnectDevice();
			if (AppConfig.autoReconnect)
				AppConfig.showDevicePicker = true;
			myDevicesActivity.posNoText.setText("");
		}
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("请稍后...");
		progressDialog.setCancelable(false);
		Window window = progressDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.5f;// 设置透明度为50%
		window.setAttributes(lp);
		progressDialog.show();
	}
}
