package com.rennetro.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.bluetooth.BluetoothClient;
import com.cylalix.d.reader.ReaderSettings;
import com.cylalix.device.TyReader;
import com.cylalix.pinpad.PinpadManager;
import com.rennetro.pos.activity.AccountBlanaceActivity;
import com.rennetro.pos.activity.DeviceTypeListActivity;
import com.rennetro.pos.activity.GetDeviceIdActivity;
import com.rennetro.pos.activity.InputPwdActivity;
import com.rennetro.pos.activity.MyDevicesActivity;
import com.rennetro.pos.activity.ShowSignatureActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.activity.SwipeCardActivity;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.PosServer;
import zenmeza.qpos.device.ShadowSppBluetoothDevice;

/** The TY readers (R5) through the app over Bluetooth SPP: J25, J13, balance, Back, J24's release, and failures. */
public class TyJobsTest extends AppTest {

	static final String PHONE = "13900000034";
	static final String PIN_PAD = "海贝天喻刷卡器", SWIPE_HEAD = "海贝天喻刷卡头";
	static final String ADDR = "00:15:83:20:71:34";
	static final String SERIAL = "0812345678900034";
	static final String PAN = "6222020200112233445";
	static final String TRACK2 = PAN + "=28121010000012345678";
	static final String PIN = "123456";

	private TyReader reader;
	private Intent detectRequest;
	private DectectDeviceActivity detect;

