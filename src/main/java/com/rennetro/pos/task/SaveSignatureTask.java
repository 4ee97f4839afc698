/*
 * Uploads a signature or authentication image over FTP into a dated directory tree, then either
 * continues the signing flow or reports the outcome. The constructor picks the mode from the
 * caller's name. "ShowSignatureActivity" selects the sign directory and a progress handler; any
 * other name selects the auth directory and a caller-given file name. On the worker thread,
 * saveSignature refreshes AppConfig.serverTime from the server's HTTP Date header, builds the
 * remote path from that time or from AppConfig.resignPicPath, and stores the file. It returns null
 * or a failure message, and onPostExecute uses that to start SignatureTask or SignatureSubmitTask,
 * to finish the host, or to show a toast.
 */
package com.rennetro.pos.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.ShowSignatureActivity;
import com.rennetro.pos.sinature.SignatureView;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * 保存签名图片或认证图片
 *
 */
public final class SaveSignatureTask extends BaseTask
{
    private Activity hostActivity;
    /**
     * Created and shown in onPreExecute only in auth mode; in sign mode it stays null and is never
     * touched.
     */
    public ProgressDialog progressDialog;
    /**
     * Top-level remote directory, "sign" or "auth", and also the first segment of the stored
     * ELESIGNA path.
     */
    private String signType;
    private String filePath;
    /**
     * In auth mode this is the caller's base name, which gets ".jpg" appended before upload; in
     * sign mode it is derived at upload time.
     */
    private String fileName;
    private String activityName;
    /**
     * Set only in sign mode, which is the only mode where onPreExecute posts to it.
     */
    private Handler handler;
    /**
     * Filled only when resignPicPath is empty; used in the file name and, for AuthInfoActivity3,
     * as a directory.
     */
    private String userPhone;
    private String yearMonth;
    private String day;

    public SaveSignatureTask(Activity activity, String name, String iPath, String fName,
            Handler handler)
    {
        super(activity);
        this.hostActivity = activity;
        this.activityName = name;
        if (name.equals("ShowSignatureActivity"))
        {
            this.signType = "sign";
            this.handler = handler;
        }
        else
        {
            this.signType = "auth";
            this.fileName = fName;
        }
        this.filePath = iPath;
    }

    /**
     * Returns null after a successful store. A failed login, reply code, store or I/O step gives a
     * fixed failure message. A failing disconnect overrides any earlier result, because the return
     * inside finally wins.
     */
    private String saveSignature()
    {
        String rspcod = null;
        FTPClient ftpClient = new FTPClient();
        String host = AppConfig.serverHost;
        int port = AppConfig.serverPort;
        String user = AppConfig.serverUser;
        String pwd = AppConfig.serverPassword;
        try
        {
            URL url = new URL("http://" + AppConfig.host("203.0.113.10") + ":30002/services/rs/mobile/mobileServer");
            URLConnection uc = url.openConnection();
            uc.connect();
            // getDate reads the response's Date header as milliseconds since the epoch, or 0 when
            // the header is absent.
            long ld = uc.getDate();
            if (uc instanceof HttpURLConnection)
            {
                ((HttpURLConnection) uc).disconnect();
            }
            // Formatted as "yyyyMMdd HHmmss" and stripped of its space, giving 14 digits
            // yyyyMMddHHmmss; if the connection fails, the previous serverTime is kept.
            AppConfig.serverTime = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date(ld));
            AppConfig.serverTime = AppConfig.serverTime.replaceAll(" ", "");
        }
        catch (MalformedURLException e2)
        {
            e2.printStackTrace();
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
        }

        // An empty resignPicPath means a fresh upload dated from serverTime: characters 0 to 6
        // give yyyyMM and 6 to 8 give dd.
        if (AppConfig.resignPicPath.equals(""))
        {
            this.yearMonth = AppConfig.serverTime.substring(0, 6);
            this.day = AppConfig.serverTime.substring(6, 8);
            SessionManager.getInstance(this.hostActivity);
            this.userPhone = SessionManager.getPhoneNumber();
        }
        else
        {
            // A non-empty resignPicPath is read at fixed offsets of the form sign/yyyyMM/dd/name.
            // "sign/" is 5 characters, so 5 to 11 is yyyyMM, 12 to 14 is dd, and everything from
            // 15 is the file name.
            this.yearMonth = AppConfig.resignPicPath.substring(5, 11);
            this.day = AppConfig.resignPicPath.substring(12, 14);
        }

