/*
 * Submits the given data to the server from a background thread and reports the outcome on
 * RegisterActivity. The data is encrypted and posted with a fixed prefix as the requestParam form
 * field. The decrypted JSON reply decides the result: null means success, and any other value is
 * an error text. onPostExecute dismisses the activity's loadingDialog, which this task does not
 * create, then shows the error or a success toast and finishes the activity.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.util.Log;
import android.widget.Toast;

import com.rennetro.pos.activity.RegisterActivity;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterTask extends BaseTask {
	private RegisterActivity registerActivity;
	private String data;
	
	public RegisterTask(RegisterActivity registerActivity, String data) {
		super(registerActivity);
		this.registerActivity = registerActivity;
		this.data = data;
	}
	
	private String sendRequest() {
		final Map<String, String> paramsMap = new LinkedHashMap<String, String>();
		final List<NameValuePair> paramValues = new ArrayList<NameValuePair>();
		HttpPost httpPost = null;
		// 密文处理
		Md5Util.md5Hex("dynamicode");
		// data becomes ciphertext here, so a second sendRequest call on the same instance would
		// encrypt it twice.
		data = CryptoHelper.encrypt(data);

        paramValues.add(new BasicNameValuePair("requestParam", "399001" + data));
		String errorInfo = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			httpPost = new HttpPost(
					"http://" + AppConfig.host("203.0.113.1") + ":30001/");
			httpPost.setEntity(new UrlEncodedFormEntity(paramValues, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String first = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				// 密文处理
				Md5Util.md5Hex("dynamicode");
				String resultContent = CryptoHelper.decrypt(first);

				JSONObject jsonObject = null;
				// JSON errors are caught here, so a malformed reply becomes its exception message
				// and the outer catches deal only with network failures.
				try {
					jsonObject = new JSONObject(resultContent);
					if (jsonObject.get("RSPCOD").toString().equals("00")) {
						return null;
					} else
						errorInfo = jsonObject.getString("RSPMSG").toString();
				} catch (JSONException e) {
					errorInfo = e.getMessage();
				}
			} else {
				errorInfo = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			Log.e("RegisterAsyncTask2", String.valueOf(e.getMessage()));
			errorInfo = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
		} catch (IOException e) {
			Log.e("RegisterAsyncTask2", String.valueOf(e.getMessage()));
			errorInfo = "网络连接出错，请检查您的网络";
		} finally {
			// Releases the per-call client's connections on every path, including the early return
			// on success.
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
		// loadingDialog belongs to RegisterActivity and has to be non-null by the time the task
		// ends.
		registerActivity.loadingDialog.dismiss();
		if (errorInfo != null) {
			Toast.makeText(activity, errorInfo, Toast.LENGTH_LONG).show();
			Log.e("RegisterAsyncTask2", errorInfo);
		} else {
			Toast.makeText(registerActivity, "恭喜您，注册成功!", Toast.LENGTH_LONG)
					.show();
			registerActivity.finish();
		}
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
