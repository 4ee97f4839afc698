package com.rennetro.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.a.a.b.SerialChannel;
import com.rennetro.pos.activity.DeviceTypeListActivity;
import com.rennetro.pos.activity.GetDeviceIdActivity;
import com.rennetro.pos.activity.MyDevicesActivity;
import com.rennetro.pos.activity.ResultOfDealActivity;
import com.rennetro.pos.activity.ShowSignatureActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.activity.SwipeCardActivity;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;
import com.zalratec.command.BluetoothReader;
import com.zalratec.device.ZalratecTerminal;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import zenmeza.qpos.bluetooth.BluetoothTransport;
import zenmeza.qpos.device.ShadowSppBluetoothDevice;

/**
 * The zalratec terminal through the app: Vpos on the audio jack (R2) and BlueVpos over Bluetooth SPP
 * (R3): J25, J13, Back, J24's disconnect, a reply with a bad MAC and a card read cancelled on the terminal.
 */
public class VposJobsTest extends AppTest {

	static final String PHONE = "13900000035";
	static final String VPOS = "VPOS", BLUE_VPOS = "蓝牙VPOS";
	static final String ADDR = "00:11:22:33:44:35";
	static final String PSAM = "4142303030303035", TERM = "31323334353637383335";
	static final String PAN = "6222020200112233535";
	static final String TRACK2 = PAN + "=28121010000012345678";
	static final String PIN = "123456";

	private ZalratecTerminal terminal;
	private DectectDeviceActivity detect;