        try
        {
            int reply;
            String filename = this.filePath;
            ftpClient.connect(InetAddress.getByName(host), port);
            boolean logOn = ftpClient.login(user, pwd);
            reply = ftpClient.getReplyCode();

            // 登录成功且应答码正常才上传
            if (logOn && FTPReply.isPositiveCompletion(reply))
            {
                // 逐级进入目录，不存在则先创建
                boolean result = ftpClient.changeWorkingDirectory(this.signType);
                // Each level is entered relative to the previous one, so signType, yearMonth, day
                // and then the optional phone folder build a path such as sign/yyyyMM/dd.
                if (!result)
                {
                    ftpClient.makeDirectory(this.signType);
                    ftpClient.changeWorkingDirectory(this.signType);
                }

                result = ftpClient.changeWorkingDirectory(this.yearMonth);
                if (!result)
                {
                    ftpClient.makeDirectory(this.yearMonth);
                    ftpClient.changeWorkingDirectory(this.yearMonth);
                }

                result = ftpClient.changeWorkingDirectory(this.day);
                if (!result)
                {
                    ftpClient.makeDirectory(this.day);
                    ftpClient.changeWorkingDirectory(this.day);
                }

                // Only images from AuthInfoActivity3 get a per-user folder below the day.
                if (this.activityName.equals("AuthInfoActivity3"))
                {
                    result = ftpClient.changeWorkingDirectory(this.userPhone);
                    if (!result)
                    {
                        ftpClient.makeDirectory(this.userPhone);
                        ftpClient.changeWorkingDirectory(this.userPhone);
                    }
                }
                // 设置传输参数
                ftpClient.setBufferSize(1024);
                ftpClient.setControlEncoding("UTF-8");
                // Passive mode makes the client open the data connection to the server rather than
                // the reverse.
                ftpClient.enterLocalPassiveMode();
                // Binary type keeps ASCII line-ending translation from altering the image bytes.
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                FileInputStream fi = new FileInputStream(filename);

                if (this.activityName.equals("ShowSignatureActivity"))
                {
                    if (AppConfig.resignPicPath.equals(""))
                    {
                        // A fresh signature is named from the server time and the phone, e.g.
                        // yyyyMMddHHmmss_<phone>.png.
                        this.fileName = AppConfig.serverTime + "_" + this.userPhone + ".png";
                    }
                    else
                    {
                        this.fileName = AppConfig.resignPicPath.substring(15);
                    }
                }
                else
                {
                    // Auth mode appends the extension to the caller's base name.
                    this.fileName += ".jpg";
                }
                boolean stored;
                try
                {
                    stored = ftpClient.storeFile(this.fileName, fi);
                }
                finally
                {
                    // Closing in finally releases the local file even when storeFile throws.
                    fi.close();
                }
                if (!stored)
                {
                    rspcod = "签名图片保存失败";
                }
                else if (this.activityName.equals("ShowSignatureActivity"))
                {
                    ((ShowSignatureActivity) this.hostActivity).ticketMap.put("ELESIGNA",
                            this.signType + "/" + this.yearMonth + "/" + this.day + "/"
                                    + this.fileName);
                }
            }
            else
            {
                rspcod = "签名图片保存失败";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            rspcod = "签名图片保存失败";
        }
        finally
        {
            try
            {
                ftpClient.disconnect();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return "签名图片保存失败";
            }
        }
        return rspcod;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        return saveSignature();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        String msg = (String) result;
        super.onPostExecute(msg);

        try
        {
            // serverTime is refreshed again after the upload, and RuntimeException is also caught,
            // so the branching below always runs.
            URL url = new URL("http://" + AppConfig.host("203.0.113.10") + ":30002/services/rs/mobile/mobileServer");
            URLConnection uc = url.openConnection();
            uc.connect();
            long ld = uc.getDate();
            if (uc instanceof HttpURLConnection)
            {
                ((HttpURLConnection) uc).disconnect();
            }
            AppConfig.serverTime = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date(ld));
            AppConfig.serverTime = AppConfig.serverTime.replaceAll(" ", "");
        }
        catch (MalformedURLException e2)
        {
            e2.printStackTrace();
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
        }
        catch (RuntimeException e2)
        {
            e2.printStackTrace();
        }

        if (this.activityName.equals("ShowSignatureActivity"))
        {
            // The stroke counter is reset in sign mode whether or not the upload succeeded.
            SignatureView.strokeCount = 0;
            if (msg != null)
            {
                Intent intent = new Intent();
                intent.putExtra("result", false);
                intent.putExtra("signatured", true);
                intent.putExtra("msg", msg);
                activity.setResult(Activity.RESULT_OK, intent);
                this.activity.finish();
                return;
            }
            else
            {
                // A fresh signature goes on to SignatureTask. A re-signature goes to
                // SignatureSubmitTask, and then resignPicPath is cleared so the next upload is
                // treated as fresh.
                if (AppConfig.resignPicPath.equals(""))
                {
                    SignatureTask signTask = new SignatureTask(this.hostActivity,
                            ((ShowSignatureActivity) this.hostActivity).ticketMap,
                            ((ShowSignatureActivity) this.hostActivity).handler);
                    signTask.execute(new Void[0]);
                }
                else
                {
                    SignatureSubmitTask submitTask = new SignatureSubmitTask(this.hostActivity,
                            ((ShowSignatureActivity) this.hostActivity).ticketMap,
                            ((ShowSignatureActivity) this.hostActivity).handler);
                    submitTask.execute(new Void[0]);
                    AppConfig.resignPicPath = "";
                }
            }
        }
        else
        {
            this.progressDialog.dismiss();
            // Auth mode clears resignPicPath on success and on failure alike.
            AppConfig.resignPicPath = "";
            if (msg != null)
            {
                Toast.makeText(this.activity, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();

        if (this.activityName.equals("ShowSignatureActivity"))
        {
            // Sign mode reports progress through the caller's handler, with "dealing" as the
            // message object, instead of showing a dialog.
            Message handlerMsg = new Message();
            handlerMsg.obj = "dealing";
            this.handler.sendMessage(handlerMsg);
        }
        else
        {
            progressDialog = new ProgressDialog(this.hostActivity);
            progressDialog.setMessage("请稍候...");
            progressDialog.setCancelable(false);
            Window window = progressDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            // Alpha 0.5 makes the dialog window semi-transparent.
            wl.alpha = 0.5f;
            window.setAttributes(wl);
            progressDialog.show();
        }
    }
}
