package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.rennetro.pos.activity.DeviceTypeListActivity;
import com.rennetro.pos.util.NetworkUtil;

import java.io.IOException;
import java.io.Serializable;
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

/**
 * Loads the reader models ({DEVICEMODENAME, PICTURE}) and opens the list to pick one from.
 */
public final class DeviceListTask extends BaseTask {
	private Activity ownerActivity;
	private String from;
	private List<Map<String, String>> deviceModels;

	public DeviceListTask(Activity paramActivity, String from) {
		super(paramActivity);
		this.ownerActivity = paramActivity;
		this.from = from;
	}

	private String fetchDeviceModels() {
		Map<String, Object> localMap = new LinkedHashMap<String, Object>();
		String str1 = NetworkUtil.toJsonString(localMap);
		List<NameValuePair> localList = new ArrayList<NameValuePair>();
		localList.add(new BasicNameValuePair("code", "199038"));
		localList.add(new BasicNameValuePair("content", str1));
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost localHttpPost = new HttpPost(
					"http://" + AppConfig.host("203.0.113.10") + ":30002/services/rs/mobile/mobileServer");
			localHttpPost.setEntity(new UrlEncodedFormEntity(localList, "UTF-8"));
			HttpResponse localHttpResponse = client.execute(localHttpPost);
			if (localHttpResponse.getStatusLine().getStatusCode() == 200) {
				JSONObject localJSONObject = new JSONObject(EntityUtils.toString(
						localHttpResponse.getEntity(), "UTF-8"));
				if (localJSONObject.getString("RSPCOD").equals("00")) {
					this.deviceModels = NetworkUtil.parseJsonLists(localJSONObject);
					str1 = null;
				} else {
					str1 = localJSONObject.getString("RSPMSG");
				}
			} else {
				str1 = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			Log.e("DeviceListTask", String.valueOf(e.getMessage()), e);
			str1 = e.getMessage() != null ? e.getMessage() : "服务器异常";
		} catch (IOException e) {
			Log.e("DeviceListTask", String.valueOf(e.getMessage()), e);
			str1 = "网络异常，请稍候再试";
		} catch (Exception e) {
			e.printStackTrace();
			str1 = "服务器异常";
		} finally {
			client.getConnectionManager().shutdown();
		}
		return str1;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchDeviceModels();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String str = (String) result;
		super.onPostExecute(str);
		if (str != null) {
			Toast.makeText(this.ownerActivity, str, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this.ownerActivity, DeviceTypeListActivity.class);
			intent.putExtra("map", (Serializable) this.deviceModels);
			intent.putExtra("from", this.from);
			this.ownerActivity.startActivityForResult(intent, 2);
		}
	}
}
