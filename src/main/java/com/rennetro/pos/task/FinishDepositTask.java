/*
 * Reports a finished deposit to the server and closes the host activity with the outcome. On the
 * worker thread, finishDeposit encrypts the phone number and host transaction serial into the
 * request and posts it. On success it copies the pay state and super state from the reply into
 * static AppConfig fields. It returns null on success or a message otherwise, and onPostExecute
 * turns that into a result Intent. The transaction date is never sent; it is only echoed back to
 * the caller.
 */
package com.rennetro.pos.task;

import android.app.Activity;
import android.content.Intent;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完成充值请求
 *
 */
public final class FinishDepositTask extends BaseTask
{
    private Activity hostActivity;
    /**
     * Sent as HOSTTRANSSSN and, on success, handed back as the LOGNO extra.
     */
    private String transSsn;
    /**
     * Only handed back to the caller as the TTXNDT extra on success.
     */
    private String txnDate;

    public FinishDepositTask(Activity activity, String transSsn, String txnDate)
    {
        super(activity);
        this.hostActivity = activity;
        this.transSsn = transSsn;
        this.txnDate = txnDate;
    }

    private String finishDeposit()
    {
        System.out.println("finishDepositAsyncTask start");
        List<BasicNameValuePair> finishDepositP = new ArrayList<BasicNameValuePair>();
        // LinkedHashMap keeps insertion order, so PHONENUMBER comes before HOSTTRANSSSN in the map
        // given to the JSON converter.
        Map<String, String> finishDepositData = new LinkedHashMap<String, String>();
        String requestUrl = "http://" + AppConfig.host("203.0.113.10") + ":30001/";
        String code = "310013";
        // The instance is obtained before the phone number is read through the static getter.
        SessionManager.getInstance(hostActivity);
        finishDepositData.put("PHONENUMBER", SessionManager.getPhoneNumber());
        finishDepositData.put("HOSTTRANSSSN", this.transSsn);
        String finishDepositParam = NetworkUtil.toJsonString(finishDepositData);
        Md5Util.md5Hex("dynamicode");
        String bodyParam = CryptoHelper.encrypt(finishDepositParam);
        // The form field value is the code "310013" followed directly by the encrypted JSON text.
        finishDepositP.add(new BasicNameValuePair("requestParam", code + bodyParam));
        HttpPost post;
        String rspcod = null;
        // Created before the try, so the finally block can shut it down without a null check.
        DefaultHttpClient client = new DefaultHttpClient();

        try
        {
            post = new HttpPost(requestUrl);
            post.setEntity(new UrlEncodedFormEntity(finishDepositP, "UTF-8"));
            HttpResponse respon = client.execute(post);
            int statusCode = respon.getStatusLine().getStatusCode();

            if (statusCode == 200)
            {
                String jsonin = EntityUtils.toString(respon.getEntity(), "UTF-8");
                Md5Util.md5Hex("dynamicode");
                jsonin = CryptoHelper.decrypt(jsonin);
                JSONObject inJson = new JSONObject(jsonin);
                rspcod = inJson.get("RSPCOD").toString();

                if (rspcod.equals("00"))
                {
                    // These globals are written only when RSPCOD is "00"; a failed or erroring
                    // request leaves their previous values in place.
                    AppConfig.depositPayState = inJson.getString("PAYSTATE").toString();
                    AppConfig.superState = inJson.getString("SUPERSTATE").toString();
                    // null is the success signal read by onPostExecute; rspcod doubles as the
                    // returned message.
                    rspcod = null;
                }
                else
                {
                    rspcod = inJson.getString("RSPMSG").toString();
                }
            }
            else
            {
                rspcod = "服务器异常";
            }
        }
        catch (ClientProtocolException e)
        {
            rspcod = e.getMessage() != null ? e.getMessage() : "网络异常，请稍候再试";
        }
        catch (IOException e)
        {
            rspcod = "网络异常，请稍候再试";
        }
        catch (JSONException e)
        {
            // A missing RSPCOD, PAYSTATE, SUPERSTATE or RSPMSG ends here, and the parser's message
            // goes back to the caller.
            rspcod = e.getMessage();
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
        return rspcod;
    }

    @Override
    protected final Object doInBackground(Object... arg0)
    {
        return finishDeposit();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        String msg = (String) result;
        super.onPostExecute(msg);
        // Both branches report RESULT_OK and finish the host. The boolean result extra, not the
        // result code, carries success or failure, and signatured is true either way.
        if (msg != null)
        {
            Intent intent = new Intent();
            intent.putExtra("result", false);
            intent.putExtra("signatured", true);
            intent.putExtra("msg", msg);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
        else
        {
            Intent intent = new Intent();
            intent.putExtra("result", true);
            intent.putExtra("signatured", true);
            intent.putExtra("LOGNO", this.transSsn);
            intent.putExtra("TTXNDT", this.txnDate);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
    }
}