	/** A logged-in merchant whose preferred reader is the paired TY reader of this type, holding a card. */
	private JSONObject loggedIn(String type, boolean chip) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject account = server.addAccount(PHONE, "123456");
		account.put("STATUS", "4");
		server.terminals.put(SERIAL, type.equals("TYMPos") ? PIN_PAD : SWIPE_HEAD);
		account.getJSONArray("DEVICES").put(new JSONObject().put("DEVICENO", SERIAL).put("ISFIRST", "1"));
		SessionManager.getInstance(app).saveLogin(app, PHONE, "123456");
		app.getSharedPreferences("hbjf", 0).edit().putString("posType", type).commit();
		AppConfig.posType = AppConfig.readerType = type;
		AppConfig.realNameStatus = "4";
		AppConfig.merType = "1";
		AppConfig.preferredDeviceNo = SERIAL;
		AppConfig.appName = app.getString(R.string.app_name);
		AppConfig.autoReconnect = true;
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDR)));
		ReflectionHelpers.setStaticField(PinpadManager.class, "instance", null);
		ReaderSettings.setSessionState((byte) 0);
		DectectDeviceActivity.requestTask = null;
		reader = new TyReader(ADDR, SERIAL, type.equals("TYMPos") ? "P20071241" : "P20063250", PAN, TRACK2, PIN, "2812",
				chip);
		return account;
	}

	/** A balance query earlier on: the reader picked, linked and signed in. */
	private void signedInEarlier() throws Exception {
		askBalance();
		pickReader(detect);
		if (AppConfig.posType.equals("TYPos")) {
			typePinOnAppKeyboard(PIN);
		}
		waitClock(() -> detect.isFinishing() && DectectDeviceActivity.requestTask != null
				&& DectectDeviceActivity.requestTask.getStatus() == AsyncTask.Status.FINISHED);
		server.transactions.clear();
		reader.lastMode = -1;
	}

	/** The balance screen's query: the reader screen it opens. */
	private AccountBlanaceActivity askBalance() {
		AccountBlanaceActivity balance = launch(AccountBlanaceActivity.class);
		click(balance, "aquireBtn");
		detectRequest = started(balance, DectectDeviceActivity.class);
		detect = launch(DectectDeviceActivity.class, detectRequest);
		return balance;
	}

	@After
	public void unlink() throws Exception {
		BluetoothClient.disconnect();
		if (reader != null) {
			reader.awaitUnlinked();
		}
		ShadowSppBluetoothDevice.detach(ADDR);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void j25ReadsTheTyReadersTerminalIdIntoMyReaders() throws Exception {
		loggedIn("TYMPos", true);
		server.terminals.put("00000000000000000001", "D180蓝牙POS");
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		readTerminalId(devices, true, 30000);

		assertEquals(SERIAL, text(devices, "posNo"));
	}

	/** J25's steps from My readers: get the id, the PIN pad's row, the reader picked when the list shows, until the id screen closes. */
	private void readTerminalId(MyDevicesActivity devices, boolean pick, long ms) {
		click(devices, "getDeviceIdBtn");
		Intent typesRequest = started(devices, DeviceTypeListActivity.class);
		DeviceTypeListActivity types = launch(DeviceTypeListActivity.class, typesRequest);
		List models = types.deviceMaps;
		int ty = 0;
		while (!PIN_PAD.equals(((Map) models.get(ty)).get("DEVICEMODENAME"))) {
			ty++;
		}
		((ListView) view(types, "deviceTypeList")).performItemClick(null, ty, ty);
		Intent idRequest = started(types, GetDeviceIdActivity.class);
		GetDeviceIdActivity id = launch(GetDeviceIdActivity.class, idRequest);
		if (pick) {
			pickReader(id);
		}
		waitClock(() -> id.isFinishing(), ms);
		answer(types, idRequest, id);
		answer(devices, typesRequest, types);
	}

	/** J13 on the PIN-pad reader: sign-in and work keys, MAC, chip card read with the PIN on its keypad, confirm. */
	@Test
	public void j13CollectsPaymentWithChipCardAndPinOnTheTyReader() throws Exception {
		loggedIn("TYMPos", true);
		SwipeCardActivity swipe = launch(SwipeCardActivity.class);
		waitFor(() -> requestsOf("300002").length() > 0 && "TYMPos".equals(AppConfig.posType));
		type(swipe, "cashSum", "12.50");
		press(swipe, "刷卡收款");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		detectRequest = started(swipe, DectectDeviceActivity.class);
		detect = launch(DectectDeviceActivity.class, detectRequest);
		pickReader(detect);

		sign(started(detect, SignatureActivity.class));
		JSONObject txn = server.transactions.get(0);
		assertEquals("180001", txn.getString("TRANCODE"));
		assertEquals("1250", txn.getString("TXNAMT"));
		assertEquals(SERIAL, txn.getString("TERMINALNUMBER"));
		assertEquals("622202******3445", txn.getString("CRDNO"));
		assertEquals("000000001250", reader.lastAmount);
		assertTrue(reader.confirmed);
		JSONObject q = new JSONObject(requestsOf("180001"));
		assertTrue(q.getString("ICDAT").startsWith("9F0206000000001250"));
		assertEquals(PIN, pinUnder(server.workKeys.get(SERIAL)[0], q.getString("TPINBLK")));
	}

	/** Balance on the swipe head: the PIN typed in InputPwdActivity is encrypted by the reader (0x31, 180002). */
	@Test
	public void balanceOnTheSwipeHeadWithThePinTypedInTheApp() throws Exception {
		loggedIn("TYPos", false);
		AccountBlanaceActivity balance = askBalance();
		pickReader(detect);
		typePinOnAppKeyboard(PIN);
		waitClock(() -> detect.isFinishing());
		answer(balance, detectRequest, detect);

		assertEquals("￥1000.00元", text(balance, "account"));
		assertEquals(0x31, reader.lastMode);
		JSONObject q = new JSONObject(requestsOf("180002"));
		assertEquals(SERIAL, q.getString("TERMINALNUMBER"));
		assertEquals(PIN, pinUnder(server.workKeys.get(SERIAL)[0], q.getString("TPINBLK")));
	}

	/** Back while the swipe head waits for the card: the read is aborted and the sign-in task ends. */
	@Test
	public void backWhileTheReaderWaitsForTheCardAbortsTheRead() throws Exception {
		loggedIn("TYPos", false);
		reader.cardDelayMs = -1;
		askBalance();
		pickReader(detect);
		waitClock(() -> reader.lastMode == 0x31);
		idle(1500);
		withClockMoving(() -> detect.onBackPressed());
		waitClock(() -> reader.aborted && detect.connectTask.getStatus() == AsyncTask.Status.FINISHED);

		assertTrue(detect.isFinishing());
		assertEquals("", requestsOf("180002"));
	}

	/** J24: setting another reader as preferred releases the linked TY reader, so the next pay signs in anew. */
	@Test
	public void j24SettingThePreferredReaderReleasesTheTyReader() throws Exception {
		JSONObject account = loggedIn("TYMPos", true);
		signedInEarlier();
		server.terminals.put("00000000000000000001", "D180蓝牙POS");
		account.getJSONArray("DEVICES").put(new JSONObject().put("DEVICENO", "00000000000000000001").put("ISFIRST", "0"));
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		ListView list = (ListView) view(devices, "lv");
		waitFor(() -> list.getChildCount() == 2);
		click(devices, "editButton");
		waitFor(() -> list.getChildAt(1) != null && list.getChildAt(1).findViewById(id(devices, "radioButton")).isShown());
		list.getChildAt(1).findViewById(id(devices, "radioButton")).performClick();
		click(devices, "editButton");
		waitClock(() -> requestsOf("199016").length() > 0 && !AppConfig.tyConnected);

		assertFalse(AppConfig.whtyDevice.isConnected());
		assertFalse(AppConfig.signedIn);
	}

	// ------------------------------------------------------------------ failures reported

	/** The reader lost its work keys since the sign-in: it refuses the MAC (6985) and the screen says so. */
	@Test
	public void replyStatusOtherThan9000IsReportedAndTheTradeEnds() throws Exception {
		loggedIn("TYMPos", true);
		signedInEarlier();
		ReflectionHelpers.setField(reader, "mak", null);
		askBalance();
		waitClock(() -> detect.isFinishing() && DectectDeviceActivity.requestTask.getStatus() == AsyncTask.Status.FINISHED);

		assertEquals("计算MAC失败", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, reader.lastMode);
		assertEquals(0, server.transactions.size());
	}

	/** The swipe head stops answering: the read ends after the reader's 3 s deadline and the screen closes. */
	@Test
	public void silentReaderTimesOutAndTheScreenSaysSo() throws Exception {
		loggedIn("TYPos", false);
		signedInEarlier();
		reader.silent = true;
		askBalance();
		waitClock(() -> detect.isFinishing());

		assertEquals("刷卡失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.transactions.size());
	}

	/** The chip card is pulled out while read (9001): reported, the trade task ends and nothing is charged. */
	@Test
	public void cardPulledOutIsReportedAndNothingIsCharged() throws Exception {
		loggedIn("TYMPos", true);
		reader.pullOut = true;
		SwipeCardActivity swipe = launch(SwipeCardActivity.class);
		waitFor(() -> requestsOf("300002").length() > 0 && "TYMPos".equals(AppConfig.posType));
		type(swipe, "cashSum", "12.50");
		press(swipe, "刷卡收款");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		detectRequest = started(swipe, DectectDeviceActivity.class);
		detect = launch(DectectDeviceActivity.class, detectRequest);
		pickReader(detect);
		waitClock(() -> detect.isFinishing() && DectectDeviceActivity.requestTask != null
				&& DectectDeviceActivity.requestTask.getStatus() == AsyncTask.Status.FINISHED);

		assertEquals("刷卡失败", ShadowToast.getTextOfLatestToast());
		assertFalse(reader.confirmed);
		assertEquals(0, server.transactions.size());
	}

	/** A second J25 with the reader switched off since the first: the id read gives up after its 30 s and says so. */
	@Test
	public void idReadOfAReaderThatIsOffEndsWithAMessage() throws Exception {
		loggedIn("TYMPos", true);
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		readTerminalId(devices, true, 30000);
		BluetoothClient.disconnect();
		reader.awaitUnlinked();
		ShadowSppBluetoothDevice.detach(ADDR);
		readTerminalId(devices, false, 60000);

		assertEquals("未能获取到终端号", ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ what the user does

	/** Signs on the pad and confirms: the 180001 goes out with the signature. */
	private void sign(Intent signRequest) {
		SignatureActivity sign = launch(SignatureActivity.class, signRequest);
		shadowOf(Looper.getMainLooper()).idle();
		View pad = view(sign, "signature");
		for (int stroke = 0; stroke < 2; stroke++) {
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10 + stroke * 20, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 30 + stroke * 20, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 40 + stroke * 20, 0));
		}
		press(sign, "确定");
		ShowSignatureActivity show = launch(ShowSignatureActivity.class, started(sign, ShowSignatureActivity.class));
		press(show, "确定");
		waitClock(() -> show.isFinishing() && server.transactions.size() > 0);
	}

	/** The swipe reached InputPwdActivity: the PIN typed on its keyboard, then submitted. */
	private void typePinOnAppKeyboard(String pin) {
		Intent ask = started(detect, InputPwdActivity.class);
		InputPwdActivity pwd = launch(InputPwdActivity.class, ask);
		assertEquals(PAN, text(pwd, "cardNoTxt"));
		view(pwd, "pwdTxt").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (char digit : pin.toCharArray()) {
			keys.findViewWithTag(String.valueOf(digit)).performClick();
		}
		click(pwd, "submitButton");
		answer(detect, ask, pwd);
	}

	/** The reader is picked from the paired devices the screen lists. */
	private static void pickReader(Activity screen) {
		waitClock(() -> readerList(screen) != null && readerList(screen).getAdapter() != null
				&& readerList(screen).getCount() > 0);
		readerList(screen).performItemClick(null, 0, 0);
	}

	private static ListView readerList(Activity screen) {
		Dialog chooser = ShadowDialog.getLatestDialog();
		return chooser == null || !chooser.isShowing() ? null : (ListView) chooser.findViewById(id(screen, "device_list"));
	}

	/** The PIN in an ISO format-0 block under the PIK. */
	static String pinUnder(String pik, String block) throws Exception {
		String clear = PosServer.hex(PosServer.des(javax.crypto.Cipher.DECRYPT_MODE, pik, PosServer.bytes(block)));
		String panField = "0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1);
		StringBuilder field = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			field.append(Integer.toHexString(Character.digit(clear.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16)));
		}
		int n = Integer.parseInt(field.substring(0, 2));
		return field.substring(2, 2 + n);
	}

	// ------------------------------------------------------------------ the clock

	/**
	 * Robolectric's clock stands still and the driver times its waits on it: the main looper and the
	 * clock move on in 10 ms steps until the condition holds.
	 */
	static void waitClock(BooleanSupplier done) {
		waitClock(done, 30000);
	}

	static void waitClock(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			step();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle(long ms) {
		for (long t = 0; t < ms; t += 10) {
			step();
		}
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A driver call the app makes on the main thread (Back's cancel spins 1 s on the clock): the clock moves meanwhile. */
	static void withClockMoving(Runnable call) throws InterruptedException {
		AtomicBoolean on = new AtomicBoolean(true);
		Thread clock = new Thread(() -> {
			while (on.get()) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		clock.start();
		try {
			call.run();
		} finally {
			on.set(false);
			clock.join();
		}
	}

	static Intent started(Activity from, Class<?> type) {
		waitClock(() -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			return next != null && type.getName().equals(next.getComponent().getClassName());
		});
		return shadowOf(from).getNextStartedActivity();
	}

	static void answer(Activity to, Intent request, Activity child) {
		shadowOf(to).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void press(Activity a, String label) {
		withText(a.getWindow().getDecorView(), label).performClick();
	}

	private static View withText(View v, String label) {
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static int id(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}
}
