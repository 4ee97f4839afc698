/*
 * Fetches the real-name authentication state for the logged-in phone number and passes it to the
 * screen that asked. The number comes from SessionManager and is wrapped as JSON, encrypted and
 * posted. On reply code "00" the task stores STATE. When that state is not "0" it also stores
 * SOCIALNUMBER, and for merchant type "3" it stores BUSINESSNUMBER as well. onPostExecute then
 * dismisses the dialog shown in onPreExecute and calls back into the host, whose class must match
 * type.
 */
package com.rennetro.pos.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.PromotePersonLimitActivity;
import com.rennetro.pos.activity.PromoteVendorLimitActivity;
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
 * 用户实名认证异步任务
 * **/
public final class UserAuthInfoTask2 extends BaseTask{

	/**
	 * Picks the callback in onPostExecute: "person" needs a PromotePersonLimitActivity host and
	 * "vendor" a PromoteVendorLimitActivity host, while any other value skips the callback.
	 */
	private String type;
	/**
	 * Filled only on a "00" reply and passed unchanged to the host callback.
	 */
	private String state;
	/**
	 * Defaults to "" so the host gets an empty string, not null, when the state is "0".
	 */
	private String socialNumber = "";
	/**
	 * Stays "" unless the state is not "0" and AppConfig.merchantType is "3".
	 */
	private String businessNumber = "";
	private ProgressDialog progressDialog;
	private Activity hostActivity;
	
    public UserAuthInfoTask2(Activity activity, String type){
		super(activity);
		this.hostActivity = activity;
		this.type = type;
	}

	@Override
	protected final Object doInBackground(Object... arg0)
	{
		return requestAuthInfo();
	}
	
	@Override
	protected final void onPostExecute(final Object result)
	{
		String errorMsg = (String)result;
		super.onPostExecute(errorMsg);
		progressDialog.dismiss();
		// Null means success; any text is shown as a toast and logged instead of calling the host.
		if (errorMsg != null )
		{
			Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
			Log.e("GetUserAuthInfoAsyncTask", errorMsg);
		}else{
			// The cast depends on the activity passed to the constructor; a mismatched host class
			// throws ClassCastException.
			if(type.equals("person")){
				((PromotePersonLimitActivity)hostActivity).setSecurityState(state, socialNumber);
			}else if(type.equals("vendor")){
				((PromoteVendorLimitActivity)hostActivity).showVendorInfo(state,socialNumber,businessNumber);
			}
		}
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
	    progressDialog.setMessage("请稍后...");
	    progressDialog.setCancelable(false);
	    Window win = progressDialog.getWindow();           
	    //设置透明度
	    WindowManager.LayoutParams lp = win.getAttributes();      
	    lp.alpha = 0.5f;           
	    win.setAttributes(lp); 
	    progressDialog.show();
	}
	
	private String requestAuthInfo(){
		String rspMsg = null;
		final String CURRENT_FUNC_CODE = "00";
		String FUNCODE = "300005";
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		// Called with the host before the static getter reads the number; its return value is not
		// used.
		SessionManager.getInstance(hostActivity);
		String PHONENUMBER = SessionManager.getPhoneNumber();
		paramMap.put("PHONENUMBER", PHONENUMBER);
		String reqJsonStr = NetworkUtil.toJsonString(paramMap);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
		Md5Util.md5Hex("dynamicode");
	    String encryptValue = CryptoHelper.encrypt(reqJsonStr);
		// Same request format as the other tasks: the request code "300005" is prefixed directly
		// to the encrypted JSON.
		nvps.add(new BasicNameValuePair("requestParam", FUNCODE + encryptValue));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpPost httppost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
            httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)); 
            // No timeouts are set on this client, so the HttpClient defaults apply.
            HttpResponse response = httpClient.execute(httppost);
            if(response.getStatusLine().getStatusCode()==200){
            	String resStr =EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            	Md5Util.md5Hex("dynamicode");
    		    String decryptValue = CryptoHelper.decrypt(resStr);
            	JSONObject resultJson = new JSONObject(decryptValue);
            	String respCode = resultJson.get("RSPCOD").toString();
            	if (respCode.equals(CURRENT_FUNC_CODE)){
            		state = resultJson.getString("STATE").toString();
            		// A state of "0" leaves both numbers at their "" defaults.
            		if(!state.equals("0")){
            			socialNumber = resultJson.getString("SOCIALNUMBER").toString();
            			// merchantType is the static value VendorInfoTask copies from MERTYPE, so
            			// it reflects the most recent vendor-info reply.
            			if(AppConfig.merchantType.equals("3")){
            				businessNumber = resultJson.getString("BUSINESSNUMBER").toString();
            			}
            		}
            	}else {
            		rspMsg = resultJson.get("RSPMSG").toString();
            	}
            }else{
            	rspMsg = "服务器异常";
            }
		} catch (ClientProtocolException e) {
			rspMsg = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
			Log.e("GetUserAuthInfoAsyncTask", String.valueOf(rspMsg));
		} catch (IOException e) {
			rspMsg = "网络异常，请稍候再试";
			Log.e("GetUserAuthInfoAsyncTask", String.valueOf(e.getMessage()));
		} catch (JSONException e) {
			// A missing key or an undecodable reply returns the JSON parser's message as the error
			// text.
			rspMsg = e.getMessage();
		} finally {
			// Releases the connections on every path, including after an exception.
			httpClient.getConnectionManager().shutdown();
		}
        return rspMsg;
	}

}
