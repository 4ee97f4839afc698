/*
 * Loads the merchant profile for the logged-in phone number and spreads it into static AppConfig
 * fields that other screens read, such as account, bank, balances, state flags, merchant type and
 * reader type. The request takes the same path as the other tasks: a JSON map, CryptoHelper
 * encryption, a code-prefixed form post and a decrypted JSON reply with success code "00". The
 * DEVICES array is also kept as a list of maps in vendorDevices. source names the caller; it
 * decides whether the progress dialog is shown and which activity callback runs after success.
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
import com.rennetro.pos.activity.MainActivity;
import com.rennetro.pos.activity.MyDevicesActivity;
import com.rennetro.pos.activity.VendorActivity;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商户信息异步任务
 * **/
public final class VendorInfoTask extends BaseTask{
	
	/**
	 * Compared as exact, case-sensitive strings: "MainActivity", "MyDevicesActivity",
	 * "vendorActivity", "SwipeCardActivity" and "myInfoActivity".
	 */
	private String source;
	private Activity hostActivity;
	/**
	 * Holds the array entry currently being read and is overwritten on each loop pass.
	 */
	private JSONObject device;
	/**
	 * Replaced with a new list on each successful reply; each element is a LinkedHashMap holding
	 * ISFIRST, DEVICENO and IMAGEPATH as strings, in array order.
	 */
	public List vendorDevices;
	private ProgressDialog progressDialog;
	
	public VendorInfoTask(Activity activity, String source){
		super(activity);
		this.hostActivity = activity;
		this.source = source;
	}

	@Override
	protected final Object doInBackground(Object... arg0)
	{
		return requestVendorInfo();
	}
	
