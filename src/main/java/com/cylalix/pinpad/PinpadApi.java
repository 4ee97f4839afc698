/*
 * Adapts the shared PinpadManager for an Android caller: apart from setListener, each method
 * forwards to manager calls, and several also report their outcome through the matching
 * PinpadListener callback as well as returning it. connectDevice maps a device name to a
 * connection type. initDevice checks readiness, then builds a 24-character parameter string from
 * the sub-application data and passes it to PinpadManager.isValid. queryCard reads a card and may
 * add an encrypted PIN block to the result map. The listener is read at each call, so setListener
 * may be called at any time.
 */
package com.cylalix.pinpad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.codec.HexUtil;
import com.cylalix.d.reader.ConnectionType;

import java.util.HashMap;

public class PinpadApi {
    private String TAG = PinpadApi.class.getSimpleName();

    private Context context;
    /**
     * Obtained from PinpadManager.getInstance, which hands out one shared manager, so every
     * PinpadApi in the process drives the same manager object.
     */
    private PinpadManager manager;
    /**
     * Optional; every callback site below checks it for null, so leaving it unset only suppresses
     * notifications.
     */
    private PinpadListener listener;

    public PinpadApi(Context context) {
        this.context = context;
        this.manager = PinpadManager.getInstance(context);
    }

    public final void setListener(PinpadListener listener) {
        this.listener = listener;
    }

    /**
     * @param deviceName 设备名字
     */
    public final boolean connectDevice(String deviceName) {
        boolean result = false;

        if (!TextUtils.isEmpty(deviceName)) {
            // An unrecognised name leaves connectedType at 0, which is still passed to initDevice;
            // a null or empty name skips the call and returns false.
            int connectedType = 0;
            if ("AudioDevice".equals(deviceName)) {
                connectedType = ConnectionType.AUDIO;
            } else if ("BlueToothDevice".equals(deviceName)) {
                connectedType = ConnectionType.BLUETOOTH;
            } else if ("USBDevice".equals(deviceName)) {
                connectedType = ConnectionType.USB;
            }
            result = manager.initDevice(connectedType);
        }

        return result;
    }

    public final boolean isConnected() {
        return manager.isConnected();
    }

    public final boolean checkDevice() {
        boolean result = manager.disconnect();

        if (listener != null) {
            listener.onChecked(result);
        }

        return result;
    }

    public final boolean[] checkStatus(String pik, String pak, String mdk) {
        boolean result[] = null;
        result = manager.updateWorkKeys(pik, pak, mdk);

        if (listener != null) {
            listener.onFlags(result);
        }

        return result;
    }

    public final boolean isRunning() {
        return manager.confirmTransaction();
    }

    public final String getDeviceInfo() {
        return manager.getDeviceSn();
    }

    public final boolean initDevice(String deviceParams) {
        // The parameter string below is built and sent only when isReady accepts deviceParams,
        // while onOpened always receives the isReady result, not the outcome of isValid.
        boolean result = manager.isReady(deviceParams);

        if (result) {
            String rid = "E7E8A6EB";
            String caPublicKeyIndex = "00";
            String keyVersion = "00";
            String algorithm = "01";

            String subApplicationInfo = manager.getSubAppParams();
            Log.d(TAG, "subApplicationInfo:" + subApplicationInfo);
            String keyNum;
            String caPublicKeyExponentLen;
            // A string shorter than 64 characters keeps the defaults. Characters 220 to 222 are
            // read only when the string has at least 226 characters.
            if (subApplicationInfo != null && subApplicationInfo.length() >= 64) {
                int subApplicationInfoLen = subApplicationInfo.length() - 4;
                // Fields sit at fixed character offsets: rid at 8 to 16, a reference pair at 18 to
                // 20, and at 22 to 54 the 16 two-character entries compared with it below.
                rid = subApplicationInfo.substring(8, 16);
                String caPublicKeyIndexA = subApplicationInfo.substring(18, 20);
                String caPublicKeyModulus = subApplicationInfo.substring(22, 54);
                // count the two-digit entries that equal the reference value
                int matchCount = 0;
                for (int index = 0; index < 16; index++) {
                    if (caPublicKeyIndexA.equals(caPublicKeyModulus.substring(index * 2, index * 2 + 2))) {
                        matchCount++;
                    }
                }

                // keyNum is the match count as two lowercase hex digits: 5 matches give "05", 11
                // give "0b" and all 16 give "10".
                if (matchCount < 16) {
                    keyNum = "0" + Integer.toHexString(matchCount);
                } else {
                    keyNum = Integer.toHexString(matchCount);
                }

                caPublicKeyIndex = subApplicationInfo.substring(54, 56);
                keyVersion = subApplicationInfo.substring(58, 60);
                algorithm = subApplicationInfo.substring(62, 64);

                if (222 <= subApplicationInfoLen) {
                    caPublicKeyExponentLen = subApplicationInfo.substring(220, 222);
                } else {
                    caPublicKeyExponentLen = "07";
                }
            } else {
                keyNum = "00";
                caPublicKeyExponentLen = "07";
            }

            // Fields are joined in a fixed order with keyNum appearing three times; every piece is
            // two characters except the eight-character rid, so the result is always 24
            // characters.
            String deviceParamsALL = rid + "00" + keyNum + caPublicKeyIndex + keyVersion + keyNum + keyNum + caPublicKeyExponentLen + algorithm;
            Log.d(TAG, "deviceParams:" + deviceParamsALL);
            // The boolean from isValid is discarded, so a rejected parameter string does not
            // change what initDevice returns.
            PinpadManager.isValid(deviceParamsALL);
        }
        if (listener != null) {
            listener.onOpened(result);
        }
        return result;
    }

