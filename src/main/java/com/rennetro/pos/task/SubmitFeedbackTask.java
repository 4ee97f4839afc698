/*
 * Submits feedback text together with the session phone number and, on success, clears the form
 * and closes SubmitFeedbackActivity. It extends AsyncTask directly and keeps its own typed
 * activity field. onPreExecute shows the progress dialog, and submitFeedback posts the encrypted
 * request in the background and maps the reply to null or a message. onPostExecute dismisses the
 * dialog and toasts the outcome.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.SubmitFeedbackActivity;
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

public final class SubmitFeedbackTask extends AsyncTask
{
  private SubmitFeedbackActivity activity;
  private String content;
  /**
   * Created only in onPreExecute, which AsyncTask runs before the background step, so it exists by
   * the time onPostExecute dismisses it.
   */
  private ProgressDialog progressDialog;

  public SubmitFeedbackTask(SubmitFeedbackActivity activity, String content)
  {
    this.content = content;
    this.activity = activity;
  }

  // Returns null on success, otherwise the message to show.
  private String submitFeedback()
  {
    LinkedHashMap params = new LinkedHashMap();

    // The returned instance is not used; the static getPhoneNumber read follows.
    SessionManager.getInstance(this.activity);
    String phoneNumber = SessionManager.getPhoneNumber();
    params.put("PHONENUMBER", phoneNumber);
    String content = this.content;
    params.put("CONTENT", content);
    String json = NetworkUtil.toJsonString(params);
    ArrayList pairs = new ArrayList();
    String keyName = "dynamicode";
    Md5Util.md5Hex(keyName);
    String encrypted = CryptoHelper.encrypt(json);
    // The posted value is the fixed transaction code followed directly by the ciphertext of the
    // phone and content map.
    BasicNameValuePair pair = new BasicNameValuePair("requestParam", "199014" + encrypted);
    pairs.add(pair);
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
        body = EntityUtils.toString(response.getEntity());
        String decryptKeyName = "dynamicode";
        Md5Util.md5Hex(decryptKeyName);
        String decrypted = CryptoHelper.decrypt(body);
        body = decrypted;
        JSONObject jsonObject = new JSONObject(body);
        String codeKey = "RSPCOD";
        String rspCode = jsonObject.get(codeKey).toString();
        String successCode = "00";

        // Any non-"00" code yields a fixed failure text; the server's RSPMSG is not read here.
        if (!rspCode.equals(successCode))
        {
          result = "提交失败";
        }
        else
        {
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
      Log.e("SubmitFeedbackAsyncTask", String.valueOf(e.getMessage()));
      // Falls back to the network-error text when the exception has no message.
      String message = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
      result = message;
    }
    catch (IOException e)
    {
      Log.e("SubmitFeedbackAsyncTask", String.valueOf(e.getMessage()));
      String message = "网络连接出错，请检查您的网络";
      result = message;
    }
    catch (JSONException e)
    {
      // The JSON parser's message becomes the toast text.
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
    return submitFeedback();
  }

  @Override
  protected final void onPostExecute(Object o)
  {
    String s = (String) o;
    super.onPostExecute(s);
    this.progressDialog.dismiss();
    if (s != null)
    {
      Toast.makeText(this.activity, s, 1).show();
      String tag = "SubmitFeedbackAsyncTask";
      Log.e(tag, s);
    }
    else
    {
      String successMessage = "提交成功";
      Toast.makeText(this.activity, successMessage, 1).show();
      // Both inputs are emptied before finish on success; on failure they keep what the user
      // typed.
      this.activity.commentInput.setText("");
      this.activity.phoneInput.setText("");
      this.activity.finish();
    }
  }

  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
    // Built on the UI thread; the 0.5 alpha below makes the window half transparent.
    ProgressDialog dialog = new ProgressDialog(this.activity);
    this.progressDialog = dialog;
    this.progressDialog.setMessage("请稍后...");
    this.progressDialog.setCancelable(false);
    Window window = this.progressDialog.getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.alpha = 0.5F;
    window.setAttributes(layoutParams);
    this.progressDialog.show();
  }
}
