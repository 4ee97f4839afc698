package com.rennetro.pos.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

/**
 * The reader sign-in (170000): sends the reader's ids and, on success, keeps the work keys the
 * gateway returns (PIK, MAK, TDK in hex, each key followed by its 8-hex check value) for loading
 * into the reader.
 */
public class SignInClient {

	/** Null when signed in, else the message to show. */
	public static String signIn(Map map) {
		AppConfig.signedIn = false;
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String body = NetworkUtil.toJsonString(map);
		Md5Util.md5Hex("dynamicode");
		params.add(new BasicNameValuePair("requestParam", map.get("TRANCODE") + CryptoHelper.encrypt(body)));
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() != 200) {
				return "服务器异常";
			}
			String reply = EntityUtils.toString(response.getEntity(), "UTF-8");
			Md5Util.md5Hex("dynamicode");
			JSONObject json = new JSONObject(CryptoHelper.decrypt(reply));
			if (!json.getString("RSPCOD").equals("00")) {
				return json.getString("RSPMSG");
			}
			AppConfig.pinKey = json.getString("PIK");
			AppConfig.macKey = json.getString("MAK");
			AppConfig.trackDataKey = json.getString("TDK");
			AppConfig.signedIn = true;
			return null;
		} catch (IOException e) {
			return "网络异常，请稍候再试";
		} catch (JSONException e) {
			return "签到失败";
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
