package com.rennetro.pos.transaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.codec.HexUtil;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.PANMASK;
import com.mf.mpos.pub.CommEnum.READCARDTRACK;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.ResultOfDealActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.task.BaseTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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

/**
 * MFpos 刷卡交易：卡数据未读时先用读卡器读卡（磁条卡或 IC 卡），再用签到下发的 PIK/MAK 计算 PIN 块和 MAC，
 * 然后发起交易或转到签名界面。
 * The PIN block is ANSI X9.8 (PIN field 06+PIN padded with F, XOR 0000+the 12 PAN digits before
 * the check digit) under PIK (AppConfig.pinKey: first 32 hex as a double-length key when it
 * has 40, else first 16). The MAC is a DES CBC-MAC with zero IV over the macMeta bytes, zero-padded,
 * under MAK (AppConfig.macKey, first 16 hex); its first 4 bytes are sent as upper-case hex.
 */
public final class CardTransactionTask extends BaseTask {

    private String balance;

    private String cash;

    private String tranCode;

    private Handler handler;

    private Map params;

    private String macMeta;

    private String txnAmount;
    private String pinData;

    private Activity hostActivity;

    /**
     * @param txnAmount 金额（分），左补零至12位
     * @param cash      金额
     * @param pinData   持卡人输入的密码，未输入时为null
     */
    public CardTransactionTask(Activity activity, Handler handler, String txnAmount, String cash, String pinData) {

        super(activity);
        this.handler = handler;
        this.txnAmount = txnAmount;

        for (int i = 0, len = 12 - txnAmount.length(); i < len; i++) {
            this.txnAmount = "0" + this.txnAmount;
        }

        this.cash = cash;
        this.pinData = pinData;
        hostActivity = activity;

    }

