/*
 * Runs a card-swipe transaction as a background task. runTransaction waits for track data that
 * other code stores in AppConfig, reads the device info, builds a MAC input from the transaction
 * code, amount, sequence, time, date and terminal id, and gets a PIN block from the device. For
 * sale and super-auth swipes it only fills params and returns "goSign"; the other flows post the
 * encrypted params to the server and check RSPCOD. onPostExecute clears the shared card fields,
 * then opens the signature screen, a result screen or returns to the caller, depending on the
 * returned message. AppConfig.swipeFrom selects the transaction code, the MAC input, the fields
 * sent and the exit path.
 */
package com.rennetro.pos.transaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zenmeza.xswipe.controller.DES;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.ResultOfDealActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.listener.ErrorCodes;
import com.rennetro.pos.task.BaseTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.cylalix.codec.HexUtil;

/**
 * 刷卡交易任务：读取设备信息，计算MAC和PIN块，然后发起交易或转到签名界面
 */
public final class SwipeCardTask5 extends BaseTask {

    /**
     * Set from the BALINF response field only when tranCode is 180002 and the server answers 00;
     * handed back to the caller under the extra "blanace".
     */
    private String balance;

    private String cash;

    private String tranCode;

    /**
     * Receives a "dealing" message just before the HTTP request is sent.
     */
    private Handler handler;

    /**
     * Request fields built on the background thread in runTransaction and read in onPostExecute,
     * where they go to SignatureActivity as a Serializable extra; LinkedHashMap keeps the keys in
     * insertion order.
     */
    private Map params;

    private String macMeta;

    /**
     * LOGNO from a successful server response, forwarded to SignatureActivity under the same key.
     */
    private String logNo;

    // 替换为实际的PIN加密密钥
    private byte[] desKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Left-padded with zeros to 12 characters by the constructor; sent as CTXNAT and placed inside
     * the MAC input.
     */
    private String txnAmount;
    private String pinData;
    private String extraInfo;

    /**
     * The same Activity that is passed to BaseTask; used here to initialise SessionManager before
     * reading the phone number.
     */
    private Activity hostActivity;

    public SwipeCardTask5(Activity activity, String tranCode, Handler handler, String txnAmount, String cash, String extraInfo,
                          String pinData) {

        super(activity);
        this.handler = handler;
        this.tranCode = tranCode;
        this.txnAmount = txnAmount;

        // Prepends 12 minus the length zeros, so "1500" becomes "000000001500"; an amount of 12 or
        // more characters gives a loop count of zero or less and is kept as is.
        for (int i = 0, len = 12 - txnAmount.length(); i < len; i++) {
            this.txnAmount = "0" + this.txnAmount;
        }

        this.cash = cash;
        this.extraInfo = extraInfo;
        this.pinData = pinData;
        hostActivity  = activity;

    }

