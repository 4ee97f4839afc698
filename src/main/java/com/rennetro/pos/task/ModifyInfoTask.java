/*
 * Submits a profile-change request and reports the outcome on a ModifyAccoutInfoActivity. submit
 * sends the caller-supplied requestValue behind a fixed prefix, decrypts and parses the reply, and
 * returns null for success or a message. onPreExecute shows the activity's own progressDialog and
 * onPostExecute dismisses it, so that dialog must exist before the task runs.
 */
package com.rennetro.pos.task;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.ModifyAccoutInfoActivity;
import com.rennetro.pos.activity.ModifyInfoActivity;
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

/**
 * 修改资料
 *
 */
public final class ModifyInfoTask extends BaseTask {

	private ModifyAccoutInfoActivity activity;
	
	private String requestValue;

	public ModifyInfoTask(ModifyAccoutInfoActivity activity, String requestValue) {
		super(activity);
		this.activity = activity;
		this.requestValue = requestValue;
	}

	/**
	 * 提交
	 * 
	 * @return 响应内容
	 */
	private String submit() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// requestValue is appended exactly as given; this class does no JSON building or
		// encryption of the request.
		String requestParam="310010"+requestValue;
		list.add(new BasicNameValuePair("requestParam", requestParam));
		String result = null;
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
				String data=decryptData;
		        // A leading U+FEFF byte-order mark is removed so that JSONObject receives text
		        // starting with the opening brace.
		        if (data.startsWith("\uFEFF")) {
		            data = data.substring(1);
		        }
				JSONObject json = new JSONObject(data);
				// Only "00" is success; any other code returns RSPMSG, and a missing key throws
				// JSONException whose message becomes the result.
				if (json.get("RSPCOD").toString().equals("00")) {
					result = null;
				} else{
					// 服务错误信息
					result = json.getString("RSPMSG").toString();
				}
				
			} else {
				result = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			Log.e("RegisterAsyncTask2", String.valueOf(e.getMessage()));
			result = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
		} catch (IOException e) {
			Log.e("RegisterAsyncTask2", String.valueOf(e.getMessage()));
			result = "网络异常，请稍候再试";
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
		activity.progressDialog.dismiss();
		if (result != null) {
			Toast.makeText(super.activity, (String) result, Toast.LENGTH_LONG).show();
			Log.e("RegisterAsyncTask2", (String) result);
		} else {
			// On success the shared AppConfig.realNameStatus is set to "5" before the activity
			// closes with RESULT_OK for its caller.
			AppConfig.realNameStatus="5";
			Toast.makeText(activity, "修改资料提交成功", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(activity, ModifyInfoActivity.class);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}

	@Override
	protected void onPreExecute() {
		// Uses the dialog owned by the activity; onPostExecute dismisses the same dialog on both
		// success and failure.
		activity.progressDialog.show();
		super.onPreExecute();
	}

}
