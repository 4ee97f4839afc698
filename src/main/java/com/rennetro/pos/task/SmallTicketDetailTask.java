/*
 * Loads the details of one transaction by its log number and fills them into SmallTicketAcitivity.
 * The constructor shows the progress dialog at once. loadTicketDetail posts the encrypted LOGNO
 * request in the background and, on a "00" reply, copies the merchant, transaction and terminal
 * fields into instance fields and returns null. onPostExecute then runs on the UI thread,
 * dismisses the dialog, and either toasts and logs the message or passes those fields to
 * fillTicket. The fields are therefore read only after the background step has written them.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.activity.SmallTicketAcitivity;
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

public final class SmallTicketDetailTask extends BaseTask
{
  private Activity activity14;
  /**
   * Set together by loadTicketDetail only on a "00" reply; otherwise they stay null and
   * onPostExecute does not read them.
   */
  private String issuerInsId;
  private String logNo;
  private String mercId;
  private String mercName;
  private ProgressDialog progressDialog;
  private String termSsn;
  private String txnAmount;
  private String txnDateTime;
  private String txnType;

  public SmallTicketDetailTask(Activity hostActivity, String logNo)
  {
    super(hostActivity);
    this.activity14 = hostActivity;
    this.logNo = logNo;
    // Shown from the constructor, so the task must be created on the UI thread.
    ProgressDialog dialog = new ProgressDialog(hostActivity);
    this.progressDialog = dialog;
    this.progressDialog.setMessage("请稍后...");
    this.progressDialog.setCancelable(false);
    Window window = this.progressDialog.getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.alpha = 0.5F;
    window.setAttributes(layoutParams);
    this.progressDialog.show();
  }

  // Returns null on success, otherwise the message to show.
  private String loadTicketDetail()
  {
    LinkedHashMap params = new LinkedHashMap();
    String logNo = this.logNo;
    params.put("LOGNO", logNo);
    String json = NetworkUtil.toJsonString(params);
    ArrayList pairs = new ArrayList();
    String keyName = "dynamicode";
    Md5Util.md5Hex(keyName);
    String encrypted = CryptoHelper.encrypt(json);
    // requestParam is the fixed transaction code followed directly by the ciphertext of the LOGNO
    // map.
    BasicNameValuePair pair = new BasicNameValuePair("requestParam", "399066" + encrypted);
    pairs.add(pair);
    String result = null;
    String rspMsg = "";
    // Left null until the request entity is built, so the finally block can tell whether a client
    // exists.
    DefaultHttpClient client = null;

    try
    {
      String url = "http://" + AppConfig.host("203.0.113.10") + ":30001/";
      HttpPost post = new HttpPost(url);
      String encoding = "UTF-8";
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, encoding);
      post.setEntity(entity);
      // Created after the entity, so if building the entity throws an IOException, client is still
      // null and shutdown is skipped.
      client = new DefaultHttpClient();
      HttpResponse response = client.execute(post);
      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode == 200)
      {
        String body = EntityUtils.toString(response.getEntity());
        String decryptKeyName = "dynamicode";
        Md5Util.md5Hex(decryptKeyName);
        String decrypted = CryptoHelper.decrypt(body);
        body = decrypted;
        JSONObject jsonObject = new JSONObject(body);
        String codeKey = "RSPCOD";
        String rspCode = jsonObject.get(codeKey).toString();
        String successCode = "00";
        // The success path reads every field before returning; any missing key throws
        // JSONException, and that exception's message is returned instead of null.
        if (rspCode.equals(successCode))
        {
          String mercNameKey = "MERCNAM";
          String mercNameValue = jsonObject.get(mercNameKey).toString();
          this.mercName = mercNameValue;
          String mercIdKey = "MERCID";
          String mercIdValue = jsonObject.get(mercIdKey).toString();
          this.mercId = mercIdValue;
          String txnTypeKey = "TXNTYP";
          String txnTypeValue = jsonObject.get(txnTypeKey).toString();
          this.txnType = txnTypeValue;
          String txnDateKey = "TXNDATE";
          String txnDateValue = jsonObject.get(txnDateKey).toString();
          this.txnDateTime = txnDateValue;
          String txnAmountKey = "TXNAMT";
          String txnAmountValue = jsonObject.get(txnAmountKey).toString();
          this.txnAmount = txnAmountValue;
          String issuerKey = "ISSINSID";
          String issuerValue = jsonObject.getString(issuerKey).toString();
          // Only the issuer id is trimmed of surrounding whitespace; the other fields are kept
          // exactly as sent.
          String trimmedIssuer = issuerValue.trim();
          this.issuerInsId = trimmedIssuer;
          String termSsnKey = "TERMSSN";
          String termSsnValue = jsonObject.getString(termSsnKey).toString();
          this.termSsn = termSsnValue;
          String success = null;
          // Returning from inside try still runs the finally block, so the connection manager is
          // shut down on success as well.
          return success;
        }
        // Reached only for a non-"00" code; the server's RSPMSG becomes the result.
        String msgKey = "RSPMSG";
        String msgValue = jsonObject.getString(msgKey).toString();
        rspMsg = msgValue;
        result = rspMsg;
      }
      else
      {
        String serverError = "服务器异常";
        result = serverError;
      }
    }
    catch (ClientProtocolException e)
    {
      String tag = "SmallTicketDetailAsyncTask";
      String logMessage = e.getMessage();
      Log.e(tag, String.valueOf(logMessage));
      // Falls back to the network-error text when the exception has no message.
      String message = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
      result = message;
    }
    catch (IOException e)
    {
      String tag = "SmallTicketDetailAsyncTask";
      String logMessage = e.getMessage();
      Log.e(tag, String.valueOf(logMessage));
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
      if (client != null)
      {
        client.getConnectionManager().shutdown();
      }
    }
    return result;
  }

  @Override
  protected final Object doInBackground(Object... args)
  {
    return loadTicketDetail();
  }

  @Override
  protected final void onPostExecute(Object o)
  {
    String s = (String) o;
    super.onPostExecute(s);
    this.progressDialog.dismiss();

    if (s != null)
    {
      // The activity stays open on failure; the only effects are a toast and a log entry.
      Activity hostActivity = this.activity14;
      Toast.makeText(hostActivity, s, 1).show();
      String tag = "SmallTicketDetailAsyncTask";
      Log.e(tag, s);
    }
    else
    {
      Activity hostActivity = this.activity14;
      // The host passed to the constructor must be a SmallTicketAcitivity; any other activity
      // throws ClassCastException here.
      SmallTicketAcitivity ticketActivity = (SmallTicketAcitivity) hostActivity;
      String name = this.mercName;
      String id = this.mercId;
      String typ = this.txnType;
      String amt = txnAmount;
      String insid = this.issuerInsId;
      String ssn = this.termSsn;
      // Passed in this order: mercName, mercId, txnType, txnAmount, issuerInsId, termSsn.
      ticketActivity.fillTicket(name, id, typ, amt, insid, ssn);
    }
  }

  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
  }
}
