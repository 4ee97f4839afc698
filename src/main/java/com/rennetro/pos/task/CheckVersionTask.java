/*
 * Asks the server for the latest client version and, on success, fills an AppUpdater with the
 * answer and lets it show its update dialog. The constructor reads the company name from a string
 * resource looked up by name. doInBackground sends that name with the platform, the current
 * version code and the local IP. onPostExecute either toasts an error or calls showUpdateDialog.
 * The reply is stored partly in AppUpdater static fields and partly in the passed instance's
 * updateState, so readers of either see the values from the most recent check. No progress dialog
 * is shown.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.rennetro.pos.util.AppUpdater;
import com.rennetro.pos.util.ResourceUtil;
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

public final class CheckVersionTask extends BaseTask {
    private Activity hostActivity;
    private String companyName;
    private AppUpdater versionInfo;//版本更新信息对象

    private String versionCode;//客户端当前用户版本

    public CheckVersionTask(Activity activity, String versionCode, AppUpdater versionInfo) {
        super(activity);
        this.hostActivity = activity;
        this.versionCode = versionCode;
        this.versionInfo = versionInfo;
        // The resource id is found at run time by type "string" and name "checkVerName" rather
        // than through a generated constant.
        this.companyName = hostActivity.getString(ResourceUtil.getIdentifier(hostActivity, "string", "checkVerName"));
    }

    /**
     * Returns null only when RSPCOD is "00" and all five reply fields were read. Otherwise it
     * returns RSPMSG, a fixed server-error text for a non-200 status, the exception message for
     * bad JSON, or a network text.
     */
    private String requestVersionCheck() {
        Map params = new LinkedHashMap();
        params.put("PHONETYPE", "ANDROID");

        params.put("COMPANYNAME", this.companyName);

        params.put("VERSIONCODE", this.versionCode);

        params.put("IP", NetworkUtil.getLocalIpAddress());

        String jsonStr = NetworkUtil.toJsonString(params);

        String resultMsg = null;
        List urlParams = new ArrayList();


        Md5Util.md5Hex("dynamicode");
        String content = CryptoHelper.encrypt(jsonStr);
        // The fixed prefix goes in front of the encrypted payload, outside the encryption.
        jsonStr = "199015" + content;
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

                if (rspcode.equals("00")) {
                    // If any of these keys is missing, a JSONException is thrown before resultMsg
                    // is cleared, so the reply is reported as an error even though the earlier
                    // fields may already be written.
                    AppUpdater.versionCode = resultJson.get("VERSIONNUM").toString();
                    AppUpdater.downloadUrl = resultJson.get("DOWNLOADURL").toString();
                    this.versionInfo.updateState = resultJson.get("STATE").toString();
                    AppUpdater.updateMessage = resultJson.get("VERSIONDETAIL").toString();
                    AppUpdater.fileSize = resultJson.getString("FILESIZE").toString();

                    // Turns escaped ampersands back into plain ones, so "a?x=1&amp;y=2" becomes
                    // "a?x=1&y=2". The pattern contains no regex metacharacters, so replaceAll
                    // matches it literally.
                    if (AppUpdater.downloadUrl.indexOf("&amp;") != -1) {
                        AppUpdater.downloadUrl = AppUpdater.downloadUrl.replaceAll("&amp;", "&");
                    }

                    // When the server version equals the installed one, updateState is set to "2"
                    // regardless of the STATE the server sent.
                    if (AppUpdater.versionCode.equals(this.versionCode)) {
                        this.versionInfo.updateState = "2";
                    }
                    resultMsg = null;
                } else {
                    resultMsg = resultJson.get("RSPMSG").toString();
                }
            } else {
                resultMsg = "服务器异常";
            }
        } catch (ClientProtocolException e) {
            Log.e("CheckUserExistAsyncTask", String.valueOf(e.getMessage()));
            // A null exception message falls back to the network text, so the result cannot be
            // mistaken for success.
            resultMsg = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
        } catch (IOException e) {
            Log.e("CheckUserExistAsyncTask", String.valueOf(e.getMessage()));
            resultMsg = "网络连接出错，请检查您的网络";
        } catch (JSONException e) {
            resultMsg = e.getMessage();
        } finally {
            // Shuts the client down on every path, including success.
            httpClient.getConnectionManager().shutdown();
        }

        return resultMsg;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return requestVersionCheck();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String resultMsg = (String) result;

        super.onPostExecute(resultMsg);

        if (resultMsg != null) {
            Toast.makeText(this.hostActivity, resultMsg, 1).show();
        } else {
            // Reached only when the whole reply was read, so the dialog sees the values from this
            // check.
            this.versionInfo.showUpdateDialog();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }
}
