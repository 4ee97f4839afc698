/*
 * Runs one card-reader transaction off the UI thread. doInBackground calls runTransaction, which
 * picks a transaction code from AppConfig.swipeFrom. When a reader is connected, runTransaction
 * reads the terminal id and asks the device for a MAC. For TYMPos readers it also asks the device
 * to read the card and PIN, polling the static AppConfig fields every 100 ms until they are
 * filled. It then fills an ordered parameter map for the source screen. Swipe and auth screens
 * return "goSign" at that point; the other screens encrypt the map and POST it, then decode the
 * reply. onPostExecute turns the resulting string into a toast, a signature screen, a result
 * screen or an activity result.
 */
package com.rennetro.pos.transaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lormeza.util.Logger;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.ResultOfDealActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.activity.TestActivity;
import com.rennetro.pos.task.BaseTask;
import com.cylalix.codec.HexUtil;
import com.rennetro.pos.util.AmountUtil;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷卡交易
 * SwipeCardAsync
 */
public final class TransactionTask2 extends BaseTask
{
	/**
	 * Chosen in runTransaction from AppConfig.swipeFrom; it also prefixes the encrypted request
	 * field, and 180002 selects balance parsing.
	 */
	private String transCode;
	/**
	 * Filled from BALINF only when a 180002 request succeeds, then returned to the caller under
	 * the "blanace" extra.
	 */
	private String balance;
	/**
	 * The constructor's activity, kept for SessionManager.getInstance before reading the phone
	 * number.
	 */
	private Activity activity7;
	/**
	 * Receives Messages whose obj is a status string: "OnWaitingOper", "dealing" or
	 * "OnDeviceUnPlug".
	 */
	private Handler handler;
	/**
	 * Amount as passed in; converted to cents for the card query and forwarded to
	 * SignatureActivity.
	 */
	private String cashAmount;
	/**
	 * Rebuilt on each runTransaction; the LinkedHashMap keeps put order and is passed as
	 * Serializable to SignatureActivity.
	 */
	private Map params;
	/**
	 * 最近一笔交易流水号
	 */
	private String prevLogNo;

	/**
	 * 交易流水号
	 */
	private String logNo;
	/**
	 * 左补零至12位
	 */
	private String txnSeq;
	/**
	 * 交易使用的Activity名称（类名）
	 */
	private String activityName;

	private Logger log = Logger.getLogger(TestActivity.class);
	 /**
     * 
     * @param activity 交易使用的Activity
     * @param handler 接收交易状态消息
     * @param txnSeq 左补零至12位
     * @param cash 金额
     */
	public TransactionTask2(Activity activity, Handler handler, String txnSeq, String cash)
	{
		// onPostExecute relies on the activity field inherited from BaseTask, set here.
		super(activity);
		this.handler = handler;
		this.txnSeq = txnSeq;
		// The bound uses the parameter's unchanged length, so exactly 12 minus that many zeros are
		// prepended: "1234" becomes "000000001234"; input of 12 or more characters is kept as is.
		for (int i = 0; i < 12 - txnSeq.length(); i++) {
			this.txnSeq = "0" + this.txnSeq;
		}
		this.prevLogNo = null;
		this.cashAmount = cash;
		// Only checked on success, to leave GetCardNoActivity untouched.
		this.activityName = activity.getClass().getSimpleName();
		this.activity7=activity;
	}

