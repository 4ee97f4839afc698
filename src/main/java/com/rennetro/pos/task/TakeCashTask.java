/*
 * Submits a cash withdrawal request with amount, flag, password and the stored location, and on
 * success closes TakeCashActivity2 with result code 1. submitTakeCash builds the parameter map
 * from the constructor arguments, the session phone number and the AppConfig coordinates. It
 * encrypts the map, posts it behind a fixed transaction code prefix, and keeps the server's RSPMSG
 * in successMsg on every 200 reply. onPreExecute shows the dialog; onPostExecute dismisses it and
 * either toasts the error, or sets the result, finishes and toasts successMsg.
 */
package com.rennetro.pos.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.TakeCashActivity2;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class TakeCashTask extends BaseTask
{
  private ProgressDialog progressDialog;
  /**
   * Holds RSPMSG from the last 200 reply whatever its code; onPostExecute shows it only on
   * success.
   */
  private String successMsg;
  private String txCode = "199025";
  private String cashAmount;
  private String cashFlag;
  /**
   * Put into the parameter map and encrypted along with the rest of the request.
   */
  private String password;
  private Activity activity15;

  public TakeCashTask(Activity cashActivity, String cashAmount, String cashFlag, String password)
  {
    super(cashActivity);
    this.cashAmount = cashAmount;
    this.cashFlag = cashFlag;
    this.password = password;
    this.activity15 = cashActivity;
  }

  // Returns null on success, otherwise the message to show.
  private String submitTakeCash()
  {
    LinkedHashMap params = new LinkedHashMap();
    SessionManager.getInstance(this.activity15);
    String phoneNumber = SessionManager.getPhoneNumber();
    params.put("PHONENUMBER", phoneNumber);
    String amount = this.cashAmount;
    params.put("TIXIANAMT", amount);
    String flag = this.cashFlag;
    params.put("TIXIANFLAG", flag);
    String pass = this.password;
    params.put("PASSWORD", pass);
    // CHECKX carries AppConfig.latitude and CHECKY carries AppConfig.longitude, as they stand when
    // the request is built.
    String checkX = AppConfig.latitude;
    params.put("CHECKX", checkX);
    String checkY = AppConfig.longitude;
    params.put("CHECKY", checkY);
    String json = NetworkUtil.toJsonString(params);
    ArrayList pairs = new ArrayList();

    String keyName = "dynamicode";
    Md5Util.md5Hex(keyName);
    String encrypted = CryptoHelper.encrypt(json);
    // The posted value is the fixed transaction code followed directly by the ciphertext.
    BasicNameValuePair pair = new BasicNameValuePair("requestParam", "199025" + encrypted);
    pairs.add(pair);
    String result = null;
    DefaultHttpClient client = new DefaultHttpClient();
    try
    {
      String url = "http://" + AppConfig.host("203.0.113.10") + ":30001/";
      HttpPost post = new HttpPost(url);
      String encoding = "UTF-8";
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, encoding);
      post.setEntity(entity);
      HttpResponse response = client.execute(post);
      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode == 200)
      {
        String responseEncoding = "UTF-8";
        String body = EntityUtils.toString(response.getEntity(), responseEncoding);
        String decryptKeyName = "dynamicode";
        Md5Util.md5Hex(decryptKeyName);
        String decrypted = CryptoHelper.decrypt(body);
        body = decrypted;
        JSONObject jsonObject = new JSONObject(body);
        String codeKey = "RSPCOD";
        String rspCode = jsonObject.get(codeKey).toString();
        String msgKey = "RSPMSG";
        // RSPMSG is required on every 200 reply; if it is missing, getString throws and the
        // JSONException message is returned even when the code is "00".
        String rspMsg = jsonObject.getString(msgKey).toString();
        this.successMsg = rspMsg;
        String successCode = "00";
        // For "00" the result stays null, which marks success.
        boolean success = rspCode.equals(successCode);
        if (!success)
        {
          // Reads RSPMSG again; the value is the same one just stored in successMsg.
          String errorKey = "RSPMSG";
          String errorMsg = jsonObject.getString(errorKey).toString();
          result = errorMsg;
        }
      }
      else
      {
        result = "服务器异常";
      }
    }
    catch (ClientProtocolException e)
    {
      String tag = "TakeCashAsyncTask2";
      Log.e(tag, String.valueOf(e.getMessage()));
      // Falls back to the network-error text when the exception has no message.
      String message = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
      result = message;
    }
    catch (IOException e)
    {
      String tag = "TakeCashAsyncTask2";
      Log.e(tag, String.valueOf(e.getMessage()));
      String message = "网络连接出错，请检查您的网络";
      result = message;
    }
    catch (JSONException e)
    {
      String message = e.getMessage();
      result = message;
    }
    finally
    {
      client.getConnectionManager().shutdown();
    }

    return result;
  }

  @Override
  protected final Object doInBackground(Object... args)
  {
    return submitTakeCash();
  }

  @Override
  protected final void onPostExecute(Object o)
  {
    String s = (String) o;
    super.onPostExecute(s);
    // The dialog is dismissed before branching, so it is closed on both outcomes.
    this.progressDialog.dismiss();
    if (s != null)
    {
      Toast.makeText(this.activity, s, 1).show();
      String tag = "TakeCashAsyncTask2";
      Log.e(tag, s);
    }
    else
    {
      // Uses the inherited activity field, not activity15; the host must be a TakeCashActivity2 or
      // this cast throws.
      TakeCashActivity2 takeCashActivity = (TakeCashActivity2) this.activity;
      Activity resultActivity = takeCashActivity;
      // Result code 1 is Activity.RESULT_FIRST_USER, sent with an empty intent and set only on
      // success.
      int resultCode = 1;
      Intent resultIntent = new Intent();
      resultActivity.setResult(resultCode, resultIntent);
      takeCashActivity.finish();
      Activity toastActivity = this.activity;
      String message = this.successMsg;
      // The toast comes after finish and shows the server's message kept in successMsg.
      Toast.makeText(toastActivity, message, 1).show();
    }
  }

  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
    super.onPreExecute();
    // Built on the UI thread; the 0.5 alpha below makes the dialog window half transparent.
    ProgressDialog dialog = new ProgressDialog(this.activity);
    this.progressDialog = dialog;
    this.progressDialog.setMessage("请稍候...");
    this.progressDialog.setCancelable(false);
    Window window = this.progressDialog.getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.alpha = 0.5F;
    window.setAttributes(layoutParams);
    this.progressDialog.show();
  }
}
