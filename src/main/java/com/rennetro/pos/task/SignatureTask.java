/*
 * Submits a signature transaction and, on success, hands the server's log number and transaction
 * date back to the caller and starts FinishDepositTask. submitSignature takes the transaction code
 * from the caller's map under TRANCODE and encrypts the whole map as JSON. It then posts the code
 * plus the ciphertext, and a "00" reply fills logNo and txnDate for onPostExecute. onPostExecute
 * resets SignatureView.strokeCount and finishes the activity with RESULT_OK in both outcomes; the
 * outcomes differ only in the extras of the result intent.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.rennetro.pos.sinature.SignatureView;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignatureTask extends BaseTask
{
  private Handler handler;
  private String logNo;
  private String message = "";
  /**
   * Must contain TRANCODE, because its value has toString called on it before any request is
   * built; the whole map is passed to toJsonString.
   */
  private Map params;
  private String tranCode;
  private String txnDate;

  public SignatureTask(Activity activity, Map params, Handler handler)
  {
    super(activity);
    // Sets the inherited activity field, which onPostExecute uses for setResult, finish and the
    // follow-up task.
    this.activity = activity;
    this.params = params;
    this.handler = handler;
  }

  // Returns null on success, otherwise the message to show.
  private String submitSignature()
  {
    String result;
    Object tranCodeValue = this.params.get("TRANCODE").toString();
    this.tranCode = ((String) tranCodeValue);
    String code = this.tranCode;
    String json = NetworkUtil.toJsonString(this.params);
    ArrayList pairs = new ArrayList();
    String keyName = "dynamicode";
    Md5Util.md5Hex(keyName);

    String encrypted = CryptoHelper.encrypt(json);
    // The TRANCODE value becomes the plain prefix of the posted field, while the map it came from,
    // TRANCODE included, is what was encrypted.
    String requestParam = code + encrypted;
    BasicNameValuePair pair = new BasicNameValuePair("requestParam", requestParam);
    pairs.add(pair);
    DefaultHttpClient client = new DefaultHttpClient();

    try
    {
      String url = "http://" + AppConfig.host("203.0.113.10") + ":30001/";
      HttpPost post = new HttpPost(url);
      String encoding = "UTF-8";
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, encoding);
      post.setEntity(entity);
      HttpResponse response = client.execute(post);
      StatusLine statusLine = response.getStatusLine();

      int statusCode = statusLine.getStatusCode();
      if (statusCode == 200)
      {
        HttpEntity responseEntity = response.getEntity();
        String body = EntityUtils.toString(responseEntity);
        String decryptKeyName = "dynamicode";
        Md5Util.md5Hex(decryptKeyName);
        String decrypted = CryptoHelper.decrypt(body);
        body = decrypted;
        JSONObject jsonObject = new JSONObject(body);
        String rspCode = jsonObject.get("RSPCOD").toString();
        String msgKey = "RSPMSG";
        // On every 200 reply the result starts as RSPMSG and is cleared only for code "00"; a
        // missing RSPMSG throws JSONException even on success.
        result = jsonObject.getString(msgKey).toString();
        String logLine = "result*********" + jsonObject;
        System.out.println(logLine);
        // rspCode comes from toString, so the "00" comparison is what decides the outcome.
        if ((rspCode != null) && (rspCode.equals("00")))
        {
          String logNoKey = "LOGNO";
          // LOGNO and TTXNDT are read before result is cleared, so if either is missing the
          // JSONException path returns its message instead of success.
          String logNoValue = jsonObject.get(logNoKey).toString();
          this.logNo = logNoValue;
          String txnDateKey = "TTXNDT";
          String txnDateValue = jsonObject.get(txnDateKey).toString();
          this.txnDate = txnDateValue;
          result = null;
        }
      }
      else
      {
        result = "服务器异常";
      }
    }
    catch (ClientProtocolException e)
    {
      String tag = "SignatureAsyncTask";
      Log.e(tag, String.valueOf(e.getMessage()));
      // Returns a fixed system-error text, not the exception's message.
      result = "系统异常";
    }
    catch (IOException e)
    {
      String tag = "SignatureAsyncTask";
      Log.e(tag, String.valueOf(e.getMessage()));
      result = "网络连接出错，请检查您的网络";
    }
    catch (JSONException e)
    {
      String errorMessage = e.getMessage();
      result = errorMessage;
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
    return submitSignature();
  }

  @Override
  protected final void onPostExecute(Object o)
  {
    String s = (String) o;
    super.onPostExecute(s);
    // Reset on both outcomes, so the next signature starts from zero strokes.
    SignatureView.strokeCount = 0;
    if (s != null)
    {
      Intent failIntent = new Intent();
      failIntent.putExtra("result", false);
      failIntent.putExtra("signatured", true);
      failIntent.putExtra("msg", s);
      // -1 is Activity.RESULT_OK; failure is signalled through result=false and msg, not through
      // the result code.
      this.activity.setResult(-1, failIntent);
      this.activity.finish();
    }
    else
    {
      System.out.println("signature return");
      Intent successIntent = new Intent();
      successIntent.putExtra("result", true);
      successIntent.putExtra("signatured", true);
      successIntent.putExtra("LOGNO", this.logNo);
      successIntent.putExtra("TTXNDT", this.txnDate);
      this.activity.setResult(-1, successIntent);
      this.activity.finish();
      // Started after finish, with the same log number and date that were just put into the result
      // intent.
      FinishDepositTask finishDepositTask = new FinishDepositTask(this.activity, this.logNo, this.txnDate);
      Void[] noArgs = new Void[0];
      finishDepositTask.execute(noArgs);
    }
  }
}