    /**
     * 执行刷卡交易
     *
     * @return 错误信息；成功时为null，需要签名时为"goSign"
     */
    private String runTransaction() {
        /*判断交易类型*/
        if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")) {
            // Each known swipeFrom screen maps to a fixed transaction code; any other value keeps
            // the code given to the constructor.
            tranCode = "180004";
        } else if (AppConfig.swipeFrom.equals("TransferActivity")) {
            tranCode = "180005";
        } else if (AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {
            tranCode = "180003";
        } /*账户余额查询*/
        else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
            tranCode = "180002";
        } else if (AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
            tranCode = "180001";
        } else if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
            tranCode = "180001";

        }
        // A task cancelled before it starts skips all device and network work and returns "交易取消",
        // which onPostExecute shows as a toast before finishing the activity.
        if (!isCancelled()) {

            params = new LinkedHashMap();
            // Fixed sequence number, sent as TSEQNO; it has six digits, so the even-length padding
            // below leaves it unchanged.
            String adjust_null = "000001";
            // sdfTime formats MMdd and sdfDate formats HHmmss, so ttxntm holds the time and ttxndt
            // the date: 14:05:09 on 7 March gives ttxntm "140509" and ttxndt "0307".
            SimpleDateFormat sdfTime = new SimpleDateFormat("MMdd");
            SimpleDateFormat sdfDate = new SimpleDateFormat("HHmmss");
            final Date date = new Date();
            String ttxntm = sdfDate.format(date);
            String ttxndt = sdfTime.format(date);
            // 补齐为偶数长度，仅用于计算MAC
            String evenTranCode;
            // An odd-length code gets a leading zero so that the MAC input is whole bytes, e.g.
            // "12345" becomes "012345"; only the MAC uses evenTranCode, while params get tranCode
            // unpadded.
            if (tranCode.length() % 2 != 0) {
                evenTranCode = "0" + tranCode;
            } else {
                evenTranCode = tranCode;
            }
            if (adjust_null.length() % 2 != 0) {
                adjust_null = "0" + adjust_null;
            }

            // The fixed-width patterns always give 6 and 4 characters, so these two pads never
            // change anything.
            if (ttxntm.length() % 2 != 0) {
                ttxntm = "0" + ttxntm;
            }
            if (ttxndt.length() % 2 != 0) {
                ttxndt = "0" + ttxndt;

            }

            // Output buffers for getDeviceInfo; of these, only encDevCode is read afterwards.
            int[] statusEx = new int[2];
            String[] batterValue = new String[1];
            byte[] key_index = new byte[9];
            byte[] encDevCode = new byte[8];
            int ret;
            System.out.println("AppConfig.Track received: " + (AppConfig.trackData != null && !AppConfig.trackData.equals("")));
            // 等待刷卡数据
            while (AppConfig.trackData == null || AppConfig.trackData.equals("")) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ret = AppConfig.posManager.getDeviceInfo(statusEx, batterValue, encDevCode, key_index);
            // A nonzero code is turned into text through ErrorCodes.messages; a code with no entry
            // yields null, the same value a successful run returns.
            if (ret != 0) {
                return (String) ErrorCodes.messages.get(ret);
            }
            System.out.println("getDeviceInfo ret" + ret);
            // The eight device bytes become a hex string that is stored globally and sent as both
            // TERMINALNUMBER and PSAMCARDNO.
            AppConfig.terminalId = HexUtil.toHex(encDevCode);

            // Each character of the hex terminal id is replaced by the hex of its char code, which
            // doubles the length, so "1A" becomes "3141" before the result is uppercased.
            char[] aPsamCardNo = AppConfig.terminalId.toCharArray();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < aPsamCardNo.length; i++) {
                stringBuffer.append(Integer.toHexString(aPsamCardNo[i]));
            }
            String sendNO = stringBuffer.toString();
            sendNO = sendNO.toUpperCase();
            // 获取MacMeta
            String macMeta;
            // The balance enquiry leaves the amount out of the MAC input; a sale concatenates
            // "180001", "000000001500", "000001", "140509", "0307" and sendNO.
            if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
                macMeta = evenTranCode + adjust_null + ttxntm + ttxndt + sendNO;
            } else {
                macMeta = evenTranCode + this.txnAmount + adjust_null + ttxntm + ttxndt + sendNO;
            }

            System.out.println("macMeta=" + macMeta);
            // 获取mac
            String[] macBuf = new String[1];
            ret = AppConfig.posManager.GetMAC(macMeta, macBuf);
            if (ret != 0) {
                return (String) ErrorCodes.messages.get(ret);
            }
            System.out.println("MAC*****" + macBuf[0]);
            // Builds a clear PIN block in hex: "06", "00", then each PIN digit as its own byte,
            // then "0F" bytes up to 16 bytes. For PIN "123456": 2 header bytes plus 6 digit bytes
            // make 8, so 8 "0F" bytes are added. The leading "06" stays the same whatever the PIN
            // length.
            StringBuilder stringBuilder = new StringBuilder();
            int padLen = this.pinData.length();
            stringBuilder.append("06");
            stringBuilder.append("00");
            for (int i = 0; i < padLen; i++) {
                stringBuilder.append("0" + this.pinData.charAt(i));
            }
            for (int i = 0, len = 16 - stringBuilder.length() / 2; i < len; i++) {
                stringBuilder.append("0F");
            }
            byte[] inDatas = HexUtil.fromHex(stringBuilder.toString());
            // The padded block is DES-encrypted with desKey and then passed to the device's
            // GetPinBlock, whose output in outData[0] is sent as TPINBLK.
            byte[] enc2Buf = DES.encrypt(desKey, inDatas);
            String[] outData = new String[1];
            ret = AppConfig.posManager.GetPinBlock(enc2Buf, outData);
            System.out.println("GetPinBlock  ret*****" + ret);
            if (ret != 0) {
                return (String) ErrorCodes.messages.get(ret);
            }
            if (ret == 0) {
                // For sale and super-auth no request is sent here: the fields are left in params,
                // and "goSign" makes onPostExecute hand them to SignatureActivity. TTXNTM and
                // TTXNDT are formatted again from the same date, so they match the MAC input.
                if (AppConfig.swipeFrom.equals("SwipeCardActivity") || AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
                    params.put("TRANCODE", tranCode);
                    SessionManager.getInstance(hostActivity);
                    params.put("PHONENUMBER", SessionManager.getPhoneNumber());
                    params.put("IDFID", AppConfig.payChannelId);
                    params.put("TERMINALNUMBER", AppConfig.terminalId);
                    params.put("PCSIM", "获取不到");
                    params.put("APPTOKEN", "apptoken");
                    params.put("CRDNO", "11111111");
                    params.put("TRACK", AppConfig.trackData);
                    params.put("TPINBLK", outData[0]);
                    params.put("CHECKX", AppConfig.latitude);
                    params.put("CHECKY", AppConfig.longitude);
                    params.put("TSEQNO", adjust_null);
                    params.put("CTXNAT", txnAmount);
                    params.put("PSAMCARDNO", AppConfig.terminalId);
                    params.put("TTXNTM", sdfDate.format(date));
                    params.put("TTXNDT", sdfTime.format(date));
                    // IC-card fields are added only when a PAN sequence number is present: CRDSQN
                    // is that number prefixed with "0", and InMod is "051".
                    if (AppConfig.panSeqNo != null && !AppConfig.panSeqNo.equals("")) {
                        params.put("CRDSQN", "0" + AppConfig.panSeqNo);
                        params.put("ICDAT", AppConfig.icData);
                        params.put("InMod", "051");
                    }
                    params.put("MAC", "" + macBuf[0]);


                    System.out.println("goSign map****" + params.keySet());

                    // Super-auth adds SUPPERCHK; a sale adds SPECIALFEETYPE only when merType is
                    // "1".
                    if (AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
                        params.put("SUPPERCHK", "01");
                    } else if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
                        if (AppConfig.merType.equals("1")) {
                            params.put("SPECIALFEETYPE", AppConfig.merType);
                        }
                    }

                    // Returns "用户取消", which onPostExecute acts on only by clearing the card
                    // fields, so the screen stays as it is.
                    if (isCancelled()) {
                        System.out.println("isCancelled()***" + params.keySet());
                        return "用户取消";
                    }
                    return "goSign";
                } else {
                    // Repayment, transfer and recharge first add the fields for the other party,
                    // then the shared fields below; TTXNTM and TTXNDT reuse the strings that went
                    // into the MAC.
                    if (AppConfig.swipeFrom.equals("RepayCreditCardActivity") || AppConfig.swipeFrom.equals("TransferActivity") ||
                               AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {
                        if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")) {
                            params.put("CARDNO1", AppConfig.repayCardNo);
                            params.put("PHONENUMBER_B", AppConfig.repayPhone);
                        } else if (AppConfig.swipeFrom.equals("TransferActivity")) {
                            params.put("PHONENUMBER_B", AppConfig.transferPhone);
                            params.put("CARDNO1", AppConfig.transferCardNo);
                            params.put("INCARDNAM", AppConfig.transferInName);
                            params.put("OUTCARDNAM", AppConfig.transferOutName);
                            params.put("OUT_IDTYP", AppConfig.transferIdTypeCode);
                            params.put("OUT_IDTYPNAM", AppConfig.transferIdTypeName);
                            params.put("OUT_IDCARD", AppConfig.transferIdNumber);
                        } else if (AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {
                            params.put("PHONENUMBER_B", AppConfig.rechargePhone);
                        }

                        SessionManager.getInstance(hostActivity);
                        params.put("PHONENUMBER", SessionManager.getPhoneNumber());
                        params.put("TRANCODE", tranCode);
                        params.put("TRACK", AppConfig.trackData);
                        params.put("TPINBLK", outData[0]);
                        params.put("CHECKX", AppConfig.latitude);
                        params.put("CHECKY", AppConfig.longitude);
                        params.put("CTXNAT", txnAmount);
                        params.put("POSTYPE", "1");
                        params.put("TERMINALNUMBER", AppConfig.terminalId);
                        params.put("PSAMCARDNO", AppConfig.terminalId);
                        params.put("TSEQNO", adjust_null);
                        params.put("TTXNTM", ttxntm);
                        params.put("TTXNDT", ttxndt);
                        params.put("MAC", "" + macBuf[0]);
                        if (AppConfig.panSeqNo != null && !AppConfig.panSeqNo.equals("")) {
                            params.put("CRDSQN", "0" + AppConfig.panSeqNo);
                            params.put("ICDAT", AppConfig.icData);
                            params.put("InMod", "051");
                        }
                    }/*账户余额查询*/
                    else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
                        // The balance enquiry sends the card number from AppConfig.pan and carries
                        // no amount or location fields.
                        params.put("TRANCODE", tranCode);
                        SessionManager.getInstance(hostActivity);
                        params.put("PHONENUMBER", SessionManager.getPhoneNumber());
                        params.put("TERMINALNUMBER", AppConfig.terminalId);
                        params.put("PCSIM", "获取不到");
                        params.put("APPTOKEN", "apptoken");
                        params.put("CRDNO", AppConfig.pan);
                        params.put("TRACK", AppConfig.trackData);
                        params.put("TPINBLK", outData[0]);
                        params.put("TSEQNO", "000001");
                        params.put("MAC", "" + macBuf[0]);
                        params.put("PSAMCARDNO", AppConfig.terminalId);
                        params.put("TTXNTM", sdfDate.format(date));
                        params.put("TTXNDT", sdfTime.format(date));
                        if (AppConfig.panSeqNo != null && !AppConfig.panSeqNo.equals("")) {
                            params.put("CRDSQN", "0" + AppConfig.panSeqNo);
                            params.put("ICDAT", AppConfig.icData);
                            params.put("InMod", "051");
                        }

                    }
                    if (isCancelled()) {
                        System.out.println("isCancelled()***" + params.keySet());
                        return "用户取消";
                    }
                    System.out.println("map after***" + params.keySet());
                    // params are serialised to JSON and encrypted by CryptoHelper; the unencrypted
                    // tranCode is put in front, and the whole string is sent as the form field
                    // requestParam.
                    String str = NetworkUtil.toJsonString(params);
                    Md5Util.md5Hex("dynamicode");
                    String data = CryptoHelper.encrypt(str);
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    data = tranCode + data;
                    nvps.add(new BasicNameValuePair("requestParam", data));
                    DefaultHttpClient client = new DefaultHttpClient();
                    try {
                        Message msg1 = new Message();
                        msg1.obj = "dealing";
                        handler.sendMessage(msg1);
                        HttpPost httpost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
                        httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

                        HttpResponse response = client.execute(httpost);
                        // Only an HTTP 200 body is parsed: it is decrypted, then read as JSON.
                        // RSPCOD "00" means success. A missing RSPCOD or RSPMSG makes get throw
                        // JSONException, whose message is then returned.
                        if (response.getStatusLine().getStatusCode() == 200) {

                            HttpEntity he = response.getEntity();
                            String json = EntityUtils.toString(he, "UTF-8");
                            Md5Util.md5Hex("dynamicode");
                            String decodeString = CryptoHelper.decrypt(json);
                            JSONObject map = new JSONObject(decodeString);

                            String status = map.get("RSPCOD").toString();
                            if (status != null && status.equals("00")) {
                                if (tranCode.equals("180002")) {
                                    Object balance = map.get("BALINF");
                                    this.balance = balance.toString();
                                }
                                // optString gives an empty string when LOGNO is absent.
                                logNo = map.optString("LOGNO");
                                return null;
                            } else {
                                Object msg = map.get("RSPMSG");

                                return msg.toString();
                            }
                        } else {

                            return "服务器异常";

                        }
                    } catch (ClientProtocolException e) {
                        Log.e("XPosSwipeCardTask", e.getMessage());
                        return "系统异常";
                    } catch (IOException e) {
                        Log.e("XPosSwipeCardTask", e.getMessage());
                        return "网络连接出错，请检查您的网络";
                    } catch (JSONException e) {
                        return e.getMessage();
                    } finally {
                        // Runs on every exit from the try, so the client's connections are
                        // released after success, error status or exception.
                        client.getConnectionManager().shutdown();
                    }
                }
            } else if (ret == 10100) {
                return "设备忙";
            } else {
                return "获取设备信息checkCode加密失败，错误码信息："

                        + ErrorCodes.messages.get(ret) + "~错误码：" + ret;
            }
        } else {// 第一个if判断用户是否取消
            System.out.println("isCancelled()***");
            return "交易取消";
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {

        // The incoming arguments are ignored; the result is null on success, "goSign", or a
        // message for display.
        String error = runTransaction();

        return error;
    }

    @Override
    protected final void onPostExecute(Object result) {
        String error = (String) result;
        super.onPostExecute(error);
        // Clearing trackData makes the next task's polling loop wait for a fresh swipe instead of
        // reusing this card.
        AppConfig.panSeqNo = null;
        AppConfig.currency = null;
        AppConfig.trackData = null;
        AppConfig.pan = null;
        if (error != null) {
            Log.e("XPosSwipeCardTask", error);
            // "交易取消" also passes the next two checks, so after the toast it goes down the error
            // path below as well.
            if (error.equals("交易取消")) {
                Toast.makeText(activity, error, 1).show();
                activity.finish();
            }
            if (!error.equals("用户取消")) {
                if (error.equals("goSign")) {
                    Intent intent1 = new Intent(activity, SignatureActivity.class);
                    intent1.putExtra("cash", cash);
                    intent1.putExtra("map", (Serializable) params);
                    // Request code 100 lets the calling activity receive the signature screen's
                    // result.
                    activity.startActivityForResult(intent1, 100);
                } else {
                    Log.e("XPosSwipeCardTask", error);
                    // Only the sale flow shows a failure screen; every other flow returns the
                    // message to its caller with result code 101 and an empty LOGNO.
                    if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
                        Intent intent = new Intent(activity, ResultOfDealActivity.class);
                        intent.putExtra("result", false);
                        intent.putExtra("msg", error);
                        activity.startActivity(intent);
                        activity.finish();

                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("LOGNO", "");
                        intent.putExtra("result", error);
                        activity.setResult(101, intent);
                        activity.finish();
                    }
                }
            }
        } else {
            // On success the sale flow opens SignatureActivity with the fields, cash, transaction
            // code and LOGNO; balance returns the amount with RESULT_OK; the other flows return
            // RESULT_OK with an empty LOGNO.
            if (AppConfig.swipeFrom.equals("SwipeCardActivity")) {
                Intent intent = new Intent(activity, SignatureActivity.class);

                intent.putExtra("map", (Serializable) params);
                intent.putExtra("macMeta", macMeta);
                intent.putExtra("cash", cash);
                intent.putExtra("TRANCODE", tranCode);
                intent.putExtra("LOGNO", logNo);
                if (tranCode.equals("199006")) {
                    activity.startActivityForResult(intent, 100);
                } else {
                    activity.startActivityForResult(intent, 100);
                }
            } else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
                Intent intent = new Intent();
                intent.putExtra("blanace", balance);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("LOGNO", "");
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }

        }

    }

    /**
     * Adds nothing to BaseTask's onPreExecute.
     */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

}
