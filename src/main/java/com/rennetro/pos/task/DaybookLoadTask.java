/*
 * Loads one page of the signed-in user's transaction records from the server and hands it to
 * DaybookActivity. The first successful load stores the parsed list in the static daybookList, and
 * later loads append their page to the adapter's items on the UI thread. After each successful
 * load the task sets the activity's firstPage flag and posts either "setAdapter" or "notifyData"
 * to the activity's updateHandler. onPostExecute shows the list view and, on success, calls
 * showTotal with daybookList. Unlike the other requests in the package, the payload is sent as
 * plain JSON next to a separate code field.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.ProgressDialog;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.DaybookActivity;
import com.rennetro.pos.util.NetworkUtil;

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
import org.json.JSONObject;

public final class DaybookLoadTask extends BaseTask {
    /**
     * Static, so it outlives each task and is shared by all of them; it is null until the first
     * successful page and is not reassigned when later pages are appended.
     */
    public static List daybookList;

    private ProgressDialog progressDialog;

    private DaybookActivity daybookActivity;

    /**
     * Controls both creating the dialog in onPreExecute and dismissing it in onPostExecute; the
     * constructor leaves it false.
     */
    private boolean showProgress = false;

    private String pageNo;

    public DaybookLoadTask(DaybookActivity activity, String pageNo) {
        super(activity);
        this.daybookActivity = activity;
        this.pageNo = pageNo;
    }

    /**
     * Returns null on success and RSPMSG for other codes. It returns an empty-data text when
     * daybookList is empty or any unexpected exception occurs, and network or server texts for
     * transport failures.
     */
    private String loadDaybookPage() {

        LinkedHashMap params = new LinkedHashMap();

        SessionManager.getInstance(this.daybookActivity);
        params.put("PHONENUMBER", SessionManager.getPhoneNumber());

        params.put("pageNow", this.pageNo);

        String jsonStr = NetworkUtil.toJsonString(params);

        List rawParms = new ArrayList();
        // The request code and the JSON travel as two separate form fields, with no encryption and
        // no decryption of the reply.
        rawParms.add(new BasicNameValuePair("code", "399008"));
        rawParms.add(new BasicNameValuePair("content", jsonStr));

        String resultMsg = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30002/services/rs/mobile/mobileServer");
            httpPost.setEntity(new UrlEncodedFormEntity(rawParms, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);

            if (response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");

                JSONObject resultJson = new JSONObject(result);
                String rspcode = resultJson.getString("RSPCOD").toString();
                if (rspcode.equals("00")) {
                    // On the first page, the parsed list itself becomes daybookList.
                    if (daybookList == null) {
                        daybookList = NetworkUtil.parseJsonLists(resultJson);

                    } else {
                        final List list = NetworkUtil.parseJsonLists(resultJson);
                        final List items = this.daybookActivity.adapter.items;

                        // The adapter's list is read on the UI thread, so the page is added there,
                        // before the "notifyData" message below.
                        this.daybookActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                items.addAll(list);
                            }
                        });
                    }

                    // This check and the next one read the static daybookList, not the page that
                    // was just parsed.
                    if (daybookList.size() == 0) {
                        // Returning inside try still runs the finally block, so the client is shut
                        // down.
                        return "暂无交易信息";
                    }

                    // A list shorter than ten entries sets firstPage to false and ten or more sets
                    // it to true, so 7 records give false and 10 give true.
                    if (daybookList.size() < Integer.valueOf("10")) {
                        this.daybookActivity.firstPage = false;
                    } else {
                        this.daybookActivity.firstPage = true;
                    }
                    // With no adapter yet, the handler is asked to create one; otherwise it is
                    // only asked to refresh the existing one.
                    if (this.daybookActivity.adapter == null) {
                        Message msg = new Message();
                        msg.obj = "setAdapter";
                        this.daybookActivity.updateHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.obj = "notifyData";
                        this.daybookActivity.updateHandler.sendMessage(msg);
                    }
                } else {
                    resultMsg = resultJson.getString("RSPMSG").toString();
                }
            } else {
                resultMsg = "服务器异常";
            }
        } catch (ClientProtocolException e) {
            Log.e("Day2DayAsyncTask", String.valueOf(e.getMessage()));
            resultMsg = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
        } catch (IOException e) {
            Log.e("Day2DayAsyncTask", String.valueOf(e.getMessage()));
            resultMsg = "网络连接出错，请检查您的网络";
        } catch (Exception e) {
            e.getMessage();
            resultMsg = "暂无交易信息";
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return resultMsg;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadDaybookPage();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String resultMsg = (String) result;
        super.onPostExecute(result);
        // 0 is View.VISIBLE and 4 is View.INVISIBLE; both are set whatever the result.
        this.daybookActivity.listView.setVisibility(0);
        this.daybookActivity.noDataView.setVisibility(4);
        if (this.showProgress) {
            this.progressDialog.dismiss();
        }

        if (resultMsg != null) {
            Toast.makeText(this.activity, resultMsg, 1).show();
            Log.e("Day2DayAsyncTask", resultMsg);
        } else {
            ((DaybookActivity) this.activity).showTotal(daybookList);
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (this.showProgress) {
            this.progressDialog = new ProgressDialog(this.activity);
           progressDialog.setMessage("\u8bf7\u7a0d\u540e...");
            this.progressDialog.setCancelable(false);
            Window window = this.progressDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.alpha = 0.5F;
            window.setAttributes(wl);
            this.progressDialog.show();
        }
    }
}
