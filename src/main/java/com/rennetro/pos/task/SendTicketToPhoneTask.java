/*
 * Asks the server to send one transaction's ticket to a phone number, then closes the calling
 * screen. The constructor itself shows the progress dialog, so the task must be built on the UI
 * thread. sendTicket runs in the background: it encrypts the JSON parameters with CryptoHelper,
 * prefixes a fixed transaction code, posts the result as requestParam, and then decrypts and
 * checks the reply. onPostExecute dismisses the dialog, toasts either the returned message or a
 * confirmation, and finishes the host activity in both cases.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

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

public final class SendTicketToPhoneTask extends BaseTask
{
  private Activity activity13;
  private String phone;
  private ProgressDialog progressDialog;
  private String sendTag;
  private String transNo;

  public SendTicketToPhoneTask(Activity hostActivity, String transNo, String phone, String sendTag)
  {
    super(hostActivity);
    this.activity13 = hostActivity;
    this.transNo = transNo;
    this.phone = phone;
    this.sendTag = sendTag;
    // The dialog is shown here rather than in onPreExecute, so it appears as soon as the task is
    // constructed, before execute is called.
    this.progressDialog = new ProgressDialog(hostActivity);
    this.progressDialog.setMessage("请稍后...");
    this.progressDialog.setCancelable(false);
    Window window = this.progressDialog.getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.alpha = 0.5F;
    window.setAttributes(layoutParams);
    this.progressDialog.show();
  }

  // Returns null on success, otherwise the message to show.
  private String sendTicket()
  {
    LinkedHashMap params = new LinkedHashMap();
    String phone = this.phone;
    params.put("PHONENUMBER", phone);
    // TYPE is always sent as "4", alongside the phone number and the transaction number.
    params.put("TYPE", "4");
    String transNo = this.transNo;
    params.put("TRANSNO", transNo);
    String json = NetworkUtil.toJsonString(params);
    ArrayList pairs = new ArrayList();

    String keyName = "dynamicode";
    Md5Util.md5Hex(keyName);
    String encrypted = CryptoHelper.encrypt(json);
    // The posted value is the code followed directly by the ciphertext with no separator, so
    // "399019" plus ciphertext "Xy..." is sent as "399019Xy...".
    String requestParam = "399019" + encrypted;
    BasicNameValuePair pair = new BasicNameValuePair("requestParam", requestParam);
    pairs.add(pair);
    // null means success; only a non-"00" code, a non-200 status or a caught exception replaces
    // it.
    String result = null;
    String body = "";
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
        body = EntityUtils.toString(response.getEntity(), responseEncoding);
        String decryptKeyName = "dynamicode";
        Md5Util.md5Hex(decryptKeyName);
        // The reply body is itself ciphertext and must be decrypted before it can be parsed as
        // JSON.
        String decrypted = CryptoHelper.decrypt(body);
        body = decrypted;
        JSONObject jsonObject = new JSONObject(body);
        // get throws JSONException when RSPCOD is missing, and the JSONException catch returns
        // that exception's message.
        String rspCode = jsonObject.get("RSPCOD").toString();
        String successCode = "00";
        if (!rspCode.equals(successCode))
        {
          String rspMsg = jsonObject.get("RSPMSG").toString();
          result = rspMsg;
        }
      }
      else
      {
        result = "服务器异常";
      }
    }
    catch (ClientProtocolException e)
    {
      Log.e("SendSticketToPhoneTask", String.valueOf(e.getMessage()));
      // Falls back to the network-error text when the exception has no message.
      String message = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
      result = message;
    }
    catch (IOException e)
    {
      Log.e("SendSticketToPhoneTask", String.valueOf(e.getMessage()));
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
    return sendTicket();
  }

  @Override
  protected final void onPostExecute(Object o)
  {
    String s = (String) o;
    super.onPostExecute(s);
    // Dismissed before branching, so the dialog is gone before either branch finishes the
    // activity.
    this.progressDialog.dismiss();
    // Both outcomes finish the activity; only the toast text differs.
    if (s != null)
    {
      Toast.makeText(this.activity13, s, 1).show();
      this.activity13.finish();
    }
    else
    {
      Activity hostActivity = this.activity13;
      String sentMessage = "小票信息已发送到手机，请查看";
      Toast.makeText(hostActivity, sentMessage, 1).show();
      Activity finishingActivity = this.activity13;
      finishingActivity.finish();
    }
  }

  @Override
  protected final void onPreExecute()
  {
    // Nothing is set up here because the dialog is already showing from the constructor.
    super.onPreExecute();
  }
}