    /**
     * 用读卡器读卡，结果写入 AppConfig.trackData（磁道）、pan（卡号），IC 卡另写 panSeqNo（卡序号）、icData（IC 数据）
     *
     * @return 错误信息；成功时为null
     */
    private String readCard() {
        Message msg = new Message();
        msg.obj = "OnWaitingOper";
        handler.sendMessage(msg);
        long money = Long.parseLong(txnAmount);
        OpenCardReaderResult readCardResult = Controler.OpenCardReader(money == 0 ? "余额查询" : "消费", money,
                60, OPENCARDTYPE.COMBINED, "");
        if (!readCardResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            return "打开读卡器失败";
        }
        if (readCardResult.cardType == SWIPECARDTYPE.MAGCARD) {
            ReadMagcardResult magResult = Controler.ReadMagcard(READCARDTRACK.COMBINED, PANMASK.NOMASK);
            if (!magResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                return "刷卡失败";
            }
            AppConfig.trackData = magResult.sTrack2 + magResult.sTrack3;
            AppConfig.pan = magResult.sPan;
            return null;
        } else if (readCardResult.cardType == SWIPECARDTYPE.ICCARD) {
            StartEmvResult emvResult = Controler.StartEmv(money, 0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT,
                    EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
            if (!emvResult.commResult.equals(CommEnum.COMMRET.NOERROR)
                    || !(emvResult.execResult.equals(CommEnum.STARTEMVRESULT.SUCC)
                    || emvResult.execResult.equals(CommEnum.STARTEMVRESULT.ONLINE)
                    || emvResult.execResult.equals(CommEnum.STARTEMVRESULT.ACCEPT))) {
                return "刷卡失败";
            }
            GetEmvDataResult dataResult = Controler.GetEmvData(TRANSTYPE.FUNC_SALE, true);
            if (!dataResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                Controler.EndEmv();
                return "刷卡失败";
            }
            GetEmvICDataResult icResult = Controler.GetEmvICData();
            if (!icResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                Controler.EndEmv();
                return "刷卡失败";
            }
            AppConfig.icData = HexUtil.toHex(dataResult.tlvData).toUpperCase();
            AppConfig.panSeqNo = dataResult.pansn;
            AppConfig.pan = dataResult.pan;
            AppConfig.trackData = HexUtil.toHex(icResult.TRACK2EQUDATA_57);
            Controler.EndEmv();
            return null;
        } else if (readCardResult.cardType == SWIPECARDTYPE.FORCEIC) {
            return "此为IC卡，请插入IC卡";
        }
        return "刷卡失败";
    }

    private static byte[] des(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher;
        if (key.length == 8) {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        } else {
            byte[] k3 = new byte[24];
            System.arraycopy(key, 0, k3, 0, 16);
            System.arraycopy(key, 0, k3, 16, 8);
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
        }
        return cipher.doFinal(data);
    }

    private static String pinBlock(String pin, String pan) throws GeneralSecurityException {
        StringBuilder pinField = new StringBuilder();
        pinField.append(pin.length() < 10 ? "0" + pin.length() : "" + pin.length());
        pinField.append(pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = "000000000000" + pan.substring(0, pan.length() - 1);
        digits = digits.substring(digits.length() - 12);
        byte[] block = HexUtil.fromHex(pinField.toString());
        byte[] panField = HexUtil.fromHex("0000" + digits);
        for (int i = 0; i < 8; i++) {
            block[i] ^= panField[i];
        }
        String pik = AppConfig.pinKey;
        byte[] key = HexUtil.fromHex(pik.length() >= 40 ? pik.substring(0, 32) : pik.substring(0, 16));
        return HexUtil.toHex(des(key, block)).toUpperCase();
    }

    private static String mac(String meta) throws GeneralSecurityException {
        byte[] data = HexUtil.fromHex(meta);
        byte[] key = HexUtil.fromHex(AppConfig.macKey.substring(0, 16));
        byte[] block = new byte[8];
        for (int off = 0; off < data.length; off += 8) {
            for (int i = 0; i < 8 && off + i < data.length; i++) {
                block[i] ^= data[off + i];
            }
            block = des(key, block);
        }
        return HexUtil.toHex(block).substring(0, 8).toUpperCase();
    }

    /**
     * 执行刷卡交易
     *
     * @return 错误信息；成功时为null，需要签名时为"goSign"
     */
    private String runTransaction() {
        /*判断交易类型*/
        if (AppConfig.swipeFrom.equals("RepayCreditCardActivity")) {
            tranCode = "180004";
        } else if (AppConfig.swipeFrom.equals("TransferActivity")) {
            tranCode = "180005";
        } else if (AppConfig.swipeFrom.equals("PhoneRechargeAcitivity")) {
            tranCode = "180003";
        } /*账户余额查询*/
        else if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
            tranCode = "180002";
        } else {
            tranCode = "180001";
        }
        if (isCancelled()) {
            return "交易取消";
        }
        // 签到或读卡线程未读卡时由本任务读卡
        if (AppConfig.trackData == null || AppConfig.trackData.equals("")) {
            String error = readCard();
            if (error != null) {
                return error;
            }
        }
        if (isCancelled()) {
            return "用户取消";
        }

        params = new LinkedHashMap();
        String adjust_null = "000001";
        SimpleDateFormat sdfTime = new SimpleDateFormat("MMdd");
        SimpleDateFormat sdfDate = new SimpleDateFormat("HHmmss");
        final Date date = new Date();
        String ttxntm = sdfDate.format(date);
        String ttxndt = sdfTime.format(date);

        // 终端号的ASCII码转十六进制，仅用于计算MAC
        char[] aPsamCardNo = AppConfig.terminalId.toCharArray();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < aPsamCardNo.length; i++) {
            stringBuffer.append(Integer.toHexString(aPsamCardNo[i]));
        }
        String sendNO = stringBuffer.toString().toUpperCase();
        if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
            macMeta = tranCode + adjust_null + ttxntm + ttxndt + sendNO;
        } else {
            macMeta = tranCode + this.txnAmount + adjust_null + ttxntm + ttxndt + sendNO;
        }
        System.out.println("macMeta=" + macMeta);

        String macValue;
        String pinValue = "";
        try {
            macValue = mac(macMeta);
            if (pinData != null && !pinData.equals("")) {
                pinValue = pinBlock(pinData, AppConfig.pan);
            }
        } catch (GeneralSecurityException e) {
            Log.e("MFPosCardTransactionTask", e.getMessage());
            return "计算MAC失败";
        }

