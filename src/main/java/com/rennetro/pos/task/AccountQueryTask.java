/*
 * Fetches the current user's account balance from the gateway and shows it on the account screen.
 * query posts the encrypted phone number, decrypts the reply and fills the amount, state, account
 * number and balance fields, then returns null on success or a message to show. onPostExecute
 * reads those same fields, so they are state shared between the two steps and only hold values
 * after query has filled them. The activity must be a MyAccountActivity, because the result
 * handler casts to it.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.MyAccountActivity;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;
import com.rennetro.pos.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
 * 账户余额查询
 * 
 * 
 */
public final class AccountQueryTask extends BaseTask {

	private Activity context;

	/**
	 * Set from TOTALABLEAMT with the 元 suffix appended, e.g. 1200.00 becomes "1200.00元"; stays
	 * null if the reply never reached the success branch.
	 */
	private String totalAmount;

	/**
	 * Taken from ACCOUNTSTATE; the value "2" is treated as frozen both in query and in
	 * onPostExecute.
	 */
	private String accountState;

	private String accountNo;

	private String balance;

	private String probableAmount;

	/**
	 * @param context 上下文活动
	 */
	public AccountQueryTask(Activity context) {
		super(context);
		this.context = context;
	}

	/**
	 * 提交
	 * 
	 * @return 响应内容
	 */
	private String query() {
		// 请求的json对象
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Called only for its side effect before the static getPhoneNumber read; the returned
		// instance is not kept.
		SessionManager.getInstance(context);
		map.put("PHONENUMBER", SessionManager.getPhoneNumber());

		String jsonString = NetworkUtil.toJsonString(map);
		// 请求的网络内容实体
		List<NameValuePair> list = new ArrayList<NameValuePair>();

		Md5Util.md5Hex("dynamicode");
		// 加密后的数据
		String encryptData = CryptoHelper.encrypt(jsonString);
		// The fixed prefix sits directly before the encrypted payload with no separator, and the
		// whole string is sent as the single form field requestParam.
		String requestParam = "300002" + encryptData;
		list.add(new BasicNameValuePair("requestParam", requestParam));
		// 响应状态
		String result = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			request.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 网关返回原始数据
				String entity = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

				Md5Util.md5Hex("dynamicode");
				// 解密后的数据
				String decryptData = CryptoHelper.decrypt(entity);
				JSONObject json = new JSONObject(decryptData);

				System.out.println("account result&&&&&&&&&"+decryptData);
				// 响应码
				String code = json.get("RSPCOD").toString();
				// Both codes count as success. Each json.get throws JSONException if its key is
				// missing, which drops into the catch below and keeps whatever fields were already
				// set. Example: RSPCOD "980911" with ACCOUNTSTATE "1" fills every field and
				// returns null.
				if (code.equals("00") || code.equals("980911")) {
					// 设置余额
					balance = json.get("BALANCE").toString();// 取到余额
					json.get("BALANCE").toString();
					totalAmount = json.get("TOTALABLEAMT").toString() + "元";
					accountNo = json.get("ACCOUNTNO").toString(); // 账号
					accountState = json.get("ACCOUNTSTATE").toString();// 取到账户状态
					probableAmount = json.getString("PROBABLEAMT").toString();
					// A frozen account still gets its fields filled, so onPostExecute updates the
					// screen and also shows this message.
					if (accountState.equals("2")) {
						result = "您的账户已冻结，请联系客服！";
					} else {
						if (code.equals("00") || code.equals("980911")) {
							result = null;
						} 
					}
				}else{
					// Any other response code returns the server's RSPMSG text as the error.
					result = json.getString("RSPMSG").toString();
				}
			} else {
				result = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			Log.e("MyAcountAsyncTask", String.valueOf(e.getMessage()));
			// Falls back to a fixed network message when the exception carries no text.
			result = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
		} catch (IOException e) {
			Log.e("MyAcountAsyncTask", String.valueOf(e.getMessage()));
			result = "网络连接出错，请检查您的网络";
		} catch (JSONException e) {
			result = e.getMessage();
		} finally {
			// Runs on every path, so the per-call client is shut down even after an exception.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return query();
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute((String) result);
		// "2".equals tolerates a null accountState, so after a failed request the screen is not
		// updated and only the toast appears.
		if (result != null) {
			// 账户信息
			if ("2".equals(accountState)) {
				((MyAccountActivity) activity).updateBalance(totalAmount, accountState, probableAmount);
			}
			Toast.makeText(activity, (String) result, Toast.LENGTH_LONG).show();
		} else {
			((MyAccountActivity) activity).updateBalance(totalAmount, accountState, probableAmount);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
