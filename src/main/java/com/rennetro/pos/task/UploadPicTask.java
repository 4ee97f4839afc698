/*
 * Uploads one picture, passed in as the photos string, to the mobile server and updates the screen
 * that asked for it. The constructor shows a progress dialog at once. On the worker thread,
 * uploadPic posts the request and returns null for success or a message otherwise. onPostExecute
 * dismisses the dialog and dispatches on the host activity's simple class name. For
 * AuthInfoActivity3 the picture name selects which upload flag and preview view change, while the
 * other known hosts get a flag, a callback or a toast.
 */
package com.rennetro.pos.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.AuthInfoActivity3;
import com.rennetro.pos.activity.ModifyAccoutInfoActivity;
import com.rennetro.pos.activity.PromotePersonLimitActivity;
import com.rennetro.pos.activity.PromoteVendorLimitActivity;
import com.rennetro.pos.activity.VendorActivity;
import com.rennetro.pos.util.ResourceUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * 上传图片请求
 *
 */
public final class UploadPicTask extends BaseTask
{
    private String phoneNumber;
    private String photos;
    /**
     * Base name from the caller; uploadPic turns e.g. "IDPIC" into "IDPIC.jpg" before sending.
     */
    private String picName;
    /**
     * Sent unchanged as PHOTOTYPE.
     */
    private String photoType;
    private Activity hostActivity;
    /**
     * Built and shown in the constructor rather than onPreExecute, so it is visible from the
     * moment the task is created; onPostExecute dismisses it.
     */
    public ProgressDialog progressDialog;

