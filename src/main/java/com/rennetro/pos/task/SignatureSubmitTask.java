/*
 * Sends a receipt re-signing request built from a caller-supplied map and closes the calling
 * activity with the outcome. doInBackground adds the session phone number to that map, encrypts it
 * as JSON and posts it. onPostExecute resets SignatureView's static stroke counter and returns
 * RESULT_OK to the opener in both outcomes, using extras to tell success from failure. A null
 * return from submitSignature means success.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.sinature.SignatureView;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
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

public final class SignatureSubmitTask extends BaseTask {
    private String message = "";

    /**
     * The caller's own map, not a copy, so the PHONENUMBER key written by submitSignature is
     * visible to the caller; it must be non-null and mutable.
     */
    private Map params;
    private Handler handler;


    public SignatureSubmitTask(Activity activity, Map params, Handler handler) {
        super(activity);
        this.activity = activity;
        this.params = params;
        this.handler = handler;
    }

    private String submitSignature() {

        Map requestParams = this.params;
        SessionManager.getInstance(this.activity);
        requestParams.put("PHONENUMBER", SessionManager.getPhoneNumber());


        // The JSON is built after the phone number is added, so the number is part of the payload.
        String jsonStr = NetworkUtil.toJsonString(this.params);

        System.out.println("map*********" + this.params.toString());

        String resultMsg = null;
        List urlParams = new ArrayList();


        Md5Util.md5Hex("dynamicode");

        String content = CryptoHelper.encrypt(jsonStr);

        // The fixed prefix is prepended to the encrypted text, outside the encryption.
        jsonStr = "199030" + content;

        urlParams.add(new BasicNameValuePair("requestParam", jsonStr));

        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
            httpPost.setEntity(new UrlEncodedFormEntity(urlParams, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);


            if (response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(response.getEntity());

                Md5Util.md5Hex("dynamicode");
                result = CryptoHelper.decrypt(result);
                JSONObject resultJson = new JSONObject(result);

                String rspcode = resultJson.get("RSPCOD").toString();

                // RSPMSG is read before the code is checked, so it must be present even in a
                // successful reply; if it is missing, the JSONException's message is returned.
                resultMsg = resultJson.getString("RSPMSG").toString();
                System.out.println("result*********" + resultJson);

                // Only code "00" clears the message to null; any other code keeps RSPMSG as the
                // result.
                if ((rspcode != null) && ((rspcode.equals("00")))) {
                    resultMsg = null;
                }
            } else {

                resultMsg = "服务器异常";
            }
        } catch (ClientProtocolException e) {
            Log.e("SignatureAsyncTask", String.valueOf(e.getMessage()));

            // Here a protocol error gives a fixed system-error text instead of the exception's
            // message.
            resultMsg = "系统异常";
        } catch (IOException e) {
            Log.e("SignatureAsyncTask", String.valueOf(e.getMessage()));

            resultMsg = "网络连接出错，请检查您的网络";
        } catch (JSONException e) {
            resultMsg = e.getMessage();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return resultMsg;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return submitSignature();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String resultMsg = (String) result;

        super.onPostExecute(resultMsg);
        // The static counter is reset on both outcomes, before the activity finishes.
        SignatureView.strokeCount = 0;

        if (resultMsg != null) {
            // Both branches return RESULT_OK, so the opener tells them apart by the boolean
            // "result" extra, while "msg" carries the error text, or null on success.
            Intent intent = new Intent();
            intent.putExtra("result", false);
            intent.putExtra("signatured", true);
            intent.putExtra("msg", resultMsg);
            Toast.makeText(activity, resultMsg, 1).show();
            activity.setResult(-1, intent);
            activity.finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("result", true);
            intent.putExtra("signatured", true);
            intent.putExtra("msg", resultMsg);
            Toast.makeText(activity, "小票重签成功,请等待审核", 1).show();
            activity.setResult(-1, intent);
            activity.finish();
        }
    }
}
