/*
 * Runs a device sign-in on a background thread: doInBackground calls performSignIn, which picks a
 * branch by AppConfig.readerType, reads the terminal and PSAM identifiers from that reader, sends
 * them with the session's phone number and terminal serial number to SignInClient.signIn, and then
 * writes the key strings found in AppConfig into the reader. State is shared through static
 * AppConfig fields such as signedIn, terminalId, the key strings, trackData and workKeyResult.
 * Some of these are polled here while other code fills them, so several branches block in 100 ms
 * sleep loops that end only when the awaited value appears or the task is cancelled. Progress
 * reaches the UI through handler messages. onPostExecute, on the UI thread, turns the returned
 * string into a toast and closes the activity, or on success may start the next POS task.
 */
package com.rennetro.pos.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;


import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;
import com.rennetro.pos.listener.CardSwiperListener;
import com.rennetro.pos.listener.CommandStateListener;
import com.rennetro.pos.listener.ErrorCodes;
import com.cylalix.codec.HexUtil;
import com.rennetro.pos.util.AmountUtil;
import com.rennetro.pos.util.SignInClient;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.KEYINDEX;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.PANMASK;
import com.mf.mpos.pub.CommEnum.READCARDTRACK;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.CommEnum.WORKKEYTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.lorrerex.bluetooth.ReaderException;
import com.lormeza.util.Logger;
import com.lorrerex.audio.decode.ByteUtil;
import com.zalratec.command.CommandResult;
import com.zalratec.command.TerminalController;
import com.lormeza.audio.LormeZaController;

import zenmeza.qpos.packet.PosController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Background sign-in against the POS device selected by AppConfig.readerType: reads the terminal
 * id, posts a 170000 request through SignInClient and then loads the returned keys into the
 * device. For MFpos and TYPos it also starts reading the card.
 */
public class DeviceSigninTask extends BaseTask {
    /**
     * Created only in the Vpos branch and handed to LormeZaController.getInstance, which keeps it
     * as the card-swipe callback for that controller.
     */
    private CardSwiperListener deviceListener;