	@Override
	protected final void onPostExecute(final Object result)
	{
		String message = (String)result;
		super.onPostExecute(message);
		// The dialog is shown only for these two sources, so it is dismissed here for them whether
		// the request succeeded or failed.
		if(source.equals("myInfoActivity") || source.equals("MyDevicesActivity")){
			progressDialog.dismiss();
		}
		if (message != null ){
			Toast.makeText(hostActivity, message, Toast.LENGTH_LONG).show();
			Log.e("InfoOfVendorAsyncTask", message);
		}else{
			// Success dispatch by caller: the main screen refreshes its account status, the device
			// screen receives vendorDevices, and the vendor screen refreshes its info.
			if(source.equals("MainActivity")){
				MainActivity.updateAccountStatus();
			}else if(source.equals("MyDevicesActivity")){
				((MyDevicesActivity) hostActivity).showDeviceList(vendorDevices);
			}else if(source.equals("vendorActivity")){
				((VendorActivity)hostActivity).refreshInfo();
				progressDialog.dismiss();
			}else if(source.equals("SwipeCardActivity")){
				progressDialog.dismiss();
			}
		}
	}
	
	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
		progressDialog = new ProgressDialog(hostActivity);
	    progressDialog.setMessage("请稍后...");
	    progressDialog.setCancelable(false);
	    Window win = progressDialog.getWindow();           
	    //设置透明度
	    WindowManager.LayoutParams lp = win.getAttributes();      
	    lp.alpha = 0.5f;           
	    win.setAttributes(lp); 
	    // The dialog is built for every source but shown only for these two.
	    if(source.equals("myInfoActivity") || source.equals("MyDevicesActivity")){
	    	progressDialog.show();
	    }
	}
	
	private String requestVendorInfo(){
		String rspMsg = null;
		final String CURRENT_FUNC_CODE = "00";
		String FUNCODE = "300002";
		Map<String, String> paramMap = new LinkedHashMap<String, String>();
		SessionManager.getInstance(hostActivity);
		String PHONENUMBER = SessionManager.getPhoneNumber();
		paramMap.put("PHONENUMBER", PHONENUMBER);
		String reqJsonStr = NetworkUtil.toJsonString(paramMap);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
		Md5Util.md5Hex("dynamicode");
	    String encryptValue = CryptoHelper.encrypt(reqJsonStr);
		nvps.add(new BasicNameValuePair("requestParam", FUNCODE + encryptValue));
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpPost httppost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
			httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httppost);
			if(response.getStatusLine().getStatusCode()==200){
				String resStr =EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				Md5Util.md5Hex("dynamicode");
			    String decryptValue = CryptoHelper.decrypt(resStr);
				JSONObject resultJson = new JSONObject(decryptValue);
				System.out.println("infoofVendor resultJson" + resultJson);
				String respCode = resultJson.get("RSPCOD").toString();
				if (respCode.equals(CURRENT_FUNC_CODE)){
					AppConfig.merchantName = resultJson.get("MERCNAME").toString();
					AppConfig.accountNo = resultJson.get("ACCOUNTNO").toString();
					AppConfig.accountName = resultJson.get("ACCOUNTNAME").toString();
					AppConfig.bankName = resultJson.get("BRANCHBANKNAME").toString();//分支行
					// The amounts are stored as the strings the server sent, without parsing.
					AppConfig.totalAvailableAmount = resultJson.get("TOTALABLEAMT").toString();
					AppConfig.totalFrozenAmount = resultJson.get("TOTALFROZENAMT").toString();//总冻结金额
					AppConfig.hFrozenAmount = resultJson.get("HFROZENAMT").toString();
					AppConfig.unsignedTicketCount = resultJson.getString("SIGNNUM").toString();
					// This reply uses the key DEVICES; a missing key throws JSONException, which
					// becomes the returned error text.
					JSONArray devices = resultJson.getJSONArray("DEVICES");
					vendorDevices = new ArrayList();
					// Set before the loop, so an empty array gives 0 devices and an empty
					// vendorDevices list.
					AppConfig.deviceCount = devices.length();
					for(int i=0; i < devices.length(); i++){
						device = devices.getJSONObject(i);
						Map  device0 = new LinkedHashMap();
						device0.put("ISFIRST", device.get("ISFIRST").toString());
						device0.put("DEVICENO", device.get("DEVICENO").toString());
						device0.put("IMAGEPATH", device.get("IMAGEPATH").toString());
						vendorDevices.add(device0);
						// There is no break, so every entry with ISFIRST "1" overwrites the
						// preferred fields. With ISFIRST values "1","0","1", the third entry's
						// values remain.
						if(device.get("ISFIRST").toString().equals("1")){
							AppConfig.preferredDeviceNo = device.getString("DEVICENO").toString();
							String deviceType = device.getString("DEVICETYPE").toString();
							AppConfig.payState = device.getString("PAYSTATE").toString();
							AppConfig.money = device.get("MONEY").toString();
							// Maps the server's DEVICETYPE name to a posType code. An unlisted
							// name leaves posType unchanged, and readerType still copies that
							// older value.
							if(deviceType.equals("米袋宝MPOS")){
								AppConfig.posType = "Qpos";
							}else if(deviceType.equals("VPOS")){
								AppConfig.posType = "Vpos";
							}else if(deviceType.equals("D180蓝牙POS")){
								AppConfig.posType = "D180";
							}else if(deviceType.equals("蓝牙VPOS")){
								AppConfig.posType = "BlueVpos";
							}else if(deviceType.equals("米袋宝VPOS")){
								AppConfig.posType = "Xpos";
							}else if(deviceType.equals("锦弘霖MPOS")){
								AppConfig.posType = "JHLMpos";
							}else if(deviceType.equals("魔方POS")){
								AppConfig.posType = "MFpos";
							}else if(deviceType.equals("BBMPOS")){
								AppConfig.posType = "BlueBBPOS";
							}else if(deviceType.equals("海贝天喻刷卡器")){
								AppConfig.posType = "TYMPos";
							}else if(deviceType.equals("海贝天喻刷卡头")){//TYPos
								AppConfig.posType = "TYPos";
							}
							AppConfig.readerType = AppConfig.posType;
						}
					}
					System.out.println("infoofVendor posType"+AppConfig.posType);
					AppConfig.realNameStatus = resultJson.get("STATE").toString();
					AppConfig.opState = resultJson.getString("OPSTATE").toString();
					AppConfig.superState = resultJson.get("SUPERSTATE").toString();
					String balance = resultJson.get("BALANCE").toString();
					resultJson.get("BALANCE").toString();
					// Wraps the raw balance as text, so "12.50" becomes "￥12.50元".
					AppConfig.balanceText = "￥"+balance+"元";
					// The chained assignment stores MERTYPE in both merType and merchantType;
					// UserAuthInfoTask2 reads merchantType.
					AppConfig.merType = AppConfig.merchantType = resultJson.getString("MERTYPE").toString();
					// Every "amp;" is removed, so "a?x=1&amp;y=2" becomes "a?x=1&y=2".
					AppConfig.userPicUrl = resultJson.getString("USERPIC").toString().replaceAll("amp;", "");
					AppConfig.merchantLevel = resultJson.getString("MERLEV").toString();
				} else {
					rspMsg = resultJson.getString("RSPMSG").toString();
				}
			}else{
				rspMsg = "服务器异常";
			}
		} catch (ClientProtocolException e) {
			// Uses the exception's message when it has one, otherwise a fixed network-error text.
			rspMsg = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
			Log.e("InfoOfVendorAsyncTask", String.valueOf(rspMsg));
		} catch (IOException e) {
			rspMsg = "网络连接出错，请检查您的网络";
			Log.e("InfoOfVendorAsyncTask", String.valueOf(e.getMessage()));
		} catch (JSONException e) {
			rspMsg = e.getMessage();
		} finally {
			// Releases the connections on every path, including after an exception.
			httpClient.getConnectionManager().shutdown();
		}
		return rspMsg;
	}

}
