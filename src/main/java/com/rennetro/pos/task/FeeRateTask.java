/*
 * Requests the merchant's pay channels for the session phone number over the encrypted endpoint
 * and, on success, lets a SwipeCardActivity pick one. The JSON content is encrypted with
 * CryptoHelper and sent in a single requestParam field prefixed with the request code. The reply
 * body is decrypted before it is parsed. fetchFeeRate stores the parsed list in the activity's
 * payChannels and returns null, or returns a message when the list is empty or a step fails.
 * onPostExecute dismisses the dialog shown in onPreExecute, then toasts the message or calls
 * selectPayChannel.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.SwipeCardActivity;
import com.rennetro.pos.util.NetworkUtil;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class FeeRateTask extends BaseTask {
	private Activity ownerActivity;
	private ProgressDialog dialog;

	public FeeRateTask(Activity paramActivity) {
		super(paramActivity);
		this.ownerActivity = paramActivity;
	}

	private String fetchFeeRate() {
		Map<String, Object> localMap = new LinkedHashMap<String, Object>();
		SessionManager.getInstance(this.ownerActivity);
		localMap.put("PHONENUMBER", SessionManager.getPhoneNumber());
		String str1 = NetworkUtil.toJsonString(localMap);
		List<NameValuePair> localList = new ArrayList<NameValuePair>();
		Md5Util.md5Hex("dynamicode");
		String str2 = CryptoHelper.encrypt(str1);
		// The code is joined directly in front of the ciphertext, with no separator, in one form
		// field named requestParam.
		localList.add(new BasicNameValuePair("requestParam", "310011" + str2));
		String str3 = null;
		DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient();
		try {
			HttpPost localHttpPost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			UrlEncodedFormEntity localUrlEncodedFormEntity = new UrlEncodedFormEntity(
					localList, "UTF-8");
			localHttpPost.setEntity(localUrlEncodedFormEntity);
			HttpResponse localHttpResponse = localDefaultHttpClient
					.execute(localHttpPost);
			// No RSPCOD is read from this reply; success is judged only by the parsed list being
			// non-empty.
			if (localHttpResponse.getStatusLine().getStatusCode() == 200) {
				String str4 = EntityUtils.toString(
						localHttpResponse.getEntity(), "UTF-8");
				Md5Util.md5Hex("dynamicode");
				String str5 = CryptoHelper.decrypt(str4);
				JSONObject localJSONObject = new JSONObject(str5);
				((SwipeCardActivity) this.ownerActivity).payChannels = NetworkUtil.parseJsonLists(localJSONObject);
				if (((SwipeCardActivity) this.ownerActivity).payChannels.size() == 0) {
					str3 = "该商户尚未配置扣率，请联系客服!";
				} else
					str3 = null;
			} else {
				str3 = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			Log.e("RepayCreditCardActivity2", String.valueOf(e.getMessage()));
			str3 = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
		} catch (IOException e) {
			Log.e("RepayCreditCardActivity2", String.valueOf(e.getMessage()));
			str3 = "网络连接出错，请检查您的网络";
		} catch (Exception e) {
			str3 = e.getMessage();
			if (str3 == null) {
				str3 = "服务器异常";
			}
		} finally {
			localDefaultHttpClient.getConnectionManager().shutdown();
		}
		return str3;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchFeeRate();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String str = (String) result;
		super.onPostExecute(str);
		this.dialog.dismiss();
		// Null means payChannels is non-empty, so selectPayChannel has at least one channel to
		// offer.
		if (str != null) {
			Toast.makeText(this.ownerActivity, str, 0).show();
		} else {
			((SwipeCardActivity) this.ownerActivity).selectPayChannel();
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		this.dialog = new ProgressDialog(this.activity);
		this.dialog.setMessage("请稍后...");
		this.dialog.setCancelable(false);
		Window localWindow = this.dialog.getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
		localLayoutParams.alpha = 0.5F;
		localWindow.setAttributes(localLayoutParams);
		this.dialog.show();
	}
}
