package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.rennetro.pos.activity.AuthInfoActivity2;
import com.rennetro.pos.activity.ModifyAccoutInfoActivity;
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

public final class TerminalInfoTask extends BaseTask {
	private Activity ownerActivity;
	private String provinceCode;
	private String target;

	public TerminalInfoTask(Activity paramActivity, String provinceCode, String paramString) {
		super(paramActivity);
		this.ownerActivity = paramActivity;
		this.provinceCode = provinceCode;
		this.target = paramString;
	}

	private String fetchCities() {
		Map<String, Object> localMap = new LinkedHashMap<String, Object>();
		localMap.put("PROVINCECODE", this.provinceCode);
		String str1 = NetworkUtil.toJsonString(localMap);
		List<NameValuePair> localList = new ArrayList<NameValuePair>();
		localList.add(new BasicNameValuePair("code", "199032"));
		localList.add(new BasicNameValuePair("content", str1));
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
				String str2 = EntityUtils.toString(
						localHttpResponse.getEntity(), "UTF-8");
				JSONObject localJSONObject = new JSONObject(str2);
				String str3 = localJSONObject.getString("RSPCOD").toString();
				if (str3.equals("00")) {
					if (this.target.equals("AuthInfoActivity2"))
						((AuthInfoActivity2) this.ownerActivity).cityList = NetworkUtil
								.parseJsonLists(localJSONObject);
					else if (this.target.equals("ModifyAccoutInfoActivity"))
						((ModifyAccoutInfoActivity) this.ownerActivity).cities = NetworkUtil
								.parseJsonLists(localJSONObject);
					str1 = null;
				} else {
					str1 = localJSONObject.getString("RSPMSG").toString();
				}
			} else {
				str1 = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			Log.e("TerminalInfoTask", String.valueOf(e.getMessage()), e);
			str1 = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
		} catch (IOException e) {
			Log.e("TerminalInfoTask", String.valueOf(e.getMessage()), e);
			str1 = "网络异常，请稍候再试";
		} catch (Exception e) {
			e.printStackTrace();
			str1 = "服务器异常";
		} finally {
			localDefaultHttpClient.getConnectionManager().shutdown();
		}
		return str1;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchCities();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String str = (String) result;
		super.onPostExecute(str);
		if (str != null) {
			Toast.makeText(this.ownerActivity, str, 0).show();
		} else if (this.target.equals("AuthInfoActivity2"))
			((AuthInfoActivity2) this.ownerActivity).loadCities();
		else if (this.target.equals("ModifyAccoutInfoActivity"))
			((ModifyAccoutInfoActivity) this.ownerActivity).loadCities();
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
