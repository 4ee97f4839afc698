package com.rennetro.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mf.mpos.device.MfPosDevice;
import com.mf.mpos.pub.Controler;
import com.rennetro.pos.activity.DeviceTypeListActivity;
import com.rennetro.pos.activity.GetDeviceIdActivity;
import com.rennetro.pos.activity.InputPwdActivity;
import com.rennetro.pos.activity.MyDevicesActivity;
import com.rennetro.pos.activity.ShowSignatureActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.activity.SwipeCardActivity;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;

import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import server.PosServer;

/** The MF reader (R6) through the app on the audio jack: J25, J13 with the PIN typed in the app, Back, J24's disconnect, a bad frame. */
public class MfJobsTest extends AppTest {

	static final String PHONE = "13900000133";
	static final String MODEL = "魔方POS";
	static final String SN = "MF20230033";
	static final String PAN = "6222021234567890133";
	static final String TRACK2 = PAN + "=28121010000012345";
	static final String PIN = "654321";

	private final MfPosDevice reader = new MfPosDevice(SN);
	private Intent detectRequest;
	private DectectDeviceActivity detect;

	/** A logged-in merchant whose preferred reader is the MF reader, plugged into the audio jack. */
	private JSONObject loggedIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject account = server.addAccount(PHONE, "123456");
		account.put("STATUS", "4");
		server.terminals.put(SN, MODEL);
		account.getJSONArray("DEVICES").put(new JSONObject().put("DEVICENO", SN).put("ISFIRST", "1"));
		SessionManager.getInstance(app).saveLogin(app, PHONE, "123456");
		app.getSharedPreferences("hbjf", 0).edit().putString("posType", "MFpos").commit();
		AppConfig.posType = AppConfig.readerType = "MFpos";
		AppConfig.realNameStatus = "4";
		AppConfig.merType = "1";
		AppConfig.preferredDeviceNo = SN;
		AppConfig.appName = app.getString(R.string.app_name);
		AppConfig.autoReconnect = false;
		reader.plugAudio();
		return account;
	}

	@After
	public void unplug() {
		Controler.disconnectPos();
		Controler.Destory();
		ShadowAudioRecord.clearSource();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void j25ReadsTheMfTerminalIdIntoMyReaders() throws Exception {
		loggedIn();
		server.terminals.put("00000000000000000001", "D180蓝牙POS");
		MyDevicesActivity devices = readTerminalId();

		assertEquals(SN, text(devices, "posNo"));
	}

	/** J13, and a second payment on the reader the first one signed in. */
	@Test
	public void j13CollectsPaymentSwipedOnTheMfWithThePinTypedInTheApp() throws Exception {
		loggedIn();
		payWithMf("12.50");
		plugged(detect);
		swiping();
		reader.swipe(TRACK2);
		typePin(PIN);

		Intent signRequest = QposJobsTest.started(detect, SignatureActivity.class);
		sign(signRequest);
		JSONObject txn = server.transactions.get(0);
		assertEquals("180001", txn.getString("TRANCODE"));
		assertEquals("1250", txn.getString("TXNAMT"));
		assertEquals(SN, txn.getString("TERMINALNUMBER"));
		assertEquals("622202******0133", txn.getString("CRDNO"));
		String[] keys = server.workKeys.get(SN);
		assertEquals(PIN, pinUnder(keys[0], new JSONObject(requestsOf("180001")).getString("TPINBLK")));

		destroyed(detect);
		payWithMf("30.00");
		swiping();
		reader.swipe(TRACK2);
		typePin(PIN);
		sign(QposJobsTest.started(detect, SignatureActivity.class));
		assertEquals("3000", server.transactions.get(1).getString("TXNAMT"));
		assertEquals(1, server.requests.stream().filter(r -> r[0].equals("170000")).count());
	}

	/** Back while the reader waits for the card: the wait is cancelled and the reader let go. */
	@Test
	public void backWhileTheReaderWaitsForTheCardCancels() throws Exception {
		loggedIn();
		payWithMf("12.50");
		plugged(detect);
		swiping();
		QposJobsTest.press(detect, "返回");
		waitFor(() -> detect.connectTask.getStatus() == android.os.AsyncTask.Status.FINISHED);

		assertTrue(detect.isFinishing());
		assertFalse(Controler.posConnected());
		assertEquals(null, shadowOf(detect).peekNextStartedActivity());
		assertEquals(0, server.transactions.size());
	}

	/** J24: adding the reader just read sets it up again; the app drops its link to the reader first. */
	@Test
	public void j24AddingTheReaderDisconnectsIt() throws Exception {
		JSONObject account = loggedIn();
		account.getJSONArray("DEVICES").remove(0);
		MyDevicesActivity devices = readTerminalId();
		assertTrue(Controler.posConnected());
		click(devices, "addBtn");
		waitFor(() -> requestsOf("199016").length() > 0 && !Controler.posConnected());
		assertEquals(1, account.getJSONArray("DEVICES").length());
	}

	// ------------------------------------------------------------------ refusals

	@Test
	public void badFrameFromTheReaderIsReported() throws Exception {
		loggedIn();
		payWithMf("12.50");
		plugged(detect);
		swiping();
		reader.corruptNextReply();
		reader.swipe(TRACK2);
		waitFor(() -> detect.isFinishing());

		assertEquals("打开读卡器失败", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(detect).peekNextStartedActivity());
		assertEquals(0, server.transactions.size());
	}

	// ------------------------------------------------------------------ what the user does

	/** SwipeCardActivity: amount typed, rate picked; DectectDeviceActivity opens. */
	private void payWithMf(String amount) {
		SwipeCardActivity swipe = launch(SwipeCardActivity.class);
		waitFor(() -> requestsOf("300002").length() > 0 && "MFpos".equals(AppConfig.posType));
		type(swipe, "cashSum", amount);
		QposJobsTest.press(swipe, "刷卡收款");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		detectRequest = QposJobsTest.started(swipe, DectectDeviceActivity.class);
		detect = launch(DectectDeviceActivity.class, detectRequest);
	}

	/** The reader is signed in with its keys loaded and waits for a card (the swipe screen is up). */
	private void swiping() {
		waitFor(() -> server.workKeys.containsKey(SN) && view(detect, "ic") != null);
	}

	/** The jack reports the reader plugged in. */
	private static void plugged(Activity screen) {
		screen.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** InputPwdActivity: the PIN typed on the app's keyboard and submitted. */
	private void typePin(String pin) {
		Intent ask = QposJobsTest.started(detect, InputPwdActivity.class);
		InputPwdActivity pwd = launch(InputPwdActivity.class, ask);
		assertEquals(PAN, text(pwd, "cardNoTxt"));
		view(pwd, "pwdTxt").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (char digit : pin.toCharArray()) {
			keys.findViewWithTag(String.valueOf(digit)).performClick();
		}
		click(pwd, "submitButton");
		QposJobsTest.answer(detect, ask, pwd);
	}

	/** J25's way: My readers → reader types → the MF model → its terminal id read into the form. */
	private MyDevicesActivity readTerminalId() {
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		click(devices, "getDeviceIdBtn");
		Intent typesRequest = QposJobsTest.started(devices, DeviceTypeListActivity.class);
		DeviceTypeListActivity types = launch(DeviceTypeListActivity.class, typesRequest);
		List models = types.deviceMaps;
		int mf = 0;
		while (!MODEL.equals(((Map) models.get(mf)).get("DEVICEMODENAME"))) {
			mf++;
		}
		((ListView) view(types, "deviceTypeList")).performItemClick(null, mf, mf);
		Intent idRequest = QposJobsTest.started(types, GetDeviceIdActivity.class);
		GetDeviceIdActivity id = launch(GetDeviceIdActivity.class, idRequest);
		plugged(id);
		waitFor(() -> id.isFinishing());
		QposJobsTest.answer(types, idRequest, id);
		QposJobsTest.answer(devices, typesRequest, types);
		return devices;
	}

	/** Signs on the pad and confirms: the 180001 goes out with the signature. */
	private void sign(Intent signRequest) {
		int before = server.transactions.size();
		SignatureActivity sign = launch(SignatureActivity.class, signRequest);
		shadowOf(Looper.getMainLooper()).idle();
		View pad = view(sign, "signature");
		for (int stroke = 0; stroke < 2; stroke++) {
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10 + stroke * 20, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 30 + stroke * 20, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 40 + stroke * 20, 0));
		}
		QposJobsTest.press(sign, "确定");
		ShowSignatureActivity show = launch(ShowSignatureActivity.class, QposJobsTest.started(sign, ShowSignatureActivity.class));
		QposJobsTest.press(show, "确定");
		waitFor(() -> show.isFinishing() && server.transactions.size() > before);
	}

	/** The PIN in an ISO format-0 block under the PIK. */
	static String pinUnder(String pik, String block) throws Exception {
		String clear = PosServer.hex(PosServer.des(Cipher.DECRYPT_MODE, pik, PosServer.bytes(block.substring(0, 16))));
		String panField = "0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1);
		StringBuilder field = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			field.append(Integer.toHexString(Character.digit(clear.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16)).toUpperCase());
		}
		return field.substring(2, 2 + Integer.parseInt(field.substring(0, 2)));
	}
}