        if (AppConfig.swipeFrom.equals("SwipeCardActivity") || AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
            params.put("TRANCODE", tranCode);
            SessionManager.getInstance(hostActivity);
            params.put("PHONENUMBER", SessionManager.getPhoneNumber());
            params.put("IDFID", AppConfig.payChannelId);
            params.put("TERMINALNUMBER", AppConfig.terminalId);
            params.put("PCSIM", "获取不到");
            params.put("APPTOKEN", "apptoken");
            params.put("TRACK", AppConfig.trackData);
            params.put("TPINBLK", pinValue);
            params.put("CHECKX", AppConfig.latitude);
            params.put("CHECKY", AppConfig.longitude);
            params.put("TSEQNO", adjust_null);
            params.put("CTXNAT", txnAmount);
            params.put("PSAMCARDNO", AppConfig.terminalId);
            params.put("TTXNTM", ttxntm);
            params.put("TTXNDT", ttxndt);
            if (AppConfig.panSeqNo != null && !AppConfig.panSeqNo.equals("")) {
                params.put("CRDSQN", "0" + AppConfig.panSeqNo);
                params.put("ICDAT", AppConfig.icData);
                params.put("InMod", "051");
            }
            params.put("MAC", macValue);

            if (AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
                params.put("SUPPERCHK", "01");
            } else if ("1".equals(AppConfig.merType)) {
                params.put("SPECIALFEETYPE", AppConfig.merType);
            }

            if (isCancelled()) {
                return "用户取消";
            }
            return "goSign";
        }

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
        if (tranCode.equals("180002")) {
            params.put("TERMINALNUMBER", AppConfig.terminalId);
            params.put("PCSIM", "获取不到");
            params.put("APPTOKEN", "apptoken");
            params.put("CRDNO", "111111");
        }
        params.put("TRACK", AppConfig.trackData);
        params.put("TPINBLK", pinValue);
        if (!tranCode.equals("180002")) {
            params.put("CHECKX", AppConfig.latitude);
            params.put("CHECKY", AppConfig.longitude);
            params.put("CTXNAT", txnAmount);
            params.put("POSTYPE", "1");
            params.put("TERMINALNUMBER", AppConfig.terminalId);
        }
        params.put("PSAMCARDNO", AppConfig.terminalId);
        params.put("TSEQNO", adjust_null);
        params.put("TTXNTM", ttxntm);
        params.put("TTXNDT", ttxndt);
        params.put("MAC", macValue);
        if (AppConfig.panSeqNo != null && !AppConfig.panSeqNo.equals("")) {
            params.put("CRDSQN", "0" + AppConfig.panSeqNo);
            params.put("ICDAT", AppConfig.icData);
            params.put("InMod", "051");
        }

        if (isCancelled()) {
            return "用户取消";
        }
        System.out.println("map after***" + params.keySet().toString());
        String str = NetworkUtil.toJsonString(params);
        Md5Util.md5Hex("dynamicode");
        String data = CryptoHelper.encrypt(str);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        data = tranCode + data;
        nvps.add(new BasicNameValuePair("requestParam", data));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            Message msg1 = new Message();
            msg1.obj = "dealing";
            handler.sendMessage(msg1);
            HttpPost httpost = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30001/");
            httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

            HttpResponse response = httpClient.execute(httpost);
            if (response.getStatusLine().getStatusCode() == 200) {

                HttpEntity he = response.getEntity();
                String json = EntityUtils.toString(he, "UTF-8");
                Md5Util.md5Hex("dynamicode");
                String decodeString = CryptoHelper.decrypt(json);
                JSONObject map = new JSONObject(decodeString);

                String status = map.get("RSPCOD").toString();
                if (status != null && status.equals("00")) {
                    if (tranCode.equals("180002")) {
                        this.balance = map.get("BALINF").toString();
                    }
                    return null;
                } else {
                    return map.get("RSPMSG").toString();
                }
            } else {
                return "服务器异常";
            }
        } catch (ClientProtocolException e) {
            Log.e("MFPosCardTransactionTask", e.getMessage());
            return "系统异常";
        } catch (IOException e) {
            Log.e("MFPosCardTransactionTask", e.getMessage());
            return "网络连接出错，请检查您的网络";
        } catch (JSONException e) {
            return e.getMessage();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {

        String error = runTransaction();

        return error;
    }

    @Override
    protected final void onPostExecute(Object result) {
        String error = (String) result;
        super.onPostExecute(error);
        AppConfig.panSeqNo = null;
        AppConfig.icData = null;
        AppConfig.trackData = null;
        AppConfig.pan = null;
        if (error != null) {
            Log.e("MFPosCardTransactionTask", error);
            if (error.equals("交易取消")) {
                Toast.makeText(activity, error, 1).show();
                activity.finish();
            } else if (error.equals("goSign")) {
                Intent intent1 = new Intent(activity, SignatureActivity.class);
                intent1.putExtra("cash", cash);
                intent1.putExtra("map", (Serializable) params);
                activity.startActivityForResult(intent1, 100);
            } else if (!error.equals("用户取消")) {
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
        } else {
            if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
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

}
