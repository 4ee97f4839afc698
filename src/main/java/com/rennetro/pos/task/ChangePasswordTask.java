/*
 * Sends a password change for one phone number to the server on a background thread and finishes
 * the calling screen when it succeeds. The constructor captures the four request values, and
 * onPreExecute shows a blocking progress dialog. doInBackground calls changePassword, and
 * onPostExecute dismisses the dialog and acts on the returned string, where null means success.
 * The same task serves two screens: an empty old password marks the ChangePwdActivity1 flow, and
 * any other value marks the ChangePwdActivity2 flow.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.activity.ChangePwdActivity1;
import com.rennetro.pos.activity.ChangePwdActivity2;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

public final class ChangePasswordTask extends BaseTask {
    private ProgressDialog progressDialog;
    private String newPassword;// 新密码

    private String oldPassword;// 旧密码

    private String phoneNumber;// 手机号码

    private String msgCode;

    /**
     * oldPassword must not be null, because onPostExecute calls equals on it. The activity's
     * concrete type must also match what oldPassword implies, or the cast there fails.
     */
    public ChangePasswordTask(Activity activity, String phoneNumber,
                              String newPassword, String msgCode, String oldPassword) {
        super(activity);

        this.phoneNumber = phoneNumber;
        this.newPassword = newPassword;
        this.msgCode = msgCode;
        this.oldPassword = oldPassword;
    }

    /**
     * Encrypts the four-field JSON, prefixes it and posts it as requestParam. The reply is
     * decrypted and parsed: RSPCOD "00" yields null, other codes yield RSPMSG, and a non-200
     * status yields a fixed server-error text.
     */
    private String changePassword() {
        Map params = new LinkedHashMap();

        params.put("PHONENUMBER", this.phoneNumber);

        params.put("NEWPASSWORD", this.newPassword);

        params.put("OLDPASSWORD", this.oldPassword);

        params.put("MSGCODE", this.msgCode);

        String jsonStr = NetworkUtil.toJsonString(params);

        // Starts as the network-error text because the IOException handler below leaves it
        // untouched, so a failed connection still returns this message instead of null.
        String resultMsg = "网络异常，请稍候再试";
        List urlParams = new ArrayList();

        Md5Util.md5Hex("dynamicode");
        String content = CryptoHelper.encrypt(jsonStr);
        jsonStr = "199003" + content;
        urlParams.add(new BasicNameValuePair("requestParam", jsonStr));
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");

            httpPost.setEntity(new UrlEncodedFormEntity(urlParams, "UTF-8"));

            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(response.getEntity(),
                        "UTF-8");

                Md5Util.md5Hex("dynamicode");

                result = CryptoHelper.decrypt(result);
                // JSON errors are caught inside the 200 branch, and the parser's message replaces
                // the default text.
                try {
                    JSONObject resultJson = new JSONObject(result);

                    if (resultJson.get("RSPCOD").toString().equals("00"))
                        resultMsg = null;
                    else
                        resultMsg = resultJson.get("RSPMSG").toString();
                } catch (JSONException e) {
                    resultMsg = e.getMessage();
                }

            } else {
                resultMsg = "服务器异常";
            }
        } catch (ClientProtocolException e) {
            // Falls back to the network text when the exception has no message, so null never
            // signals a false success.
            resultMsg = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
        } catch (IOException e) {

        } finally {
            // Runs on every path, including the IOException one, so each call shuts down the
            // client it created.
            httpClient.getConnectionManager().shutdown();
        }
        return resultMsg;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return changePassword();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String resultMsg = (String) result;

        super.onPostExecute(resultMsg);
        this.progressDialog.dismiss();

        if (resultMsg != null)
            Toast.makeText(this.activity, resultMsg, 1).show();
        else {
            Toast.makeText(this.activity, "密码修改成功", 1).show();
            // An empty old password selects the ChangePwdActivity1 flow; that activity just
            // finishes without setting a result.
            if (this.oldPassword.equals(""))
                ((ChangePwdActivity1) this.activity).finish();
            else {
                ChangePwdActivity2 activity = (ChangePwdActivity2) this.activity;
                // RESULT_OK (-1) with an empty intent tells the opener the change went through.
                activity.setResult(-1, new Intent());
                activity.finish();
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage("\u8bf7\u7a0d\u540e...");
        // The dialog is non-cancelable and half transparent, and it stays up until onPostExecute
        // dismisses it.
        this.progressDialog.setCancelable(false);
        Window window = this.progressDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.alpha = 0.5F;
        window.setAttributes(wl);
        this.progressDialog.show();
    }
}
