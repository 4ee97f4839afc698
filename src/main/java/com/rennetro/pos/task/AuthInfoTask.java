/*
 * Sends an authentication-info query in the background, then either moves the user on or shows the
 * error. onPreExecute shows the host activity's progress dialog, and onPostExecute dismisses it,
 * so that dialog must exist before execute. doInBackground runs queryAuthInfo on a worker thread.
 * queryAuthInfo posts the caller's payload behind a request code, decrypts the reply and reduces
 * it to one String: null for success, otherwise a message to toast. On success AuthInfoActivity3
 * is opened for a result.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.rennetro.pos.activity.AuthInfoActivity2;
import com.rennetro.pos.activity.AuthInfoActivity3;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证信息请求
 *
 */
public final class AuthInfoTask extends BaseTask
{
    /**
     * Kept with the concrete type so its progressDialog and startActivityForResult can be reached;
     * BaseTask's activity field holds the same object.
     */
    private AuthInfoActivity2 authActivity;
    /**
     * Appended unchanged after the request code in the form field.
     */
    private String payload;

    public AuthInfoTask(AuthInfoActivity2 activity, String payload)
    {
        super(activity);
        authActivity = activity;
        this.payload = payload;
    }

    /**
     * Returns null when the server answers RSPCOD "00" and the server's RSPMSG for any other code.
     * A non-200 status gives a fixed server-error text, and a caught exception gives a network or
     * parser message.
     */
    private String queryAuthInfo()
    {
        List<BasicNameValuePair> authInfoP = new ArrayList<BasicNameValuePair>();
        String requestUrl = "http://" + AppConfig.host("203.0.113.10") + ":30001/";
        String code = "300003";
        // The form has one field whose value is the six-digit code followed directly by the
        // payload, e.g. "300003" + payload.
        authInfoP.add(new BasicNameValuePair("requestParam", code + payload));
        HttpPost post;
        String msg = null;
        DefaultHttpClient client = null;

        try
        {
            post = new HttpPost(requestUrl);
            post.setEntity(new UrlEncodedFormEntity(authInfoP, "UTF-8"));
            client = new DefaultHttpClient();
            HttpResponse respon = client.execute(post);
            int statusCode = respon.getStatusLine().getStatusCode();

            if (statusCode == 200)
            {
                String jsonin = EntityUtils.toString(respon.getEntity(), "UTF-8");
                Md5Util.md5Hex("dynamicode");
                // The body is decrypted first; the JSON is read from the plain text.
                jsonin = CryptoHelper.decrypt(jsonin);
                System.out.println("AuthInfoAsyncTask result" + jsonin);

                // 去掉 UTF-8 BOM
                if (jsonin.startsWith("\ufeff"))
                {
                    jsonin = jsonin.substring(1);
                }
                JSONObject inJson = null;

                inJson = new JSONObject(jsonin);
                String rspcod = inJson.get("RSPCOD").toString();

                if (rspcod.equals("00"))
                {
                    msg = null;
                }
                else
                {
                    msg = inJson.getString("RSPMSG").toString();
                }
            }
            else
            {
                msg = "服务器异常";
            }
        }
        catch (ClientProtocolException e)
        {
            Log.e("RegisterAsyncTask2", String.valueOf(e.getMessage()));
            msg = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
        }
        catch (IOException e)
        {
            Log.e("RegisterAsyncTask2", String.valueOf(e.getMessage()));
            msg = "网络异常，请稍候再试";
        }
        catch (JSONException e)
        {
            // The parser's own message becomes the text shown to the user, e.g. when RSPCOD or
            // RSPMSG is missing from the reply.
            msg = e.getMessage();
        }
        finally
        {
            // The client is created after the post and its entity, so it can still be null here.
            if (client != null)
            {
                client.getConnectionManager().shutdown();
            }
        }
        return msg;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        return queryAuthInfo();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        String msg = (String) result;
        super.onPostExecute(msg);
        // Dismissed before either branch, so the dialog closes on success and on failure alike.
        authActivity.progressDialog.dismiss();
        if (msg != null)
        {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            Log.e("RegisterAsyncTask2", msg);
        }
        else
        {
            Intent intent = new Intent();

            intent.setClass(authActivity, AuthInfoActivity3.class);
            // Request code 1 lets the host tell this result apart from others it receives.
            authActivity.startActivityForResult(intent, 1);
        }
    }

    @Override
    protected final void onPreExecute()
    {
        authActivity.progressDialog.show();
        super.onPreExecute();
    }
}
