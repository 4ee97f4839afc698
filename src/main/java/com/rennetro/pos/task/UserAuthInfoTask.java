/*
 * Loads the merchant's real-name authentication record for the session phone number, copies it
 * into static MerchantInfo fields and AppConfig, and then asks AuthInfoActivity1 to fill its
 * fields. The request is encrypted and sent as requestParam behind its code. The decrypted reply
 * must carry RSPCOD "00" and every field key read below. fetchAuthInfo returns null on success or
 * an error message otherwise. onPostExecute dismisses the dialog from onPreExecute and either
 * toasts the message or calls fillFields. Because the results live in static state, any code
 * reading MerchantInfo later sees them.
 */
package com.rennetro.pos.task;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.AuthInfoActivity1;
import com.rennetro.pos.activity.MerchantInfo;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserAuthInfoTask extends BaseTask {
	private ProgressDialog dialog;
	private AuthInfoActivity1 authActivity;

	public UserAuthInfoTask(AuthInfoActivity1 paramAuthInfoActivity1) {
		super(paramAuthInfoActivity1);
		this.authActivity = paramAuthInfoActivity1;
	}

	private String fetchAuthInfo() {
		LinkedHashMap<String, Object> localLinkedHashMap = new LinkedHashMap<String, Object>();
		SessionManager.getInstance(this.authActivity);
		localLinkedHashMap.put("PHONENUMBER", SessionManager.getPhoneNumber());
		String str1 = NetworkUtil.toJsonString(localLinkedHashMap);
		List<NameValuePair> localList = new ArrayList<NameValuePair>();
		Md5Util.md5Hex("dynamicode");
		String str2 = CryptoHelper.encrypt(str1);
		localList.add(new BasicNameValuePair("requestParam", "199036" + str2));
		String str3 = null;
		DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient();
		try {
			HttpPost localHttpPost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			UrlEncodedFormEntity localUrlEncodedFormEntity = new UrlEncodedFormEntity(
					localList, "UTF-8");
			localHttpPost.setEntity(localUrlEncodedFormEntity);
			HttpResponse localHttpResponse = localDefaultHttpClient
					.execute(localHttpPost);
			if (localHttpResponse.getStatusLine().getStatusCode() == 200) {
				String str4 = EntityUtils.toString(
						localHttpResponse.getEntity(), "UTF-8");
				Md5Util.md5Hex("dynamicode");
				String str5 = CryptoHelper.decrypt(str4);
				JSONObject localJSONObject = new JSONObject(str5);
				String str6 = localJSONObject.get("RSPCOD").toString();
				// only the response code is printed; the response holds ID card and account numbers
				System.out.println("info result&&&&&&&&&" + str6);
				if (str6.equals("00")) {
					MerchantInfo.clear();
					AppConfig.realNameStatus = localJSONObject.get("STATUS")
							.toString();
					AppConfig.authOpState = localJSONObject.getString("OPSTATE")
							.toString();
					// Editing is allowed only when OPSTATE is "0" and STATUS is "0" or "3". For
					// example, OPSTATE "0" with STATUS "1", or any OPSTATE other than "0", makes
					// editable false.
					if (AppConfig.authOpState.equals("0")) {
						if ((AppConfig.realNameStatus.equals("0"))
								|| (AppConfig.realNameStatus.equals("3"))) {
							MerchantInfo.editable = true;
						} else
							MerchantInfo.editable = false;
					} else
						MerchantInfo.editable = false;
					// get throws JSONException for any absent key, so one missing field stops the
					// rest and the task returns that exception's message; fields assigned before
					// it keep their new values.
					MerchantInfo.merName = localJSONObject
							.get("MERCNAME").toString();
					MerchantInfo.accountName = localJSONObject
							.get("ACCOUNTNAME").toString();
					// userName and accountName are both taken from ACCOUNTNAME.
					MerchantInfo.userName = localJSONObject.get(
							"ACCOUNTNAME").toString();
					MerchantInfo.merScope = localJSONObject.get("SCOBUS")
							.toString();
					System.out.println("AuthPersonInfo.merScope 2222222"
							+ MerchantInfo.merScope);
					MerchantInfo.merAddr = localJSONObject.get(
							"ADDRESS").toString();
					MerchantInfo.bankName = localJSONObject.get("BANKNAME")
							.toString();
					MerchantInfo.bankCode = localJSONObject.get("BANKCODE")
							.toString();

					MerchantInfo.branchBankName = localJSONObject.get(
							"BRANCHBANKNAME").toString();
					MerchantInfo.accountNo = localJSONObject.get("ACCOUNTNO")
							.toString();
					MerchantInfo.posNo = localJSONObject.get("TERMNO")
							.toString();
					MerchantInfo.idNumber = localJSONObject.get("IDCARD")
							.toString();
					MerchantInfo.cityCode = localJSONObject.get("CITYCODE")
							.toString();
					MerchantInfo.provinceCode = localJSONObject.get(
							"PROVINCECODE").toString();
					// This line is reached only after every key was read, so null here means all
					// the MerchantInfo fields above were assigned before fillFields runs.
					str3 = null;
				} else {
					str3 = localJSONObject.get("RSPMSG").toString();
				}
			} else {
				str3 = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			Log.e("GetUserAuthInfoAsyncTask", String.valueOf(e.getMessage()));
			str3 = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
		} catch (IOException e) {
			Log.e("GetUserAuthInfoAsyncTask", String.valueOf(e.getMessage()));
			str3 = "网络异常，请稍候再试";
		} catch (JSONException e) {
			str3 = e.getMessage();
		} finally {
			localDefaultHttpClient.getConnectionManager().shutdown();
		}
		return str3;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchAuthInfo();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String str = (String) result;
		super.onPostExecute(str);
		this.dialog.dismiss();
		if (str != null) {
			Toast.makeText(this.activity, str, 1).show();
			Log.e("GetUserAuthInfoAsyncTask", str);
		} else {
			// fillFields runs only on success, after the MerchantInfo and AppConfig status fields
			// are set.
			this.authActivity.fillFields();
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// The dialog cannot be cancelled by the user; it is closed only by the dismiss in
		// onPostExecute.
		this.dialog = new ProgressDialog(this.activity);
		this.dialog.setMessage("请稍后...");
		this.dialog.setCancelable(false);
		Window localWindow = this.dialog.getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow
				.getAttributes();
		localLayoutParams.alpha = 0.5F;
		localWindow.setAttributes(localLayoutParams);
		this.dialog.show();
	}
}
