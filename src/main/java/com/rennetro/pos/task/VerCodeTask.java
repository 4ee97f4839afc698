/*
 * Requests a verification code for a phone number and reports the result on the screen that asked
 * for it. The purpose picks the TYPE sent, "1" for "register" and "2" for "forget". It also picks
 * the activity class that onPostExecute casts to, RegisterActivity or ChangePwdActivity1.
 * requestVerCode posts the encrypted request and returns null when the reply code is "00", or an
 * error text otherwise. The task shows no dialog of its own; instead it dismisses the one owned by
 * the calling activity.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.rennetro.pos.activity.ChangePwdActivity1;
import com.rennetro.pos.activity.RegisterActivity;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取验证码异步任务
 * **/
public final class VerCodeTask extends BaseTask{
	
	private String phoneNumber;
	private String channelCode = "199018";
	/**
	 * Set only for the "register" and "forget" purposes and sent as the TYPE field.
	 */
	private String codeType;
	private String purpose;
	
    public VerCodeTask(Activity activity, String phoneNumber, String purpose){
		super(activity);
		this.phoneNumber = phoneNumber;
		this.purpose = purpose;
		// The same purpose string later decides which activity class onPostExecute casts to, so it
		// must match the host.
		if(purpose.equals("register")){
			this.codeType = "1";
		}else if(purpose.equals("forget")){
			this.codeType = "2";
		}
	}

	@Override
	protected final Object doInBackground(Object... arg0)
	{
		return requestVerCode();
	}
	
	@Override
	protected final void onPostExecute(final Object result)
	{
		String errorMsg = (String)result;
		super.onPostExecute(errorMsg);
		// On failure the activity's code button is reset before its dialog is dismissed; on
		// success the button is left as the activity set it.
		if(purpose.equals("register")){
			if (errorMsg != null)
				((RegisterActivity) activity).resetVerCodeButton();
			((RegisterActivity) activity).loadingDialog.dismiss();
		}else if(purpose.equals("forget")){
			if (errorMsg != null)
				((ChangePwdActivity1) activity).resetVerCodeButton();
			((ChangePwdActivity1) activity).progressDialog.dismiss();
		}
		// A null result shows a fixed "code sent" toast; otherwise the error text is shown.
		if (errorMsg != null )
			Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
		else 
			Toast.makeText(activity, "验证码已发送，请查看信息", Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected final void onPreExecute(){
		super.onPreExecute();
	}
	
	private String requestVerCode(){
		String rspMsg = null;
		final String CURRENT_FUNC_CODE = "00";
		String FUNCODE = "399018";
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		paramMap.put("PHONENUMBER", phoneNumber);
		paramMap.put("TYPE", codeType);
		String reqJsonStr = NetworkUtil.toJsonString(paramMap);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
		Md5Util.md5Hex("dynamicode");
	    String encryptValue = CryptoHelper.encrypt(reqJsonStr);
		// The request code "399018" is prefixed directly to the ciphertext, the same format the
		// other tasks use.
		nvps.add(new BasicNameValuePair("requestParam", FUNCODE + encryptValue));
		System.out.println("getVercode*********"+nvps.toString());
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpPost httppost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
            httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httppost);
            if(response.getStatusLine().getStatusCode()==200){
            	String resStr =EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            	Md5Util.md5Hex("dynamicode");
    		    String decryptValue = CryptoHelper.decrypt(resStr);
            	try{
					 JSONObject resultJson = new JSONObject(decryptValue);
					 String respCode = resultJson.get("RSPCOD").toString();
					 // Only a non-"00" reply is read further, for RSPMSG; a successful reply
					 // carries nothing this task uses.
					 if (!respCode.equals(CURRENT_FUNC_CODE)){
			    		 rspMsg = resultJson.get("RSPMSG").toString();
			    	 }
				   } catch (JSONException e) {
					   // A reply that does not decode to JSON, or lacks a key, returns the
					   // parser's message.
					   rspMsg = e.getMessage();
				  }
            }else{
            	rspMsg = "服务器异常";
            }
		} catch (ClientProtocolException e) {
			rspMsg = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
			Log.e("MyAcountAsyncTask", rspMsg);
		} catch (IOException e) {
			rspMsg = "网络异常，请稍候再试";
			Log.e("MyAcountAsyncTask", String.valueOf(e.getMessage()));
		} finally {
			// Releases the client's connections on every path, including after an exception.
			httpClient.getConnectionManager().shutdown();
		}
        return rspMsg;
	}
	
}