	/**
	 * 
	 * @return null 表示：执行成功，"goSign"要执行签名，非null 表示：执行失败的消息
	 */
	private String runTransaction() 
	{
		 // SuperAuthActivity2 shares 180001 with SwipeCardActivity; the two are told apart later
		 // by SUPPERCHK or SPECIALFEETYPE.
		 if(AppConfig.swipeFrom.equals("RepayCreditCardActivity"))
		    	this.transCode = "180004";
		    else if(AppConfig.swipeFrom.equals("TransferActivity"))
		    	this.transCode = "180005";
		    else if(AppConfig.swipeFrom.equals("PhoneRechargeAcitivity"))
		    	this.transCode = "180003";
		    else if(AppConfig.swipeFrom.equals("AccountBlanaceActivity"))
		    	this.transCode = "180002";
		    else if(AppConfig.swipeFrom.equals("SwipeCardActivity"))
		    	this.transCode = "180001";
           else if(AppConfig.swipeFrom.equals("SuperAuthActivity2"))
	    	this.transCode = "180001";
		
		// This early cancel returns "交易取消", which onPostExecute toasts before finishing the
		// activity; later cancels return "用户取消", which it ignores. params may still be null or
		// hold the previous run here.
		if (isCancelled())
	    {
			System.out.println("isCancelled()***"+(this.params == null ? null : this.params.keySet()));
			return "交易取消";
		}
	    this.params = new LinkedHashMap();
	    
		// The time and date strings come from one Date, so the MAC input and the TTXNTM/TTXNDT
		// fields carry the same moment.
		String tsq_no = "000001";
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        SimpleDateFormat sdf1 = new SimpleDateFormat("HHmmss");
		Date today = new Date();
		String time2 = sdf1.format(today);
		String date2 = sdf.format(today);
		String paddedCode = this.transCode;
	    // Each MAC piece must have even length so HexUtil.fromHex sees whole bytes; six-digit
	    // codes, "000001", HHmmss and MMdd are already even, so these branches leave them
	    // unchanged.
	    if (this.transCode.length() % 2 != 0)
	      paddedCode = "0" + this.transCode;
	    if (tsq_no.length() % 2 != 0) {
	      tsq_no = "0" + tsq_no;
	    }
	    if (time2.length() % 2 != 0) {
	      time2 = "0" + time2;
	    }
	    if (date2.length() % 2 != 0)
	      date2 = "0" + date2;
		
		// Cleared so the loop below always queries the device rather than reusing an earlier id.
		AppConfig.terminalId = "";
	    if(AppConfig.tyConnected)
	    {
			// Polls every 100 ms until a non-empty id arrives or the task is cancelled; an
			// interrupt is only printed and polling continues.
			while (AppConfig.terminalId == null||AppConfig.terminalId.equals("")) {
				if (isCancelled())
					return "用户取消";
				try {
					System.out.println("AppConfig.devId before******"+AppConfig.terminalId);
					AppConfig.terminalId = AppConfig.whtyDevice.getDeviceInfo();
					System.out.println("AppConfig.devId after*****"+AppConfig.terminalId);
					Thread.sleep(100L);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			AppConfig.terminalId = AppConfig.terminalId.toUpperCase();
			
			// An empty preferredDeviceNo means any device is accepted; otherwise the upper-cased
			// id must match exactly.
			if((!AppConfig.preferredDeviceNo.equals(""))&&(!AppConfig.preferredDeviceNo.equals(AppConfig.terminalId)))
			{
				return "此设备非首选设备，请使用首选设备";
			}
			
			// Each character becomes its hex code point, so "A1" turns into "4131"; this hex form
			// ends the MAC input.
			char[] chars= AppConfig.terminalId.toCharArray(); 
			StringBuffer hex= new StringBuffer(); 
			for(int i= 0 ; i < chars.length ; i++){ 
			hex.append( Integer.toHexString( (int)chars[i])); 
			} 
		    String psamNo=hex.toString().toUpperCase();
		    String macMeta="";
		    // Balance inquiry leaves txnSeq out of the MAC input; other codes use code, txnSeq,
		    // "000001", time, date, psamNo in that order, e.g. "180001"+"000000001234"+"000001"+…
		    if (AppConfig.swipeFrom.equals("AccountBlanaceActivity"))
		    	 macMeta = new StringBuilder(String.valueOf(paddedCode)).append(tsq_no).append(time2).append(date2).append(psamNo).toString();
		    else
		    	macMeta = new StringBuilder(String.valueOf(paddedCode)).append(this.txnSeq).append(tsq_no).append(time2).append(date2).append(psamNo).toString();
	    	// Emptied first so the wait loop below cannot accept a MAC from a previous
	    	// transaction.
	    	AppConfig.mac = "";
	        byte[] mac =  HexUtil.fromHex(macMeta);
	        // Nothing is read back from this call; the loop below waits for AppConfig.mac to
	        // become non-empty.
	        AppConfig.whtyDevice.computeMac(mac);
	        System.out.println("macMeta="+macMeta);
	        // 等待设备返回MAC
	        while(AppConfig.mac.equals(""))
                  {
        	      if (isCancelled())
        	    	  return "用户取消";
        	      try 
        	      {
			          Thread.sleep(100L);
		          } 
                     catch (InterruptedException e) 
		          {
			           e.printStackTrace();
		          }
                  }
       
	        
      // Track, PIN and IC data are cleared so the PIN wait cannot be satisfied by a previous card.
      if(AppConfig.readerType.equals("TYMPos"))
      {
	   AppConfig.trackData = "";
       AppConfig.pinBlock = "";
       AppConfig.icData="";
    
	  SimpleDateFormat stf = new SimpleDateFormat("yyMMddHHmmss");
	  Date date = new Date();
	  String transatTime = stf.format(date);
      // Tells the screen to prompt the user to present the card before the reader starts.
      Message msg=new Message();
      msg.obj="OnWaitingOper";
      handler.sendMessage(msg); 
	  // Balance inquiry sends amount "0" with flag 0x31; every other screen sends the amount in
	  // cents with flag 0.
	  if (AppConfig.swipeFrom.equals("AccountBlanaceActivity"))
		  AppConfig.whtyDevice.queryCard("0",transatTime, (byte)0x31);
	  else
	      AppConfig.whtyDevice.queryCard(AmountUtil.toCents(this.cashAmount), transatTime, (byte)0);
       // Only the PIN block is awaited; trackData and icData are then read as they stand.
       while(AppConfig.pinBlock.equals(""))
   	    {
   	     if (isCancelled())
   	    	 return "用户取消";
   	     try 
   	     {
			Thread.sleep(100L);
		 } 
   	    catch (InterruptedException e) 
		 {
			e.printStackTrace();
		 }
        }
        System.out.println("AppConfig.TyDeviceApi "+AppConfig.whtyDevice);
      AppConfig.whtyDevice.isRunning();
      }		
	    
		// Swipe and auth screens return "goSign" here, before the HTTP step, so onPostExecute
		// hands params to SignatureActivity instead of posting.
		if ((AppConfig.swipeFrom.equals("SwipeCardActivity"))||(AppConfig.swipeFrom.equals("SuperAuthActivity2"))) {
				System.out.println("SwipeCardActivity*****");
				this.params.put("TRANCODE", this.transCode);
				this.params.put("IDFID", AppConfig.payChannelId);
				SessionManager.getInstance(activity7);
				this.params.put("PHONENUMBER", SessionManager.getPhoneNumber());
				   this.params.put("TERMINALNUMBER", AppConfig.terminalId);
		        this.params.put("PCSIM","获取不到");
				this.params.put("APPTOKEN","apptoken" );
				this.params.put("TRACK", AppConfig.trackData);
				this.params.put("TPINBLK", AppConfig.pinBlock);
			 
				this.params.put("CHECKX",AppConfig.latitude);
				this.params.put("CHECKY",AppConfig.longitude);
				this.params.put("TSEQNO", "000001");
				this.params.put("CTXNAT", txnSeq);
				
				this.params.put("PSAMCARDNO", AppConfig.terminalId);
				
							
				this.params.put("TTXNTM", sdf1.format(today));
				this.params.put("TTXNDT", sdf.format(today));
				this.params.put("MAC", AppConfig.mac);
				// Card sequence number, IC data and input mode "051" are added only when the
				// reader produced IC data; stripe-only reads omit them.
				if((AppConfig.icData != null)&&(!AppConfig.icData.equals("")))
				{
					this.params.put("CRDSQN", "0"+AppConfig.panSeqNo); 
					this.params.put("ICDAT", AppConfig.icData);
					this.params.put("InMod", "051");
				}
				if (AppConfig.swipeFrom.equals("SuperAuthActivity2"))
				this.params.put("SUPPERCHK", "01");
				else if(AppConfig.swipeFrom.equals("SwipeCardActivity"))
				this.params.put("SPECIALFEETYPE", "1");
				System.out.println("map***"+this.params.keySet());
				return "goSign";
	}
      else if ((AppConfig.swipeFrom.equals("RepayCreditCardActivity"))||(AppConfig.swipeFrom.equals("TransferActivity"))||(AppConfig.swipeFrom.equals("PhoneRechargeAcitivity"))) {
    	
			if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")) {
				this.params.put("CARDNO1",AppConfig.repayCardNo);
				this.params.put("PHONENUMBER_B", AppConfig.repayPhone);
			} else if (AppConfig.swipeFrom.equals("TransferActivity")) {
				this.params.put("PHONENUMBER_B", AppConfig.transferPhone);
				this.params.put("CARDNO1", AppConfig.transferCardNo);
				this.params.put("INCARDNAM", AppConfig.transferInName);
				this.params.put("OUTCARDNAM", AppConfig.transferOutName);
				this.params.put("OUT_IDTYP", AppConfig.transferIdTypeCode);
				this.params.put("OUT_IDTYPNAM", AppConfig.transferIdTypeName);
				this.params.put("OUT_IDCARD", AppConfig.transferIdNumber);
			} else if (AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {
				this.params.put("PHONENUMBER_B", AppConfig.rechargePhone);
			}
			SessionManager.getInstance(activity7);
			this.params.put("PHONENUMBER", SessionManager.getPhoneNumber());
			
			this.params.put("TRANCODE", this.transCode);
			this.params.put("TRACK", AppConfig.trackData);
			this.params.put("TPINBLK", AppConfig.pinBlock);
			this.params.put("MAC",AppConfig.mac);
			
			this.params.put("CHECKX",AppConfig.latitude);
			this.params.put("CHECKY",AppConfig.longitude);
			this.params.put("CTXNAT", txnSeq);
			this.params.put("POSTYPE", "1");
			this.params.put("TERMINALNUMBER", AppConfig.terminalId);
			this.params.put("PSAMCARDNO", AppConfig.terminalId);
			
			this.params.put("TSEQNO", tsq_no);
			this.params.put("TTXNTM", time2);
			this.params.put("TTXNDT", date2);
			if((AppConfig.icData != null)&&(!AppConfig.icData.equals("")))
			{
				this.params.put("CRDSQN", "0"+AppConfig.panSeqNo); 
				this.params.put("ICDAT", AppConfig.icData);
				this.params.put("InMod", "051");
			}
			
			}
			else if(AppConfig.swipeFrom.equals("AccountBlanaceActivity")){
				System.out.println("AccountBlanaceActivity*****");
			    this.params.put("TRANCODE", this.transCode);
			    SessionManager.getInstance(activity7);
			    this.params.put("PHONENUMBER", SessionManager.getPhoneNumber());
			    this.params.put("TERMINALNUMBER", AppConfig.terminalId);
			   
				this.params.put("PCSIM","获取不到");
				this.params.put("APPTOKEN","apptoken" );
				this.params.put("TRACK", AppConfig.trackData);
				this.params.put("TPINBLK", AppConfig.pinBlock);
				
				this.params.put("TSEQNO", "000001");
				this.params.put("MAC", AppConfig.mac);
				
				this.params.put("PSAMCARDNO", AppConfig.terminalId);
				
				
				this.params.put("TTXNTM", sdf1.format(today));
				this.params.put("TTXNDT", sdf.format(today));
				
				if((AppConfig.icData != null)&&(!AppConfig.icData.equals("")))
				{
					this.params.put("CRDSQN", "0"+AppConfig.panSeqNo); 
					this.params.put("ICDAT", AppConfig.icData);
					this.params.put("InMod", "051");
				}
				
			}
			
	}
      else
      {
    	  // Reached when no reader is connected; onPostExecute ignores this result, leaving the
    	  // unplug message to the handler.
    	  Message msg=new Message();
    	  msg.obj="OnDeviceUnPlug";
    	  handler.sendMessage(msg);
    	  return "OnDeviceUnPlug";
      }
		
		
		// Last cancel check before network traffic starts.
		if (isCancelled())
	    {
			System.out.println("isCancelled()***"+this.params.keySet());
			return "用户取消";
		}
			System.out.println("map after***"+this.params.keySet());
		
			// The map becomes JSON, is encrypted, and goes out as one form field with the plain
			// transaction code in front.
			String requsetContent = NetworkUtil.toJsonString(this.params);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			Md5Util.md5Hex("dynamicode");
			String requsetParam =CryptoHelper.encrypt(requsetContent);
			nvps.add(new BasicNameValuePair("requestParam",this.transCode+requsetParam));
			HttpPost httpPost;
			// A new client per call; the finally block shuts its connection manager down on every
			// return path.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				Message msg=new Message();
				msg.obj="dealing";
				handler.sendMessage(msg);
				// Fixed port 30001 on the host chosen by AppConfig.host.
				httpPost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
				UrlEncodedFormEntity entity=new UrlEncodedFormEntity(nvps,"UTF-8");
				httpPost.setEntity(entity);
				HttpResponse response = httpClient.execute(httpPost);

				// Any status other than 200 returns the server-error message without reading the
				// body.
				int statusCode=response.getStatusLine().getStatusCode();		
				if(statusCode==200){
					String result = EntityUtils.toString(response.getEntity(),"utf-8");
			
					Md5Util.md5Hex("dynamicode");
					// The body is decrypted before JSON parsing; a missing RSPCOD or RSPMSG key
					// throws JSONException, caught below.
					result =CryptoHelper.decrypt( result);
	
					JSONObject job = new JSONObject(result);
					
					String responseCode = job.get("RSPCOD").toString();
					// "00" means success and yields null; any other code returns the server's
					// RSPMSG for display.
					if(responseCode!=null&& responseCode.equals("00"))
					{
						if(this.transCode.equals("180002"))
						balance=job.get("BALINF").toString();
						
						return  null;
					}
					else
					{
						return job.get("RSPMSG").toString();
					}
				}
				else{
					return "服务器异常";
				}

			} catch (ClientProtocolException e) {
				Log.e("SwipeCardAsync", e.getMessage());
				return "系统异常";
			} catch (IOException e) {
				Log.e("SwipeCardAsync", e.getMessage());
				return "网络连接出错，请检查您的网络";
			} catch (JSONException e) {
				return e.getMessage();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return runTransaction();
	}

	@Override
	protected final void onPostExecute(Object res) {
		// runTransaction only returns a String or null, so this cast holds.
		String message = (String)res;
		super.onPostExecute(res);
		if (message != null)
		{
			
			Log.e("SwipeCardAsync", message);
			// Only the early-cancel message finishes the activity; user cancel and unplug are
			// ignored.
			if(message.equals("交易取消"))
		    {
			  Toast.makeText(this.activity,message,Toast.LENGTH_LONG).show();
			  this.activity.finish();
		     }
			else if ((message.equals("用户取消"))||(message.equals("OnDeviceUnPlug")))
			{
				// 用户取消或设备拔出：不做处理
			}
			else if(message.equals("goSign")){
				Intent intent;
					 // Request code 100 lets the caller's onActivityResult pick up the signature
					 // outcome.
					 intent= new Intent(this.activity, SignatureActivity.class);

				intent.putExtra("cash", this.cashAmount);
				intent.putExtra("map", (Serializable)this.params);
				this.activity.startActivityForResult(intent, 100);
			}
			else if(AppConfig.swipeFrom.equals("SwipeCardActivity")) {
				Log.e("SwipeCardAsync", message);
				
				// Failures from the swipe screen open ResultOfDealActivity with result false, then
				// close the current screen.
				Intent intent2 = new Intent(this.activity,ResultOfDealActivity.class);
				intent2.putExtra("result", false);
				intent2.putExtra("msg",message);
				this.activity.startActivity(intent2);
				this.activity.finish();

			}else{
			
				
				// Other screens get result code 101 with the error message under "result".
				Intent intent = new Intent();
				intent.putExtra("LOGNO", "");
    		    intent.putExtra("result", message);
				this.activity.setResult(101,intent);
				this.activity.finish();
			}
		}

		else
		{ 
			
			// On success GetCardNoActivity is left open with no result set.
			if (activityName.equals("GetCardNoActivity")) {
				// GetCardNoActivity：不做处理
			}
			 else if(AppConfig.swipeFrom.equals("SwipeCardActivity"))
			{
				Intent intent;
					intent= new Intent(this.activity, SignatureActivity.class);
				   intent.putExtra("map", (Serializable)this.params);
				   intent.putExtra("macMeta", AppConfig.mac);
				   intent.putExtra("cash", this.cashAmount);
				   intent.putExtra("TRANCODE", this.transCode);
				   if(transCode.equals("199006"))
				   intent.putExtra("LOGNO", this.prevLogNo);
				   else
				   intent.putExtra("LOGNO", this.logNo);
				   if(this.transCode.equals("199006"))
					this.activity.startActivityForResult(intent, 100);
				   else
					this.activity.startActivityForResult(intent, 100);
			}
			else if(AppConfig.swipeFrom.equals("AccountBlanaceActivity")){
				// RESULT_OK (-1) carries the balance parsed from BALINF.
				Intent intent = new Intent();
				intent.putExtra("blanace", balance);
				this.activity.setResult(-1, intent);
				this.activity.finish();
			}
			else{
				// Remaining screens get RESULT_OK with an empty LOGNO.
				Intent intent = new Intent();
			    intent.putExtra("LOGNO", "");
				this.activity.setResult(-1, intent);
				this.activity.finish();
			}
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}


}