	/** A logged-in merchant whose preferred reader is this zalratec terminal, plugged in or paired. */
	private JSONObject loggedIn(String model) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject account = server.addAccount(PHONE, "123456");
		account.put("STATUS", "4");
		server.terminals.put(TERM, model);
		account.getJSONArray("DEVICES").put(new JSONObject().put("DEVICENO", TERM).put("ISFIRST", "1"));
		SessionManager.getInstance(app).saveLogin(app, PHONE, "123456");
		String type = VPOS.equals(model) ? "Vpos" : "BlueVpos";
		app.getSharedPreferences("hbjf", 0).edit().putString("posType", type).commit();
		AppConfig.posType = AppConfig.readerType = type;
		AppConfig.realNameStatus = "4";
		AppConfig.merType = "1";
		AppConfig.preferredDeviceNo = TERM;
		AppConfig.appName = app.getString(R.string.app_name);
		AppConfig.autoReconnect = !VPOS.equals(model);
		DectectDeviceActivity.requestTask = null;
		if (VPOS.equals(model)) {
			// the sign-in's transport key: eight zero bytes
			terminal = new ZalratecTerminal(null, PSAM, TERM, new byte[8], PAN, TRACK2, PIN);
			// the tones AudioLink sets with the default phone settings (8000 Hz both ways)
			terminal.plugIntoJack(app, 8000, 2200, 1200, 1200, 2000, 1000, 1000);
		} else {
			shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(true);
			BluetoothDevice device = adapter.getRemoteDevice(ADDR);
			shadowOf(device).setName("VPOS-35");
			shadowOf(adapter).setBondedDevices(Collections.singleton(device));
			terminal = new ZalratecTerminal(ADDR, PSAM, TERM, null, PAN, TRACK2, PIN);
		}
		return account;
	}

	@After
	public void release() {
		if (AppConfig.qposDevice != null) {
			AppConfig.qposDevice.release();
			AppConfig.qposDevice = null;
		}
		BluetoothTransport.getInstance().destroy();
		ReflectionHelpers.setStaticField(BluetoothReader.class, "instance", null);
		ReflectionHelpers.setStaticField(SerialChannel.class, "instance", null);
		ShadowSppBluetoothDevice.detach(ADDR);
		ShadowAudioRecord.clearSource();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void j25ReadsTheVposTerminalIdOverTheJack() throws Exception {
		loggedIn(VPOS);
		assertEquals(TERM, text(readTerminalId(VPOS), "posNo"));
	}

	@Test
	public void j25ReadsTheBlueVposTerminalIdOverBluetooth() throws Exception {
		loggedIn(BLUE_VPOS);
		assertEquals(TERM, text(readTerminalId(BLUE_VPOS), "posNo"));
	}

	@Test
	public void j13CollectsPaymentReadOnTheVpos() throws Exception {
		loggedIn(VPOS);
		pay("12.50");

		assertPaid();
		assertEquals("12.50", terminal.shownAmount);
	}

	/** Discovery finds the reader while the picker is up; the paired reader is picked. */
	@Test
	public void j13CollectsPaymentReadOnTheBlueVpos() throws Exception {
		loggedIn(BLUE_VPOS);
		pay("12.50");

		assertPaid();
	}

	@Test
	public void backWhileTheVposWaitsForTheCardCancelsIt() throws Exception {
		loggedIn(VPOS);
		backWhileWaitingForTheCard(false);
	}

	@Test
	public void backWhileTheBlueVposWaitsForTheCardCancelsIt() throws Exception {
		loggedIn(BLUE_VPOS);
		backWhileWaitingForTheCard(true);
	}

	/** J24: setting the preferred reader drops the reader's sign-in, so the next payment signs in anew. */
	@Test
	public void j24SettingThePreferredReaderSignsTheReaderInAnew() throws Exception {
		loggedIn(BLUE_VPOS);
		pay("12.50");
		QposJobsTest.started(detect, SignatureActivity.class);
		String[] firstKeys = server.workKeys.get(TERM);

		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		ListView list = (ListView) view(devices, "lv");
		waitFor(() -> list.getChildCount() == 1);
		click(devices, "editButton");
		waitFor(() -> list.getChildAt(0).findViewById(QposJobsTest.id(devices, "radioButton")).isShown());
		list.getChildAt(0).findViewById(QposJobsTest.id(devices, "radioButton")).performClick();
		click(devices, "editButton");
		waitFor(() -> requestsOf("199016").length() > 0 && !AppConfig.signedIn);

		pay("8.00");
		QposJobsTest.started(detect, SignatureActivity.class);
		assertEquals(2, requestsOf("170000").split("TERMINALNUMBER").length - 1);
		assertTrue(server.workKeys.get(TERM) != firstKeys);
	}

	// ------------------------------------------------------------------ refusals

	/** A reply whose MAC doesn't match the session key is refused: the payment fails before the card is read. */
	@Test
	public void vposReplyWithABadMacFailsThePayment() throws Exception {
		loggedIn(VPOS);
		pay("12.50");
		signedIn();
		terminal.fault = ZalratecTerminal.FAULT_BAD_MAC;
		ResultOfDealActivity result = launch(ResultOfDealActivity.class, QposJobsTest.started(detect, ResultOfDealActivity.class));

		assertEquals("交易失败!", text(result, "text"));
		assertEquals("通信失败", text(result, "detail"));
		assertEquals(null, terminal.shownAmount);
		assertEquals("", requestsOf("180001"));
	}

	/** The cardholder cancels on the BlueVpos keypad: the payment ends as cancelled. */
	@Test
	public void cardReadCancelledOnTheBlueVposEndsThePayment() throws Exception {
		loggedIn(BLUE_VPOS);
		terminal.fault = ZalratecTerminal.FAULT_USER_CANCEL;
		pay("12.50");
		ResultOfDealActivity result = launch(ResultOfDealActivity.class, QposJobsTest.started(detect, ResultOfDealActivity.class));

		assertEquals("刷卡取消", text(result, "detail"));
		assertTrue(detect.isFinishing());
		assertEquals("", requestsOf("180001"));
	}

	/** The BlueVpos reads the card but doesn't answer the MAC request: the payment fails and says so. */
	@Test
	public void macUnansweredOnTheBlueVposFailsThePayment() throws Exception {
		loggedIn(BLUE_VPOS);
		terminal.cardDelayMs = 3000;
		pay("12.50");
		// the card reply is already under way; the MAC request after it goes unanswered
		waitFor(() -> terminal.shownAmount != null);
		Thread.sleep(1000);
		terminal.fault = ZalratecTerminal.FAULT_SILENT;
		ResultOfDealActivity result = launch(ResultOfDealActivity.class, QposJobsTest.started(detect, ResultOfDealActivity.class));

		assertEquals("计算MAC出错", text(result, "detail"));
		assertEquals("", requestsOf("180001"));
	}

	// ------------------------------------------------------------------ what the user does

	private void assertPaid() throws Exception {
		Intent signRequest = QposJobsTest.started(detect, SignatureActivity.class);
		sign(signRequest);
		JSONObject txn = server.transactions.get(0);
		assertEquals("180001", txn.getString("TRANCODE"));
		assertEquals("1250", txn.getString("TXNAMT"));
		assertEquals(TERM, txn.getString("TERMINALNUMBER"));
		assertEquals("622202******3535", txn.getString("CRDNO"));
		String[] keys = server.workKeys.get(TERM);
		assertEquals(PIN, QposJobsTest.pinUnder(keys[0], new JSONObject(requestsOf("180001")).getString("TPINBLK")));
	}

	private void backWhileWaitingForTheCard(boolean blue) throws Exception {
		terminal.cardDelayMs = 20000;
		pay("12.50");
		// the terminal has the card command and waits for the swipe
		waitFor(() -> view(detect, "card") != null && terminal.shownAmount != null);
		// a cancel that comes before the driver waits for the card (after the ack) is lost
		if (blue) {
			SerialChannel channel = ReflectionHelpers.getStaticField(SerialChannel.class, "instance");
			waitFor(() -> ReflectionHelpers.<Long>getField(channel, "timeoutMillis") == 33000L
					&& ReflectionHelpers.<Boolean>getField(channel, "waitingForReply"));
		} else {
			Object reader = com.lormeza.audio.AudioLink.getInstance().reader;
			waitFor(() -> ReflectionHelpers.<Boolean>getField(reader, "reading")
					&& ReflectionHelpers.<Integer>getField(reader, "timeout") == 103000);
		}
		QposJobsTest.press(detect, "返回");
		long start = System.currentTimeMillis();
		waitFor(() -> DectectDeviceActivity.requestTask.getStatus() == AsyncTask.Status.FINISHED);

		assertTrue(System.currentTimeMillis() - start < 15000);
		assertTrue(detect.isFinishing());
		assertTrue(DectectDeviceActivity.requestTask.isCancelled());
		assertEquals(null, shadowOf(detect).peekNextStartedActivity());
		assertEquals(0, server.transactions.size());
	}

	/** J25's way: My readers → reader types → the model → its terminal id read into the form. */
	private MyDevicesActivity readTerminalId(String model) {
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		click(devices, "getDeviceIdBtn");
		Intent typesRequest = QposJobsTest.started(devices, DeviceTypeListActivity.class);
		DeviceTypeListActivity types = launch(DeviceTypeListActivity.class, typesRequest);
		List models = types.deviceMaps;
		int at = 0;
		while (!model.equals(((Map) models.get(at)).get("DEVICEMODENAME"))) {
			at++;
		}
		((ListView) view(types, "deviceTypeList")).performItemClick(null, at, at);
		Intent idRequest = QposJobsTest.started(types, GetDeviceIdActivity.class);
		GetDeviceIdActivity id = launch(GetDeviceIdActivity.class, idRequest);
		if (BLUE_VPOS.equals(model)) {
			pickReader(id);
		}
		waitFor(() -> id.isFinishing());
		QposJobsTest.answer(types, idRequest, id);
		QposJobsTest.answer(devices, typesRequest, types);
		return devices;
	}

	/** SwipeCardActivity: amount typed, rate picked, then DectectDeviceActivity with the reader. */
	private void pay(String amount) {
		SwipeCardActivity swipe = launch(SwipeCardActivity.class);
		waitFor(() -> requestsOf("300002").length() > 0 && AppConfig.readerType.equals(AppConfig.posType));
		type(swipe, "cashSum", amount);
		QposJobsTest.press(swipe, "刷卡收款");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		detect = launch(DectectDeviceActivity.class, QposJobsTest.started(swipe, DectectDeviceActivity.class));
		if ("BlueVpos".equals(AppConfig.posType)) {
			// the phone's discovery finds the reader
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
			detect.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			shadowOf(Looper.getMainLooper()).idle();
			pickReader(detect);
		}
	}

	/** Waits, without running the main looper, until the sign-in task has loaded the keys and ended. */
	private void signedIn() throws Exception {
		waitFor(() -> detect.connectTask != null && server.workKeys.containsKey(TERM));
		Future<?> done = ReflectionHelpers.getField(detect.connectTask, "mFuture");
		done.get(20, TimeUnit.SECONDS);
	}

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
		QposJobsTest.press(sign, "确定");
		ShowSignatureActivity show = launch(ShowSignatureActivity.class, QposJobsTest.started(sign, ShowSignatureActivity.class));
		QposJobsTest.press(show, "确定");
		waitFor(() -> show.isFinishing() && server.transactions.size() > 0);
	}

	/** The reader is picked from the paired devices the screen lists. */
	private static void pickReader(Activity screen) {
		waitFor(() -> readerList(screen) != null && readerList(screen).getAdapter() != null && readerList(screen).getCount() > 0);
		readerList(screen).performItemClick(null, 0, 0);
	}

	private static ListView readerList(Activity screen) {
		android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return chooser == null || !chooser.isShowing() ? null
				: (ListView) chooser.findViewById(QposJobsTest.id(screen, "device_list"));
	}
}