    public UploadPicTask(Activity activity, String phoneNumber, String photos, String picName,
            String photoType)
    {
        super(activity);
        this.hostActivity = activity;
        this.phoneNumber = phoneNumber;
        this.photos = photos;
        this.picName = picName;
        this.photoType = photoType;
        progressDialog = new ProgressDialog(this.hostActivity);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);
        Window window = progressDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.alpha = 0.5f;
        window.setAttributes(wl);
        progressDialog.show();
    }

    /**
     * Returns null when RSPCOD is "00" and the server's RSPMSG for other codes. A non-200 status
     * gives a server-error text, and some exceptions give their parser or exception message. An
     * I/O error returns the default network message, since that path leaves rspcod unchanged.
     */
    private String uploadPic()
    {
        List<BasicNameValuePair> uploadPicP = new ArrayList<BasicNameValuePair>();
        String requestUrl = "http://" + AppConfig.host("203.0.113.10") + ":30002/services/rs/mobile/mobileServer";
        // A first request to the same endpoint only reads the HTTP Date header into the global
        // AppConfig.serverTime as yyyyMMddHHmmss. A failure keeps the previous value, and the
        // upload still goes ahead.
        try
        {
            URL url = new URL(requestUrl);
            URLConnection uc = url.openConnection();
            uc.connect();
            long ld = uc.getDate();
            if (uc instanceof HttpURLConnection)
            {
                ((HttpURLConnection) uc).disconnect();
            }
            AppConfig.serverTime = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date(ld));
            AppConfig.serverTime = AppConfig.serverTime.replaceAll(" ", "");
            System.out.println("HTTP start time%%%%%%%%%%" + AppConfig.serverTime);
        }
        catch (MalformedURLException e2)
        {
            e2.printStackTrace();
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
        }

        picName += ".jpg";
        // Single-quoted JSON-like text built by concatenation, with each value inserted as given;
        // unlike the tasks using CryptoHelper, nothing is encrypted.
        String jsonParam = "{'PHONENUMBER':'" + phoneNumber + "','PICNAME':'" + picName
                + "','PHOTOS':'" + photos + "','PHOTOTYPE':'" + photoType + "'}";
        String code = "300001";
        // The code and the content travel as two separate form fields, e.g. code=300001 and
        // content=the JSON text.
        uploadPicP.add(new BasicNameValuePair("code", code));
        uploadPicP.add(new BasicNameValuePair("content", jsonParam));
        HttpPost post = new HttpPost(requestUrl);
        System.out.println("upload pic request******" + jsonParam);
        // Pre-set to the network message, so any path that does not overwrite it returns this
        // text.
        String rspcod = "网络连接出错，请检查您的网络";
        DefaultHttpClient client = new DefaultHttpClient();
        try
        {
            post.setEntity(new UrlEncodedFormEntity(uploadPicP, "UTF-8"));
            HttpResponse respon = client.execute(post);
            int statusCode = respon.getStatusLine().getStatusCode();

            if (statusCode == 200)
            {
                String jsonin = EntityUtils.toString(respon.getEntity(), "UTF-8");
                JSONObject inJson2;

                try
                {
                    // The reply is parsed as plain JSON, with no decryption or BOM handling.
                    inJson2 = new JSONObject(jsonin);
                    rspcod = inJson2.getString("RSPCOD");
                    if (rspcod.equals("00"))
                    {
                        rspcod = null;
                    }
                    else
                    {
                        rspcod = inJson2.getString("RSPMSG").toString();
                    }
                }
                catch (JSONException e)
                {
                    rspcod = e.getMessage();
                }
            }
            else
            {
                rspcod = "服务器异常";
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // UnsupportedEncodingException and ClientProtocolException both extend IOException, so
            // they must be caught before the IOException clause below.
            rspcod = e.getMessage();
        }
        catch (ClientProtocolException e)
        {
            rspcod = e.getMessage() != null ? e.getMessage() : "网络连接出错，请检查您的网络";
        }
        catch (IOException e)
        { }
        finally
        {
            client.getConnectionManager().shutdown();
        }
        return rspcod;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        return uploadPic();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        String msg = (String) result;
        super.onPostExecute(msg);
        progressDialog.dismiss();
        // ComponentName.toString gives "ComponentInfo{package/class}". Taking from after the last
        // dot up to the final character drops the closing brace, e.g.
        // "ComponentInfo{com.x/com.x.activity.VendorActivity}" gives "VendorActivity".
        String fullName = this.hostActivity.getComponentName().toString();
        int lastIndex = fullName.lastIndexOf('.');
        String activityName = fullName.substring(lastIndex + 1, fullName.length() - 1);
        // On failure, AuthInfoActivity3 and ModifyAccoutInfoActivity get a flag set to the string
        // "false" and the promote screens reset their upload state. VendorActivity shows a second
        // toast after the server message.
        if (msg != null)
        {
            Toast.makeText(this.activity, msg, Toast.LENGTH_LONG).show();

            // picName 在上传时已追加 ".jpg"
            if (activityName.equals("AuthInfoActivity3"))
            {
                // A name other than the five listed leaves every flag unchanged.
                if (this.picName.equals("MYPIC.jpg"))
                {
                    ((AuthInfoActivity3) this.hostActivity).handPhotoUploaded = "false";
                }
                else if (this.picName.equals("IDPIC.jpg"))
                {
                    ((AuthInfoActivity3) this.hostActivity).idFrontUploaded = "false";
                }
                else if (this.picName.equals("IDPIC2.jpg"))
                {
                    ((AuthInfoActivity3) this.hostActivity).idBackUploaded = "false";
                }
                else if (this.picName.equals("CARDPIC.jpg"))
                {
                    ((AuthInfoActivity3) this.hostActivity).debitCardUploaded = "false";
                }
                else if (this.picName.equals("CREDITCARDPIC.jpg"))
                {
                    ((AuthInfoActivity3) this.hostActivity).creditCardUploaded = "false";
                }
            }
            else if (activityName.equals("VendorActivity"))
            {
                Toast.makeText((VendorActivity) this.hostActivity, "修改头像失败，请稍后再试",
                        Toast.LENGTH_SHORT).show();
            }
            else if (activityName.equals("ModifyAccoutInfoActivity"))
            {
                ((ModifyAccoutInfoActivity) this.hostActivity).verifyStatus = "false";
            }
            else if (activityName.equals("PromotePersonLimitActivity"))
            {
                ((PromotePersonLimitActivity) this.hostActivity).resetUploadState();
            }
            else if (activityName.equals("PromoteVendorLimitActivity"))
            {
                ((PromoteVendorLimitActivity) this.hostActivity).resetUploadFlags();
            }
            return;
        }
        else
        {
            // On success, AuthInfoActivity3 and ModifyAccoutInfoActivity set a flag to the string
            // "true" and switch the matching view's background to the upload_icon drawable; the
            // promote screens receive picName in its ".jpg" form.
            if (activityName.equals("VendorActivity"))
            {
                ((VendorActivity) this.hostActivity).onAvatarChanged();
            }
            else if (activityName.equals("AuthInfoActivity3"))
            {
                // Each name maps to one flag and one view: MYPIC to handPhotoUploaded and
                // sIdPicView, IDPIC to idFrontUploaded and zIdPicView, IDPIC2 to idBackUploaded
                // and fIdPicView, CARDPIC to debitCardUploaded and jCardPicView, and CREDITCARDPIC
                // to creditCardUploaded and xCardPicView.
                if (this.picName.equals("MYPIC.jpg"))
                {
                    ((AuthInfoActivity3) this.hostActivity).handPhotoUploaded = "true";
                    ((AuthInfoActivity3) this.hostActivity).sIdPicView
                            .setBackgroundResource(ResourceUtil.getResourceId(hostActivity,
                                    "drawable", "upload_icon"));
                }
                else if (this.picName.equals("IDPIC.jpg"))
                {
                    ((AuthInfoActivity3) this.hostActivity).idFrontUploaded = "true";
                    ((AuthInfoActivity3) this.hostActivity).zIdPicView
                            .setBackgroundResource(ResourceUtil.getResourceId(hostActivity,
                                    "drawable", "upload_icon"));
                }
                else if (this.picName.equals("IDPIC2.jpg"))
                {
                    ((AuthInfoActivity3) this.hostActivity).idBackUploaded = "true";
                    ((AuthInfoActivity3) this.hostActivity).fIdPicView
                            .setBackgroundResource(ResourceUtil.getResourceId(hostActivity,
                                    "drawable", "upload_icon"));
                }
                else if (this.picName.equals("CARDPIC.jpg"))
                {
                    ((AuthInfoActivity3) this.hostActivity).debitCardUploaded = "true";
                    ((AuthInfoActivity3) this.hostActivity).jCardPicView
                            .setBackgroundResource(ResourceUtil.getResourceId(hostActivity,
                                    "drawable", "upload_icon"));
                }
                else if (this.picName.equals("CREDITCARDPIC.jpg"))
                {
                    ((AuthInfoActivity3) this.hostActivity).creditCardUploaded = "true";
                    ((AuthInfoActivity3) this.hostActivity).xCardPicView
                            .setBackgroundResource(ResourceUtil.getResourceId(hostActivity,
                                    "drawable", "upload_icon"));
                }
            }
            else if (activityName.equals("ModifyAccoutInfoActivity"))
            {
                ((ModifyAccoutInfoActivity) this.hostActivity).verifyStatus = "true";
                ((ModifyAccoutInfoActivity) this.hostActivity).securityPic
                        .setBackgroundResource(ResourceUtil.getResourceId(hostActivity, "drawable", "upload_icon"));
            }
            else if (activityName.equals("PromotePersonLimitActivity"))
            {
                ((PromotePersonLimitActivity) this.hostActivity).markPicUploaded(this.picName);
            }
            else if (activityName.equals("PromoteVendorLimitActivity"))
            {
                ((PromoteVendorLimitActivity) this.hostActivity).markPicUploaded(this.picName);
            }
        }
    }

    @Override
    protected final void onPreExecute()
    {
        // Nothing more is needed here, because the dialog is already showing from the constructor.
        super.onPreExecute();
    }
}
