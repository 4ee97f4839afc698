/*
 * Submits the signed-in user's phone number to the server as a real-name verification request and
 * reports the outcome on the calling AuthInfoActivity3. The task follows the AsyncTask order.
 * onPreExecute shows a blocking progress dialog, doInBackground runs submitAuthInfo off the UI
 * thread, and onPostExecute dismisses that dialog and then either shows the returned message or
 * closes the activity. submitAuthInfo returns null for success and a user-facing message
 * otherwise, and that null check is the only success signal passed between the phases.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.AuthInfoActivity2;
import com.rennetro.pos.activity.AuthInfoActivity3;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthInfoSubmitTask extends BaseTask {
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so onPostExecute relies on
     * onPreExecute having run first.
     */
    private ProgressDialog progressDialog;

    /**
     * The same object as the base activity, kept under its concrete type so it can be passed to
     * SessionManager.
     */
    private AuthInfoActivity3 authActivity;

    public AuthInfoSubmitTask(AuthInfoActivity3 activity) {
        super(activity);
        this.authActivity = activity;
    }

    /**
     * Builds a one-key JSON payload, sends it through CryptoHelper.encrypt, adds the fixed prefix
     * and posts it as the form field requestParam. Returns null when the decrypted reply has
     * RSPCOD "00" and RSPMSG for any other code. A non-200 status gives a fixed server-error text,
     * and a failure gives a network or exception message.
     */
    private String submitAuthInfo() {
        LinkedHashMap params = new LinkedHashMap();
        SessionManager.getInstance(this.authActivity);
        params.put("PHONENUMBER", SessionManager.getPhoneNumber());//手机号码
        String jsonStr = NetworkUtil.toJsonString(params);
        String resultMsg = null;
        List urlParams = new ArrayList();

        Md5Util.md5Hex("dynamicode");
        String content = CryptoHelper.encrypt(jsonStr);
        // The prefix is prepended to the encrypted text rather than encrypted with it, so content
        // "X" becomes "199726X".
        jsonStr = "199726" + content;
        urlParams.add(new BasicNameValuePair("requestParam", jsonStr));
        try {
            HttpPost httpPost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
            httpPost.setEntity(new UrlEncodedFormEntity(urlParams, "UTF-8"));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);

            // Only a 200 status leads to reading, decrypting and parsing the body.
            if (response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(response.getEntity(),
                        "UTF-8");
                Md5Util.md5Hex("dynamicode");
                result = CryptoHelper.decrypt(result);
                JSONObject resultJson = new JSONObject(result);

                // RSPCOD is compared as text, so a JSON number 0 would become "0" and count as a
                // failure.
                if (resultJson.get("RSPCOD").toString().equals("00"))
                    resultMsg = null;
                else {
                    resultMsg = resultJson.getString("RSPMSG").toString();
                }
            } else {
                httpClient.getConnectionManager().shutdown();
                resultMsg = "服务器异常";
            }
        } catch (ClientProtocolException e) {
            Log.e("RegisterAsyncTask2", String.valueOf(e.getMessage()));
            // A ClientProtocolException with no message falls back to the network text, so this
            // path never returns null, which would read as success.
            resultMsg = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
        } catch (IOException e) {
            Log.e("RegisterAsyncTask2", String.valueOf(e.getMessage()));
            resultMsg = "网络异常，请稍候再试";
        } catch (JSONException e) {
            // The parser's own message becomes the user-facing text; a reply missing the RSPCOD or
            // RSPMSG key also ends up here.
            resultMsg = e.getMessage();
        }

        return resultMsg;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return submitAuthInfo();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String resultMsg = (String) result;

        super.onPostExecute(resultMsg);
        this.progressDialog.dismiss();

        if (resultMsg != null) {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.activity, resultMsg, 1).show();
            Log.e("RegisterAsyncTask2", resultMsg);
        } else {
            Toast.makeText(this.activity, "恭喜您，实名认证资料提交成功", 1)
                    .show();
            AuthInfoActivity3 activity = (AuthInfoActivity3) this.activity;
            // -1 is Activity.RESULT_OK; the intent only names AuthInfoActivity2 as its component
            // and carries no extras.
            activity.setResult(-1, new Intent(activity, AuthInfoActivity2.class));
            activity.finish();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage("\u8bf7\u7a0d\u540e...");
        // Not cancelable, so the user cannot back out while the request runs; the 0.5 alpha below
        // makes the dialog window half transparent.
        this.progressDialog.setCancelable(false);
        Window window = this.progressDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.alpha = 0.5F;
        window.setAttributes(wl);
        this.progressDialog.show();
    }
}
