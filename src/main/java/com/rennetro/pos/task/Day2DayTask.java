/*
 * Fetches transaction history records for the session's phone number and hands them to a
 * HistoryActivity. The constructor maps type to a request code: type 1 uses one code with no
 * transaction type, while every other type uses a second code plus TXNTYP. onPreExecute shows a
 * non-cancelable, half-transparent progress dialog. requestDay2Day posts the request and fills
 * historyActivity.records. onPostExecute dismisses the dialog, then either toasts the error or
 * shows the records; dialog is created only in onPreExecute, so that hook must run first.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.HistoryActivity;
import com.rennetro.pos.util.NetworkUtil;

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

public final class Day2DayTask extends BaseTask {
	private HistoryActivity historyActivity;
	private ProgressDialog dialog;
	private int type;
	private String code;
	private String txnType;

	public Day2DayTask(HistoryActivity paramActivity, int paramInt) {
		super(paramActivity);
		this.historyActivity = paramActivity;
		this.type = paramInt;
		// Example: type 3 gives code "199040" and txnType "P"; type 5 gives code "199040" with
		// txnType left null.
		if (this.type == 1)
			this.code = "199041";
		else {
			this.code = "199040";
			if (this.type == 2)
				this.txnType = "C";
			else if (this.type == 3)
				this.txnType = "P";
			else if (this.type == 4)
				this.txnType = "T";
		}
	}

	private String requestDay2Day() {
		Map<String, Object> localMap = new LinkedHashMap<String, Object>();
		SessionManager.getInstance(this.historyActivity);
		localMap.put("PHONENUMBER", SessionManager.getPhoneNumber());
		// TXNTYP is sent only with the second code, so type 1 requests carry just the phone
		// number; a type outside 1 to 4 puts it with a null value.
		if (this.code.equals("199040"))
			localMap.put("TXNTYP", this.txnType);
		String str1 = NetworkUtil.toJsonString(localMap);
		List<NameValuePair> localList = new ArrayList<NameValuePair>();
		localList.add(new BasicNameValuePair("code", this.code));
		localList.add(new BasicNameValuePair("content", str1));
		String str2 = null;
		DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient();
		try {
			HttpPost localHttpPost = new HttpPost(
					"http://" + AppConfig.host("203.0.113.10") + ":30002/services/rs/mobile/mobileServer");
			UrlEncodedFormEntity localUrlEncodedFormEntity = new UrlEncodedFormEntity(
					localList, "UTF-8");
			localHttpPost.setEntity(localUrlEncodedFormEntity);
			HttpResponse localHttpResponse = localDefaultHttpClient
					.execute(localHttpPost);
			if (localHttpResponse.getStatusLine().getStatusCode() == 200) {
				String str3 = EntityUtils.toString(
						localHttpResponse.getEntity(), "UTF-8");
				JSONObject localJSONObject = new JSONObject(str3);
				String str4 = localJSONObject.getString("RSPCOD").toString();
				// Records are stored on the activity even when the list is empty. An empty list
				// becomes a no-history message, so the caller toasts it instead of showing an
				// empty list.
				if (str4.equals("00")) {
					this.historyActivity.records = NetworkUtil
							.parseJsonLists(localJSONObject);
					if (this.historyActivity.records.size() == 0) {
						str2 = "暂无历史信息";
					} else
						str2 = null;
				} else {
					str2 = localJSONObject.getString("RSPMSG").toString();
				}
			} else {
				str2 = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			Log.e("Day2DayAsyncTask", String.valueOf(e.getMessage()));
			str2 = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
		} catch (IOException e) {
			Log.e("Day2DayAsyncTask", String.valueOf(e.getMessage()));
			str2 = "网络连接出错，请检查您的网络";
		} catch (Exception e) {
			str2 = e.getMessage();
		} finally {
			localDefaultHttpClient.getConnectionManager().shutdown();
		}
		return str2;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return requestDay2Day();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String str = (String) result;
		super.onPostExecute(str);
		// The list is made visible and the no-data text hidden before branching, so both happen on
		// error as well as on success.
		this.dialog.dismiss();
		this.historyActivity.listView.setVisibility(View.VISIBLE);
		this.historyActivity.noDataText.setVisibility(View.INVISIBLE);
		if (str != null) {
			Toast.makeText(this.activity, str, 1).show();
			Log.e("Day2DayAsyncTask", str);
		} else {
			this.historyActivity.showRecords(this.historyActivity.records);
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
		// Alpha 0.5 makes the dialog window half transparent.
		localLayoutParams.alpha = 0.5F;
		localWindow.setAttributes(localLayoutParams);
		this.dialog.show();
	}
}
