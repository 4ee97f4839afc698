/*
 * Logs a user in on a background thread and, on success, hands off to the app-update flow.
 * onPreExecute shows a half-transparent modal progress dialog. doInBackground builds a JSON
 * request from the phone number and password, encrypts it with CryptoHelper and posts it as a form
 * field. The reply's device, merchant and version fields are copied into static fields of
 * AppConfig and AppUpdater. requestLogin returns null on success or an error text otherwise, and
 * onPostExecute dismisses the dialog and either shows that text or calls the AppUpdater dialog.
 */
package com.rennetro.pos.task;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.LoginActivity;
import com.rennetro.pos.util.AppUpdater;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录异步任务
 * **/
public final class LoginTask extends BaseTask{
	
	private String phoneNumber;
	private String password;
	/**
	 * Used both as the dialog context and as the source of checkVersion and the checkVerName
	 * string resource read in requestLogin.
	 */
	private LoginActivity loginActivity;
	/**
	 * Set only from the first reply device whose ISFIRST is "1", set to null when the device list
	 * is empty, and then copied into AppUpdater.loginParam.
	 */
	private String deviceType;
	private String currentVersion;
	/**
	 * Created in the constructor; requestLogin writes its updateState from the reply, and
	 * onPostExecute calls its update dialog after a successful login.
	 */
	private AppUpdater versionHelper;
	private final int timeout = 400000;
	private ProgressDialog progressDialog;
	
    public LoginTask(LoginActivity activity, String phoneNumber, String password){
		super(activity);
		this.phoneNumber = phoneNumber;
		this.password = password;
		this.loginActivity = activity;
		versionHelper = new AppUpdater(loginActivity, "LoginActivity");
		// The installed version is read once here so requestLogin can both send it and compare it
		// with the server's VERSIONNUM.
		currentVersion = versionHelper.getCurrentVersion();
	}

	@Override
	protected final Object doInBackground(Object... arg0)
	{
		return requestLogin();
	}
	
	@Override
	protected final void onPostExecute(final Object result)
	{
		// The result is whatever requestLogin returned, so it is either null or a String.
		String message = (String)result;
		super.onPostExecute(message);
		// The dialog is created in onPreExecute, and it is dismissed before the branch so it
		// closes on both success and failure.
		progressDialog.dismiss();
		if (message != null ){
			Toast.makeText(loginActivity, message, Toast.LENGTH_LONG).show();
			Log.e("LoginAsyncTask2", message);
		}else{
			// A null result means the reply code was "00" and every field parsed.
			versionHelper.showUpdateDialog();
		}
	}
	
	@Override
	protected final void onPreExecute(){
		super.onPreExecute();
		progressDialog = new ProgressDialog(loginActivity);
	    progressDialog.setMessage("请稍后...");
	    // Not cancelable, so the user cannot close it before onPostExecute runs.
	    progressDialog.setCancelable(false);
	    Window win = progressDialog.getWindow();           
	    //设置透明度
	    WindowManager.LayoutParams lp = win.getAttributes();      
	    lp.alpha = 0.5f;           
	    win.setAttributes(lp); 
	    progressDialog.show();
	}
	
	private String requestLogin(){
		String rspMsg = null;
		// Only reply code "00" counts as success; any other code returns the server's RSPMSG text.
		final String CURRENT_FUNC_CODE = "00";
		String FUNCODE = "399102";
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		paramMap.put("PHONENUMBER", phoneNumber);
		paramMap.put("PASSWORD", password);
		paramMap.put("IP", NetworkUtil.getLocalIpAddress());
		// Only when checkVersion is the exact string "true" does the request also carry the phone
		// type, a name read from the checkVerName string resource, and the current version.
		if(loginActivity.checkVersion.equals("true")){
			//app版本号判断
			paramMap.put("PHONETYPE", "ANDROID");
			paramMap.put("COMPANYNAME", loginActivity.getString(ResourceUtil.getResourceId(loginActivity, "string", "checkVerName")));
			paramMap.put("VERSIONCODE", currentVersion);
			paramMap.put("IP", NetworkUtil.getLocalIpAddress());

		}
		String reqJsonStr = NetworkUtil.toJsonString(paramMap);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
		Md5Util.md5Hex("dynamicode");
	    String encryptValue = CryptoHelper.encrypt(reqJsonStr);
		// The form value is the request code followed directly by the ciphertext, for example
		// "399102" plus the encrypted JSON.
		nvps.add(new BasicNameValuePair("requestParam", FUNCODE + encryptValue));
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpPost httppost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			// Connect and read timeouts are both 2000 ms, so a stalled server ends in an
			// IOException and the generic network message.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);
			HttpResponse response = httpClient.execute(httppost);
			// Any status other than 200 returns a fixed server-error text without reading the
			// body.
			if(response.getStatusLine().getStatusCode()==200){
				String resStr =EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				Md5Util.md5Hex("dynamicode");
			    String decryptValue = CryptoHelper.decrypt(resStr);
				JSONObject resultJson;
				try {
					resultJson = new JSONObject(decryptValue);
				    String respCode = resultJson.get("RSPCOD").toString();
					if (respCode.equals(CURRENT_FUNC_CODE)){
						JSONArray devices = resultJson.getJSONArray("DEVICE");
						if(devices.length()!=0){
							// The loop stops at the first entry with ISFIRST "1". For ISFIRST
							// values "0","1","1", the second entry is taken; if none match,
							// deviceType and preferredDeviceNo keep their earlier values.
							for(int i=0; i < devices.length(); i++){
								JSONObject device = devices.getJSONObject(i);
								if(device.get("ISFIRST").toString().equals("1")){
									deviceType = devices.getJSONObject(i).get("DEVICETYPE").toString();
									AppConfig.preferredDeviceNo = devices.getJSONObject(i).get("DEVICENO").toString();
									break;
								}
							}
						}else{
							deviceType = null;
						}
						AppConfig.realNameStatus = resultJson.get("STATE0").toString();
						AppConfig.opState = resultJson.getString("OPSTATE");
						AppConfig.merchantUnid = resultJson.getString("MERUNID");
						AppUpdater.versionCode = resultJson.get("VERSIONNUM").toString();
						AppUpdater.downloadUrl = resultJson.get("DOWNLOADURL").toString();
						versionHelper.updateState = resultJson.get("STATE1").toString();
						AppUpdater.updateMessage = resultJson.get("VERSIONDETAIL").toString();
						AppUpdater.fileSize = resultJson.getString("FILESIZE").toString();
						AppUpdater.loginParam = deviceType;
						// Escaped ampersands are restored, so "a?x=1&amp;y=2" becomes "a?x=1&y=2".
						if(AppUpdater.downloadUrl.indexOf("&amp;")!=-1){
							AppUpdater.downloadUrl = AppUpdater.downloadUrl.replaceAll("&amp;", "&");
						}
						// Matching versions force updateState to "2", overriding the STATE1 value
						// stored just above.
						if(AppUpdater.versionCode.equals(currentVersion)){//当前版本号和服务器版本号一致
							versionHelper.updateState = "2";
						}
					} else {
						 rspMsg = resultJson.get("RSPMSG").toString();
					}
				} catch (JSONException e) {
					// A missing key or a reply that does not decode to JSON returns the parser's
					// message as the error text.
					rspMsg = e.getMessage();
				}
			}else{
				rspMsg = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			rspMsg = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
		} catch (IOException e) {
			rspMsg = "网络异常，请稍候再试";
		} finally {
			// Runs on every path, so the client's connections are released even after an
			// exception.
			httpClient.getConnectionManager().shutdown();
		}
		return rspMsg;
	}

}