    /**
     * 计算mac值
     *
     * @param macData
     */
    public final String computeMac(byte[] macData) {
        String mac = null;
        int dataFlag = 0;

        // Data of 256 bytes or more is sent with flag 0x80, shorter data with 0; a null array
        // throws here.
        if (macData.length >= 256) {
            // The cast stores -128 in the int, and the byte cast at the call turns it back into
            // 0x80.
            dataFlag = (byte) 0x80;
        }

        HashMap result = manager.calculateMac(macData, (byte) dataFlag);

        if (result != null) {
            // The caller gets the hex string from "resultMac", while the listener gets it
            // converted by HexUtil.fromHex; a null map gives null to both.
            mac = (String) result.get("resultMac");
            if (listener != null) {
                listener.onMac(HexUtil.fromHex(mac));
            }
        } else {
            if (listener != null) {
                listener.onMac((byte[]) null);
            }
        }
        return mac;
    }

    /**
     * @param accountNumber: account number
     * @param params
     */
    public final String encryptPinBlock(String accountNumber, Object... params) {
        String pinBlock = null;

        if (accountNumber != null && accountNumber.length() != 0) {
            // The getPinBlock input is the account number's length in hex, padded to two digits,
            // then the number, then F up to 16 characters: "123456" becomes "06123456FFFFFFFF",
            // while a 15-digit number gives "0f" plus the digits, 17 characters with no padding.
            String databuf1 = Integer.toHexString(accountNumber.length());

            if (databuf1.length() < 2) {
                databuf1 = "0" + databuf1 + accountNumber;
            } else {
                databuf1 = databuf1 + accountNumber;
            }

            for (int i = databuf1.length(); i < 16; i++) {
                databuf1 = databuf1 + "F";
            }

            HashMap result = manager.getPinBlock(databuf1, params);
            if (result != null) {
                pinBlock = (String) result.get("encPinblock");
            }
        }
        return pinBlock;
    }

    /**
     * @param amount 交易金额，最长12位
     */
    public final HashMap queryCard(String amount, String timeOut, byte readModel, Object... params) {
        HashMap result = null;

        // A null amount or one over 12 characters returns null without reading a card or notifying
        // the listener.
        if ((amount != null) && (amount.length() <= 12)) {

            String pnNum = manager.getDevicePn();
            Log.e("devicePN：", String.valueOf(pnNum));
            if (pnNum != null) {
                byte[] pns = HexUtil.fromHex(pnNum);
                StringBuffer pnSB = new StringBuffer();
                for (int i = 0; i < pns.length; i++) {
                    pnSB.append((char) (pns[i]));
                }
                pnNum = pnSB.toString();
            }
            Log.d(TAG, "pnNum:" + pnNum);
            if (pnNum == null) {
                result = null;
                if (listener != null) {
                    listener.onResult(result);
                }
            } else {
                // The card is read for every part number; the PIN step below applies only to part
                // numbers not ending in "63250".
                result = manager.readSwipeCard(amount, timeOut, readModel, params);
                if (!pnNum.endsWith("63250")) {
                    // After a read whose errorCode is "9000", the encrypted PIN block is stored
                    // under "pin"; if getPinBlock returns no map, errorCode is replaced with
                    // "0013", so the caller sees a failure even though card data is present.
                    if (result != null && "9000".equals(result.get("errorCode"))) {// 读卡成功
                        HashMap pin = manager.getPinBlock(null);
                        if (pin != null) {
                            result.put("pin", pin.get("encPinblock"));
                        } else {
                            Log.d(TAG, "get pin failed!");
                            result.put("errorCode", "0013");
                        }
                    } else {
                        Log.d(TAG, "get card infomation failed!");
                    }
                }

                // This runs even when result is null.
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        } else {
            Log.d(TAG, "amount is not consistent with format");
        }

        return result;
    }

    public void cancel() {
        manager.cancel();
    }
}