    /**
     * Shared with the CommandStateListener and CardSwiperListener built in the Vpos branch, so
     * their output goes through the same logger.
     */
    private Logger logger = Logger.getLogger(DeviceSigninTask.class);
    /**
     * Assigned as the Vpos controller's sessionKey right after the controller is built, before
     * detectDevice or any other command is sent.
     */
    private byte[] defaultKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};//默认主密钥
    /**
     * Passed to PosController.setTck at the start of the Qpos branch, before the device status is
     * queried.
     */
    private final byte[] nibbleKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Static, so it is shared by every instance of this task and readable by other classes; the
     * Xpos branch hands it to requestSwipeCard as the output buffer.
     */
    public static byte[] cardBuffer = new byte[8];

    /**
     * Receives "OnWaitingOper" and 101/"MFposSwipe" messages from the background thread, is passed
     * to the Vpos listeners, and is handed on to the follow-up POS task.
     */
    private Handler handler;
    private AsyncTask followUpTask;
    /**
     * Decimal amount string; the MFpos and TYPos branches convert it to cents, and onPostExecute
     * passes it unchanged to the next task.
     */
    private String amount;
    /**
     * Read only in onPostExecute: when false, a successful sign-in does not start a follow-up POS
     * task.
     */
    private boolean autoStart;
    /**
     * Set only by the Vpos branch, from the hex of the terminal number that getPsamNo returns.
     */
    private String terminalNumber;
    /**
     * Set only by the Vpos branch; holds the reformatted PSAM number that is sent to the server.
     */
    private String psamNumber;
    /**
     * Set only by the Vpos branch, from the stored preference with the session value as fallback.
     */
    private String terminalSerialNo;

    public DeviceSigninTask(Activity context, Handler handler, AsyncTask followUpTask, String amount, boolean autoStart) {
        super(context);
        this.handler = handler;
        this.followUpTask = followUpTask;
        this.amount = amount;
        this.autoStart = autoStart;
        // activity is the field later used for SessionManager lookups, preference reads, toasts
        // and finish().
        activity = context;
    }

    /**
     * Returns null on success, otherwise a message for the user. "用户取消" and "isNotDevicePresent"
     * are sentinels that onPostExecute matches exactly, so keep the strings identical. Every
     * branch checks isCancelled right before the server call, so a cancel never interrupts a
     * half-finished key load, except the JHLMpos wait for the reader's key reply, which clears
     * signedIn so that the next attempt signs in again.
     */
    private String performSignIn() {
        // Checked first so that a task cancelled before it starts touches no device and no server.
        if (isCancelled()) {
            return "用户取消";
        }
        // Stays null for success; each branch overwrites it, and the last value assigned is what
        // onPostExecute receives.
        String errMsg = null;

        // AppConfig.signedIn is treated as already signed in: the Vpos branch sets it after a
        // successful key exchange and the branches clear it when the device key load fails. When
        // it is set on entry nothing runs and success is reported.
        if (AppConfig.signedIn) {
            return null;
        }

        // Runs only on a Qpos sign-in without autoReconnect: the device status is fetched and the
        // mode is set before the shared Qpos steps below.
        if (AppConfig.readerType.equals("Qpos") && !AppConfig.autoReconnect) {
            PosController.getDeviceStatus();
            AppConfig.qposDevice.setMode(162);
        }

        if (AppConfig.readerType.equals("Qpos")) {
            PosController.setTck(nibbleKey);
            // The status query comes before getTerminalNumber and getPsamNumber, which are read
            // next for the request.
            AppConfig.qposDevice.queryStatus();
            PosController.setAmount("1000");
            String txnId = AppConfig.qposDevice.getTerminalNumber();
            Log.i("QPosDeviceSigninTask", "终端号" + txnId);
            Log.i("QPosDeviceSigninTask", "PSAM号" + AppConfig.qposDevice.getPsamNumber());

            // LinkedHashMap keeps the fields in insertion order, so TRANCODE comes first and
            // TERMINALSERIANO last when the map is iterated.
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("TRANCODE", "170000");
            SessionManager sessionManager = SessionManager.getInstance(activity);
            map.put("PHONENUMBER", sessionManager.getPhoneNumber());
            map.put("TERMINALNUMBER", txnId);
            map.put("PSAMCARDNO", AppConfig.qposDevice.getPsamNumber());
            map.put("TERMINALSERIANO", SessionManager.getInstance(activity).getTerminalSerialNo());

            if (isCancelled()) {
                return "用户取消";
            }
            // AppConfig.signedIn and the key fields are read right after this call, so the device
            // key load below runs only when they show a successful server sign-in; otherwise the
            // server's message is returned.
            errMsg = SignInClient.signIn(map);
            if (AppConfig.signedIn) {
                // The three key strings are joined as track, PIN, MAC. A return of 0 counts as
                // success; any other value replaces the server result with a device failure and
                // clears signedIn.
                int retValue = PosController.setPinData(AppConfig.trackDataKey + "" + AppConfig.pinKey + AppConfig.macKey);
                Log.i("QPosDeviceSigninTask", "签到=" + retValue);
                errMsg = retValue == 0 ? null : "设备签到失败";
                if (retValue != 0) {
                    AppConfig.signedIn = false;
                }
            }
        } else if (AppConfig.readerType.equals("Vpos")) {
            // The listener is built first because the controller constructor takes it, and it is
            // then linked back to the controller through setCommandSender.
            CommandStateListener listener = new CommandStateListener(logger, handler);
            logger.info("初始化commandtest");
            AppConfig.vposController = new TerminalController(activity, listener);
            AppConfig.vposController.sessionKey = defaultKey;

            deviceListener = new CardSwiperListener(logger, handler);
            // The swipe controller is stored in AppConfig, so code outside this task reuses the
            // instance created during sign-in.
            AppConfig.signInLormeZaController = LormeZaController.getInstance(activity, deviceListener);

            listener.setCommandSender(AppConfig.vposController);

            // When no device answers, the sentinel "isNotDevicePresent" is returned. onPostExecute
            // ignores it, so no toast appears and the activity stays open.
            boolean isDeviceAvailable = AppConfig.vposController.detectDevice();
            if (isDeviceAvailable) {
                CommandResult sessionCmdResult = null;
                Map<String, String> paramsSignin = new LinkedHashMap<String, String>();
                paramsSignin.put("TRANCODE", "170000");

                SessionManager sessionManager = SessionManager.getInstance(activity);
                paramsSignin.put("PHONENUMBER", sessionManager.getPhoneNumber());

                //读取PSAM卡号
                CommandResult sysCmdResult = AppConfig.vposController.getPsamNo();
                // getPsamNo returns the terminal number too; a null value stops the branch with
                // "未能获取到终端号" before any server call.
                byte[] countSIAM = sysCmdResult.terminalNo;
                if (countSIAM == null) {
                    errMsg = "未能获取到终端号";
                } else {
                    terminalNumber = ByteUtil.toHex(countSIAM);
                    if (AppConfig.signedIn) {
                        errMsg = null;
                    } else {
                        paramsSignin.put("TERMINALNUMBER", terminalNumber);

                        psamNumber = ByteUtil.toHex(sysCmdResult.psamNo);//PSAM卡的资产号
                        // The first two bytes of the PSAM hex are rewritten as characters. For
                        // example, hex "41420012" becomes 'A', 'B' and then "0012", giving
                        // "AB0012". The hex must hold at least 4 characters, or substring throws.
                        String temp0 = psamNumber.substring(0, 2);
                        String temp1 = psamNumber.substring(2, 4);

                        int t1 = Integer.parseInt(temp0, 16);
                        int t2 = Integer.parseInt(temp1, 16);
                        psamNumber = String.valueOf((char) t1) + String.valueOf((char) t2) + psamNumber.substring(4);
                        paramsSignin.put("PSAMCARDNO", psamNumber);

                        // A terminal serial number saved under "TerminalSerialNo" in the default
                        // preferences is used first; the SessionManager value is used only when
                        // that key is absent.
                        terminalSerialNo = PreferenceManager.getDefaultSharedPreferences(activity).
                                getString("TerminalSerialNo",
                                        SessionManager.getInstance(activity).getTerminalSerialNo());
                        paramsSignin.put("TERMINALSERIANO", terminalSerialNo);

                        if (isCancelled()) {
                            return "用户取消";
                        }
                        errMsg = SignInClient.signIn(paramsSignin);
                        if (AppConfig.signedIn) {
                            // The keys are decoded from hex and passed as PIN, MAC, track. A null
                            // result or a non-zero resultCode clears signedIn and reports "签到失败".
                            sessionCmdResult = AppConfig.vposController.exchangeData(ByteUtil.fromHex(AppConfig.pinKey), ByteUtil.fromHex(AppConfig.macKey), ByteUtil.fromHex(AppConfig.trackDataKey));

                            if (sessionCmdResult == null || sessionCmdResult.resultCode != 0) {
                                AppConfig.signedIn = false;
                                errMsg = "签到失败";
                            } else {
                                AppConfig.signedIn = true;
                                // The success text goes out through the controller's listener,
                                // which was built with this task's handler.
                                AppConfig.vposController.getListener().showMessage("签到成功");
                                errMsg = null;
                            }
                        }
                    }
                }
            } else {
                errMsg = "isNotDevicePresent";
            }
        } else if (AppConfig.readerType.equals("D180")) {
            try {
                // Both reads and loadWorkKey may throw ReaderException. The catch clears signedIn
                // and reports "签到失败", so a failure at any of the three steps looks the same to the
                // user.
                String txnId = AppConfig.d180Reader.readTerminalNumber();
                String psamNumber = AppConfig.d180Reader.readPsamNumber();

                Map<String, String> map = new LinkedHashMap<String, String>();
                map.put("TRANCODE", "170000");
                SessionManager sessionManager = SessionManager.getInstance(activity);
                map.put("PHONENUMBER", sessionManager.getPhoneNumber());
                map.put("TERMINALNUMBER", txnId);
                map.put("PSAMCARDNO", psamNumber);
                map.put("TERMINALSERIANO", SessionManager.getInstance(activity).getTerminalSerialNo());

                if (isCancelled()) {
                    return "用户取消";
                }
                errMsg = SignInClient.signIn(map);
                if (AppConfig.signedIn) {
                    // loadWorkKey returns nothing that is checked here; only a thrown
                    // ReaderException turns this into a failure.
                    AppConfig.d180Reader.loadWorkKey(AppConfig.pinKey, AppConfig.macKey, AppConfig.trackDataKey);
                    errMsg = null;
                }
            } catch (ReaderException e) {
                AppConfig.signedIn = false;
                errMsg = "签到失败";
            }
        } else if (AppConfig.readerType.equals("BlueVpos")) {
            try {
                // A 300 ms pause before the first read of the BlueVpos device; an interrupt is
                // only printed and the read goes ahead.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CommandResult cr = AppConfig.blueVposReader.readData();
            if (cr != null && cr.resultCode == 0) {
                // The first 4 hex characters (2 bytes) of the PSAM are replaced by the prefix
                // "UN". For example, bytes 00 00 12 34 give "UN1234". psamNo and terminalNo must
                // be non-null.
                String psamNumber = "UN" + ByteUtil.toHexString(cr.psamNo, cr.psamNo.length).substring(4);
                String txnId = ByteUtil.toHexString(cr.terminalNo, cr.terminalNo.length);

                Map<String, String> map = new LinkedHashMap<String, String>();
                map.put("TRANCODE", "170000");
                SessionManager sessionManager = SessionManager.getInstance(activity);
                map.put("PHONENUMBER", sessionManager.getPhoneNumber());
                map.put("TERMINALNUMBER", txnId);
                map.put("PSAMCARDNO", psamNumber);
                map.put("TERMINALSERIANO", SessionManager.getInstance(activity).getTerminalSerialNo());

                System.out.println("bluevpos sign map" + map.toString());

                if (isCancelled()) {
                    return "用户取消";
                }
                errMsg = SignInClient.signIn(map);
                if (AppConfig.signedIn) {
                    // sn, deviceName and deviceVersion hold the PIN, MAC and track keys decoded
                    // from hex, passed to authenticate in that order.
                    byte[] sn = ByteUtil.fromHex(AppConfig.pinKey);
                    byte[] deviceName = ByteUtil.fromHex(AppConfig.macKey);
                    byte[] deviceVersion = ByteUtil.fromHex(AppConfig.trackDataKey);

                    CommandResult sessionCmdResult = new CommandResult();
                    sessionCmdResult = AppConfig.blueVposReader.authenticate(sn, deviceName, deviceVersion);
                    if (sessionCmdResult == null || sessionCmdResult.resultCode != 0) {
                        AppConfig.signedIn = false;
                        errMsg = "更新密钥失败";
                    } else {
                        errMsg = null;
                    }
                }
            } else {
                errMsg = "通信失败";
            }
        } else if (AppConfig.readerType.equals("Xpos")) {
            // Out-parameters filled by getDeviceInfo. lens is reused by requestSwipeCard, whose
            // first element is then compared with 3 to detect a low reader battery.
            int[] lens = new int[2];
            String[] str = new String[1];
            byte[] emvAppData = new byte[9];
            byte[] sn = new byte[8];
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int ret = AppConfig.posManager.getDeviceInfo(lens, str, sn, emvAppData);
            System.out.println("ret******" + ret);
            // terminalId is overwritten from sn even when ret is non-zero, before the result is
            // checked.
            AppConfig.terminalId = HexUtil.toHex(sn);
            System.out.println("appconfig.devid=*****" + AppConfig.terminalId);
            if (ret == 0) {
                String txnId = AppConfig.terminalId;
                // This reader supplies no separate PSAM number, so the terminal id is sent in both
                // fields.
                String psamNumber = AppConfig.terminalId;

                Map<String, String> map = new LinkedHashMap<String, String>();
                map.put("TRANCODE", "170000");
                SessionManager sessionManager = SessionManager.getInstance(activity);
                map.put("PHONENUMBER", sessionManager.getPhoneNumber());
                map.put("TERMINALNUMBER", txnId);
                map.put("PSAMCARDNO", psamNumber);
                map.put("TERMINALSERIANO", SessionManager.getInstance(activity).getTerminalSerialNo());

                if (isCancelled()) {
                    return "用户取消";
                }
                errMsg = SignInClient.signIn(map);
                if (AppConfig.signedIn) {
                    System.out.println("isSigned ***");
                    // Same key order as the Qpos branch, track then PIN then MAC; 0 means the
                    // device accepted them.
                    ret = AppConfig.posManager.Change_KEY(AppConfig.trackDataKey + ""
                            + AppConfig.pinKey + AppConfig.macKey);
                    System.out.println("change key ret ***" + ret);
                    if (ret == 0) {

                        // Tells the UI to prompt for a card before the blocking swipe request
                        // starts.
                        Message msg = new Message();
                        msg.obj = "OnWaitingOper";
                        handler.sendMessage(msg);


                        // The swipe request fills cardBuffer and lens. After a 600 ms pause, the
                        // low-battery test on lens[0] is checked first and wins over swipeRet. For
                        // example, lens[0] == 2 gives the battery message even when swipeRet is 0.
                        int swipeRet = AppConfig.posManager.requestSwipeCard(cardBuffer, lens);
                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (lens[0] <= 3) {
                            errMsg = "小刷卡头电量过低";
                        } else {
                            if (swipeRet == 0) {
                                errMsg = null;
                            } else {
                                // The text comes from ErrorCodes.messages for the code. Code 10100
                                // is replaced by "设备忙" (device busy).
                                errMsg = "获取设备版本失败，错误码信息："
                                        + ErrorCodes.messages.get(swipeRet) + "~" + "错误码：" + swipeRet;
                                if (swipeRet == 10100) {
                                    errMsg = "设备忙";
                                }
                            }
                        }
                    } else {
                        // A rejected key change clears signedIn so the next attempt repeats the
                        // server sign-in.
                        AppConfig.signedIn = false;
                        errMsg = "获取设备版本失败，错误码信息："
                                + ErrorCodes.messages.get(ret) + "~" + "错误码：" + ret;
                        if (ret == 10100) {
                            errMsg = "设备忙";
                        }
                    }
                }
            } else {
                // A non-zero getDeviceInfo result stops the branch before any server call.
                errMsg = "未能获取到终端号";
            }
        } else if (AppConfig.readerType.equals("JHLMpos")) {
            // Blocks until terminalId is non-empty or the task is cancelled. Nothing in this loop
            // sets it, and the loop does not check elapsed time.
            while (AppConfig.terminalId.equals("")) {
                if (isCancelled()) {
                    return "用户取消";
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            System.out.println("AppConfig.devId1111" + AppConfig.terminalId);

            String txnId = AppConfig.terminalId;
            // As with Xpos, the terminal id fills both the terminal and PSAM fields.
            String psamNumber = AppConfig.terminalId;

            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("TRANCODE", "170000");
            SessionManager sessionManager = SessionManager.getInstance(activity);
            map.put("PHONENUMBER", sessionManager.getPhoneNumber());
            map.put("TERMINALNUMBER", txnId);
            map.put("PSAMCARDNO", psamNumber);
            map.put("TERMINALSERIANO", SessionManager.getInstance(activity).getTerminalSerialNo());

            if (isCancelled()) {
                return "用户取消";
            }

            errMsg = SignInClient.signIn(map);
            if (AppConfig.signedIn) {

                // macKey must hold at least 24 hex characters. The first 16 (8 bytes) are sent
                // twice, in the PIN and MAC slots, and the next 8 (4 bytes) go in the track slot.
                // The layout is serial|pin|mac|track|version, the same as the MFpos workKey below.
                String str1 = AppConfig.macKey.substring(0, 16);
                // Bytes 8 to 11 of macKey (hex characters 16 to 23) fill the track slot.
                String str2 = AppConfig.macKey.substring(16, 24);
                byte[] str3 = HexUtil.fromHex(AppConfig.pinKey + str1 +
                        str1 +
                        str2 +
                        AppConfig.trackDataKey);
                // Cleared before sending so the wait loop only reacts to the reply for this key
                // update. "00" means success; any other code clears signedIn so the next attempt signs
                // in again.
                AppConfig.workKeyResult = "";
                // The reply arrives from outside this task and is expected in
                // AppConfig.workKeyResult, which the loop below polls every 100 ms.
                AppConfig.bluetoothManager.sendWorkKey(str3.length, str3);
                // wait until the device reports the key update result
                while (true) {
                    if (AppConfig.workKeyResult.equals("")) {
                        if (isCancelled()) {
                            AppConfig.signedIn = false;
                            return "用户取消";
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // On "00" the value is left in place; on any other code it is cleared to
                        // "" along with signedIn, so a later run does not see a stale result.
                        if (AppConfig.workKeyResult.equals("00")) {
                            errMsg = null;
                        } else {
                            AppConfig.workKeyResult = "";
                            AppConfig.signedIn = false;
                            errMsg = "更新工作密钥失败";
                        }
                        break;

                    }

                }

            }
        } else if (AppConfig.readerType.equals("BlueBBPOS")) {

            // BlueBBPOS waits for terminalId in the same way as JHLMpos, but loads no keys after
            // the server call.
            System.out.println("BlueBBPOS 进入签到" + AppConfig.terminalId);

            while (AppConfig.terminalId.equals("")) {
                if (isCancelled()) {
                    return "用户取消";
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String txnId = AppConfig.terminalId;
            String psamNumber = AppConfig.terminalId;

            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("TRANCODE", "170000");
            SessionManager sessionManager = SessionManager.getInstance(activity);
            map.put("PHONENUMBER", sessionManager.getPhoneNumber());
            map.put("TERMINALNUMBER", txnId);
            map.put("PSAMCARDNO", psamNumber);
            map.put("TERMINALSERIANO", SessionManager.getInstance(activity).getTerminalSerialNo());

            if (isCancelled()) {
                return "用户取消";
            }

            errMsg = SignInClient.signIn(map);
            if (AppConfig.signedIn) {
                // Success here depends only on the server call; no key is written to the device in
                // this branch.
                errMsg = null;
            }


        } else if (AppConfig.readerType.equals("MFpos")) {
            // Connects only when not already connected. ResetPos runs right after connectPos; if
            // the connection failed, the link is closed and the silent "isNotDevicePresent"
            // sentinel is returned.
            if (!Controler.posConnected()) {
                ConnectPosResult pr = Controler.connectPos("");
                Controler.ResetPos();
                if (!pr.bConnected) {
                    Controler.disconnectPos();
                    return "isNotDevicePresent";
                }
            }

            // The device serial number from ReadPosInfo2 becomes terminalId; null or empty stops
            // the branch before the server call.
            ReadPosInfoResult readPosResult = Controler.ReadPosInfo2();
            AppConfig.terminalId = readPosResult.sn;

            if (AppConfig.terminalId == null || AppConfig.terminalId.equals("")) {
                return "未能获取到终端号";
            }

            System.out.println("AppConfig.devId1111" + AppConfig.terminalId);

            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("TRANCODE", "170000");
            SessionManager sessionManager = SessionManager.getInstance(activity);
            map.put("PHONENUMBER", sessionManager.getPhoneNumber());
            map.put("TERMINALNUMBER", AppConfig.terminalId);
            map.put("PSAMCARDNO", AppConfig.terminalId);
            map.put("TERMINALSERIANO", SessionManager.getInstance(activity).getTerminalSerialNo());

            if (isCancelled()) {
                return "用户取消";
            }

            errMsg = SignInClient.signIn(map);
            // Nothing to load unless the server call left signedIn set; the server's message is
            // returned as is.
            if (!AppConfig.signedIn) {
                return errMsg;
            }

            byte[] pinKey;
            byte[] macKey;
            byte[] trakKey;
            byte[] versionKey;
            byte[] workKey;
            byte[] startKey;
            String str1 = AppConfig.macKey.substring(0, 16);
            String str2 = AppConfig.macKey.substring(16, 24);
            startKey = HexUtil.fromHex(AppConfig.pinKey);
            pinKey = HexUtil.fromHex(str1);
            // PIN and MAC slots share one array, so both are the same 8 bytes taken from
            // macKey.
            macKey = pinKey;
            trakKey = HexUtil.fromHex(str2);
            versionKey = HexUtil.fromHex(AppConfig.trackDataKey);


            // Total is serial + 2×pin + track + version bytes. For example, a 24-hex-character
            // macKey gives 8 + 8 + 4 = 20 bytes besides serial and version.
            workKey = new byte[startKey.length + pinKey.length + macKey.length + trakKey.length + versionKey.length];
            // Example offsets with a 32-hex pinKey (16 bytes) and 8-hex trackDataKey (4 bytes):
            // serial at 0, PIN at 16, MAC at 24, track at 32, version at 36, total 40. Advancing
            // by pinKey.length after the MAC copy gives the same offset because both names point
            // to one array.
            int pos = 0;
            System.arraycopy(startKey, 0, workKey, pos, startKey.length);
            pos += startKey.length;
            System.arraycopy(pinKey, 0, workKey, pos, pinKey.length);
            pos += pinKey.length;
            System.arraycopy(macKey, 0, workKey, pos, macKey.length);
            pos += pinKey.length;
            System.arraycopy(trakKey, 0, workKey, pos, trakKey.length);
            pos += trakKey.length;
            System.arraycopy(versionKey, 0, workKey, pos, versionKey.length);


            // ret is the communication status of the earlier ReadPosInfo2 call. It is tested after
            // LoadWorkKey, and a failure of either clears signedIn and returns "更新工作密钥失败".
            COMMRET ret = readPosResult.commResult;
            LoadWorkKeyResult result;

            // The whole assembled key block goes into key index 0 as one DOUBLEMAG load.
            result = Controler.LoadWorkKey(KEYINDEX.INDEX0, WORKKEYTYPE.DOUBLEMAG, workKey, workKey.length);
            if (!ret.equals(CommEnum.COMMRET.NOERROR)) {
                AppConfig.signedIn = false;
                return "更新工作密钥失败";
            }

            if (!result.loadResult) {
                AppConfig.signedIn = false;
                return "更新工作密钥失败";
            }

            // Prompts the user to present a card before the reader is opened.
            Message msg = new Message();
            msg.obj = "OnWaitingOper";
            handler.sendMessage(msg);

            OpenCardReaderResult readCardResult;
            // When the swipe started from AccountBlanaceActivity, the reader is opened for a
            // balance query with amount 0; otherwise it is opened for a purchase with the amount
            // in cents.
            if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
                readCardResult = Controler.OpenCardReader("余额查询", 0,
                        60, OPENCARDTYPE.COMBINED, "");
            } else {
                // The amount is turned into cents: "12.50" and "12.5" become 1250. amount must be
                // non-null and numeric, or this throws.
                readCardResult = Controler.OpenCardReader("消费", Long.parseLong(AmountUtil.toCents(amount)),
                        60, OPENCARDTYPE.COMBINED, "");
            }
            // A failed open returns at once, skipping card handling and the 101 message.
            if (!readCardResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                return "打开读卡器失败";
            }
            // The card type chooses the path: magnetic stripe, chip (full EMV), a stripe on a chip
            // card (asked to insert instead), or anything else (failure).
            if (readCardResult.cardType == SWIPECARDTYPE.MAGCARD) {
                //磁条卡
                ReadMagcardResult readMagCardResult = Controler.ReadMagcard(READCARDTRACK.COMBINED, PANMASK.NOMASK);//读磁道
                if (readMagCardResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    // trackData receives track 2 followed by track 3, and pan receives the
                    // PAN. Message 101 with "MFposSwipe" tells the handler the card data is ready.
                    AppConfig.trackData = readMagCardResult.sTrack2 + readMagCardResult.sTrack3;

                    AppConfig.pan = readMagCardResult.sPan;
                    handler.sendMessage(handler.obtainMessage(101, "MFposSwipe"));
                    errMsg = null;
                } else {
                    errMsg = "刷卡失败";
                }
            } else if (readCardResult.cardType.equals(SWIPECARDTYPE.ICCARD)) {
                //IC卡
                StartEmvResult startEmvResult = Controler.StartEmv(Long.parseLong(AmountUtil.toCents(amount)),
                        0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT, EMVEXECTYPE.FULL,
                        CommEnum.FORCEONLINE.YES);
                if (!startEmvResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    errMsg = "刷卡失败";
                } else {
                    // SUCC, ONLINE and ACCEPT all lead to reading the EMV data; any other result
                    // becomes "签到失败" without a data read.
                    if (startEmvResult.execResult.equals(CommEnum.STARTEMVRESULT.SUCC)
                            || startEmvResult.execResult.equals(CommEnum.STARTEMVRESULT.ONLINE)
                            || startEmvResult.execResult.equals(CommEnum.STARTEMVRESULT.ACCEPT)) {
                        GetEmvDataResult getEmvResult = Controler.GetEmvData(TRANSTYPE.FUNC_SALE, true);
                        if (!getEmvResult.commResult.equals(COMMRET.NOERROR)) {
                            Controler.EndEmv();//结束流程
                            errMsg = "刷卡失败";
                        } else {
                            // The EMV TLV data is stored as upper-case hex in icData and the
                            // track 2 equivalent goes into trackData, mirroring the
                            // magnetic-stripe fields.
                            AppConfig.icData = HexUtil.toHex(getEmvResult.tlvData).toUpperCase();
                            AppConfig.panSeqNo = getEmvResult.pansn;
                            AppConfig.pan = getEmvResult.pan;

                            GetEmvICDataResult getEmvICResult = Controler.GetEmvICData();
                            if (!getEmvICResult.commResult.equals(COMMRET.NOERROR)) {
                                Controler.EndEmv();//结束流程
                                errMsg = "刷卡失败";
                            } else {
                                AppConfig.trackData = HexUtil.toHex(getEmvICResult.TRACK2EQUDATA_57);
                                // The EMV flow is closed here, and also when either data read
                                // fails.
                                Controler.EndEmv();//结束流程

                                handler.sendMessage(handler.obtainMessage(101, "MFposSwipe"));
                                errMsg = null;
                            }
                        }
                    } else {
                        errMsg = "签到失败";
                    }
                }

            } else if (readCardResult.cardType == SWIPECARDTYPE.FORCEIC) {
                errMsg = "此为IC卡，请插入IC卡";
            } else {
                //非磁条卡、IC卡
                errMsg = "刷卡失败";
            }
        } else if ((AppConfig.readerType.equals("TYMPos")) || (AppConfig.readerType.equals("TYPos"))) {
            System.out.println("AppConfig.TydeviceConnected" + "  " + AppConfig.tyConnected);
            // Waits until the device is connected and AppConfig.tyConnected is true.
            while (!AppConfig.whtyDevice.isConnected() || !AppConfig.tyConnected) {
                if (isCancelled()) {
                    return "用户取消";
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared so the loop asks the device for a fresh id instead of reusing a value left
            // by another reader.
            AppConfig.terminalId = "";
            while (true) {
                if (AppConfig.terminalId == null ||
                        AppConfig.terminalId.equals("")) {
                    if (isCancelled()) {
                        return "用户取消";
                    }
                    try {
                        System.out.println("AppConfig.TyDeviceApi " + AppConfig.whtyDevice);
                        // Polled every 100 ms; a null or empty reply keeps the loop going until
                        // the device answers or the task is cancelled.
                        AppConfig.terminalId = AppConfig.whtyDevice.getDeviceInfo();
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // For example, an id "ab12cd" is sent to the server as "AB12CD".
            AppConfig.terminalId = AppConfig.terminalId.toUpperCase();
            System.out.println("AppConfig.devId TYMPos" + AppConfig.terminalId);

            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("TRANCODE", "170000");
            SessionManager sessionManager = SessionManager.getInstance(activity);
            map.put("PHONENUMBER", sessionManager.getPhoneNumber());
            map.put("TERMINALNUMBER", AppConfig.terminalId);
            map.put("PSAMCARDNO", AppConfig.terminalId);
            map.put("TERMINALSERIANO", SessionManager.getInstance(activity).getTerminalSerialNo());

            if (isCancelled()) {
                return "用户取消";
            }

            errMsg = SignInClient.signIn(map);
            if (AppConfig.signedIn) {
                System.out.println("AppConfig.TyDeviceApi " + AppConfig.whtyDevice);
                // The three keys go in as track, PIN, MAC. The result holds three flags, and any
                // false one clears signedIn and returns at once.
                boolean[] isSignIn = AppConfig.whtyDevice.checkStatus(AppConfig.trackDataKey,
                        AppConfig.pinKey, AppConfig.macKey);
                if (isSignIn[0] && isSignIn[1] && isSignIn[2]) {
                    errMsg = null;
                } else {
                    AppConfig.signedIn = false;
                    errMsg = "更新工作密钥失败";
                    return errMsg;
                }
                // TYMPos ends after the key check; only TYPos goes on to read a card in this task,
                // matching the exclusion in onPostExecute.
                if (AppConfig.readerType.equals("TYPos")) {
                    if (isCancelled()) {
                        return "用户取消";
                    }
                    // Twelve-digit local timestamp passed to queryCard, for example 250131235959.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                    String c = sdf.format(new Date());//得到系统时间
                    // Card fields are cleared first because the loop below waits for trackData to
                    // become non-empty, so stale data from an earlier swipe would end the wait at
                    // once.
                    AppConfig.cardInfo = "";//清掉卡号等数据
                    AppConfig.trackData = "";//清掉卡号等数据
                    AppConfig.pinBlock = "";
                    AppConfig.icData = "";

                    Message msg = new Message();
                    msg.obj = "OnWaitingOper";
                    handler.sendMessage(msg);

                    if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
                        // A balance query sends amount "0" with flag 0x31; a purchase sends the
                        // amount in cents with flag 0x00.
                        AppConfig.whtyDevice.queryCard("0", c, (byte) 0x31);
                    } else {
                        // Same cents as the MFpos branch: "12.50" is sent as "1250".
                        AppConfig.whtyDevice.queryCard(AmountUtil.toCents(amount), c, (byte) 0x00);
                    }
                    // Blocks without a timeout until trackData is filled or the task is cancelled.
                    while (true) {
                        if (AppConfig.trackData.equals("")) {
                            if (isCancelled()) {
                                return "用户取消";
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    }
                    // Success means trackData was filled by the card read; the other cleared
                    // fields are not checked here.
                    errMsg = null;
                }
            }
        } else {
            // Reached for any readerType not handled above; no device or server call is made.
            errMsg = "签到失败";
        }
        return errMsg;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The result is the String from performSignIn, or null for success.
        Object obj = performSignIn();
        return obj;
    }

    @Override
    protected void onPreExecute() {
        // Only delegates to BaseTask.
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The cast is valid because doInBackground returns only the String or null from
        // performSignIn.
        String error = (String) result;
        if (error != null) {
            // Cancellation and a missing device end silently: no toast, no log and the activity
            // stays open.
            if (error.equals("isNotDevicePresent") || error.equals("用户取消")) {
                return;
            }
            // Any other failure is shown to the user, logged and ends the calling activity.
            Toast.makeText(activity, error,
                    Toast.LENGTH_LONG).show();
            Log.e("QPosDeviceSigninTask", error);
            activity.finish();
        } else if (!autoStart) {
            // With autoStart off, a successful sign-in ends here. Otherwise the next branch starts
            // the POS task for every reader type except MFpos and TYPos, which have already read
            // the card within performSignIn.
            return;
        } else if (!AppConfig.readerType.equals("MFpos") && !AppConfig.readerType.equals("TYPos")) {
            // The new task is stored in DectectDeviceActivity.requestTask, where other code can
            // reach it.
            DectectDeviceActivity.requestTask = (BaseTask) TaskFactory.createPosTask(activity,
                    handler, amount, AppConfig.qposDevice).execute();
        }
    }
}
