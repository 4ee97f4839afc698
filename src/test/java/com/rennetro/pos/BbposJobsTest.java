package com.rennetro.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bbpos.connection.BluetoothVersion;
import com.bbpos.connection.WisePadController;
import com.bbpos.device.WisePadReader;
import com.rennetro.pos.activity.DeviceTypeListActivity;
import com.rennetro.pos.activity.GetDeviceIdActivity;
import com.rennetro.pos.activity.MyDevicesActivity;
import com.rennetro.pos.activity.ShowSignatureActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.activity.SwipeCardActivity;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;
import com.rennetro.pos.listener.CardReaderListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zenmeza.qpos.bluetooth.BluetoothTransport;
import zenmeza.qpos.device.ShadowSppBluetoothDevice;

/** Jobs with the BBPOS Bluetooth reader (posType BlueBBPOS) through its device stand-in. */
public class BbposJobsTest extends AppTest {

	static final String PHONE = "13900000032";
	static final String ADDR = "00:11:22:33:44:32", KSN = "FFFF9876543210E00032", TERM = "0000" + KSN;
	static final String PAN = "6222020200112233445", TRACK2 = PAN + "=28121010000012345678";

	WisePadReader reader;

	private JSONObject loggedIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject account = server.addAccount(PHONE, "123456");
		account.put("STATUS", "4");
		SessionManager.getInstance(app).saveLogin(app, PHONE, "123456");
		AppConfig.appName = app.getString(R.string.app_name);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDR)));
		reader = new WisePadReader(ADDR, KSN);
		reader.setCard(PAN, TRACK2, "123456", "2812", false);
		return account;
	}

	@After
	public void release() {
		if (AppConfig.bbposManager != null) {
			WisePadController.stopBluetooth2();
			AppConfig.bbposManager = null;
		}
		ShadowSppBluetoothDevice.detach(ADDR);
		if (AppConfig.qposDevice != null) {
			AppConfig.qposDevice.release();
			AppConfig.qposDevice = null;
		}
		BluetoothTransport.getInstance().destroy();
	}

	/** The BBPOS reader is the merchant's preferred one, and the acquirer knows the MAC key injected into it. */
	private void preferred() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		loggedIn().getJSONArray("DEVICES").put(new JSONObject().put("DEVICENO", TERM).put("ISFIRST", "1"));
		server.terminals.put(TERM, "BBMPOS");
		server.readerMacKeys.put(TERM, reader.macKey);
		app.getSharedPreferences("hbjf", 0).edit().putString("posType", "BlueBBPOS").commit();
		AppConfig.posType = AppConfig.readerType = "BlueBBPOS";
		AppConfig.preferredDeviceNo = TERM;
		AppConfig.autoReconnect = true;
		AppConfig.realNameStatus = "4";
		AppConfig.merType = "1";
	}

	/** Amount typed, 刷卡收款, reader picked: the check card, PIN and MAC run on the reader. */
	private DectectDeviceActivity pay() {
		SwipeCardActivity swipe = launch(SwipeCardActivity.class);
		waitFor(() -> requestsOf("300002").length() > 0 && "BlueBBPOS".equals(AppConfig.posType));
		type(swipe, "cashSum", "12.50");
		TyJobsTest.press(swipe, "刷卡收款");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		DectectDeviceActivity detect = launch(DectectDeviceActivity.class, started(swipe, DectectDeviceActivity.class));
		waitFor(() -> readerList(detect) != null && readerList(detect).getCount() > 0);
		readerList(detect).performItemClick(null, 0, 0);
		return detect;
	}

	/** J13 by swipe: PIN on the reader, the MAC by the reader under its own key, checked by the server. */
	@Test
	public void j13CollectsPaymentBySwipeWithPinAndMacOnTheReader() throws Exception {
		preferred();
		DectectDeviceActivity detect = pay();
		sign(started(detect, SignatureActivity.class));

		assertEquals("1250", server.transactions.get(0).getString("TXNAMT"));
		assertEquals(TERM, server.transactions.get(0).getString("TERMINALNUMBER"));
	}

	/** J13 by chip: amount, PIN, final confirm and online request on the reader, the server's reply sent back, then the MAC. */
	@Test
	public void j13CollectsPaymentByChipWithTheEmvRunOnTheReader() throws Exception {
		preferred();
		reader.setCard(PAN, TRACK2, "123456", "2812", true);
		DectectDeviceActivity detect = pay();
		sign(started(detect, SignatureActivity.class));

		assertEquals("1250", server.transactions.get(0).getString("TXNAMT"));
		assertTrue(new JSONObject(requestsOf("180001")).getString("ICDAT").startsWith("9F0206000000001250"));
		assertTrue(reader.received.toString().contains("120000048A023030"));
	}

	/** Back while the holder keys the PIN (bbposStage 2): the reader's keypad is reset, the trade task ends, nothing is sent. */
	@Test
	public void backDuringPinEntryResetsTheKeypadAndEndsTheTrade() throws Exception {
		preferred();
		reader.holdPin = true;
		DectectDeviceActivity detect = pay();
		waitFor(() -> AppConfig.bbposStage == 2 && reader.received.toString().contains(", 70"));
		long keying = System.currentTimeMillis() + 1000; // the holder keys digits for a moment before pressing Back
		waitFor(() -> System.currentTimeMillis() > keying);
		detect.onBackPressed();
		waitFor(() -> detect.connectTask.getStatus() == AsyncTask.Status.FINISHED && reader.received.toString().contains("0A000001FE"));
		// the reader's answer to the cancel comes back to this screen, not to the next one
		waitFor(() -> "密码输入已取消".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("", requestsOf("180001"));
	}

	/** Back while the chip card's amount waits on the reader (bbposStage 3): the reader's transaction is cancelled, nothing is sent. */
	@Test
	public void backWhileTheAmountWaitsCancelsTheTransaction() throws Exception {
		preferred();
		reader.setCard(PAN, TRACK2, "123456", "2812", true);
		reader.holdAmount = true;
		DectectDeviceActivity detect = pay();
		waitFor(() -> AppConfig.bbposStage == 3 && reader.received.toString().contains(", 0400000F"));
		// the cancel is refused as busy until the reader has acknowledged the amount
		Object link = ReflectionHelpers.getStaticField(WisePadController.class, "bluetoothController");
		waitFor(() -> ReflectionHelpers.getField(link, "pendingCommand") == null);
		TyJobsTest.press(detect, "返回");
		waitFor(() -> detect.connectTask.getStatus() == AsyncTask.Status.FINISHED && reader.received.toString().contains("04000001F4"));

		assertTrue(detect.isFinishing());
		assertEquals("", requestsOf("180001"));
	}

	/** J24: setting another reader as preferred drops the Bluetooth link to the BBPOS reader. */
	@Test
	public void j24SettingThePreferredReaderDropsTheBbposLink() throws Exception {
		preferred();
		server.terminals.put("00000000000000000001", "D180蓝牙POS");
		JSONObject account = server.accounts.get(PHONE);
		account.getJSONArray("DEVICES").put(new JSONObject().put("DEVICENO", "00000000000000000001").put("ISFIRST", "0"));
		Application app = RuntimeEnvironment.getApplication();
		AppConfig.bbposManager = WisePadController.getInstance(app, new CardReaderListener(new Handler(Looper.getMainLooper()), null));
		WisePadController.startBluetooth2Device(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR));
		waitFor(() -> !AppConfig.terminalId.equals(""));
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		ListView list = (ListView) view(devices, "lv");
		waitFor(() -> list.getChildCount() == 2);
		click(devices, "editButton");
		waitFor(() -> list.getChildAt(1) != null && list.getChildAt(1).findViewById(TyJobsTest.id(devices, "radioButton")).isShown());
		list.getChildAt(1).findViewById(TyJobsTest.id(devices, "radioButton")).performClick();
		click(devices, "editButton");
		waitFor(() -> requestsOf("199016").length() > 0 && AppConfig.bbposManager == null);

		assertEquals(BluetoothVersion.NONE, WisePadController.getMode());
	}

	/** Signs on the pad and confirms: the 180001 goes out with the reader's MAC. */
	private static void sign(Intent signRequest) {
		SignatureActivity sign = launch(SignatureActivity.class, signRequest);
		shadowOf(Looper.getMainLooper()).idle();
		View pad = view(sign, "signature");
		for (int y = 10; y < 50; y += 20) {
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, y + 20, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, y + 30, 0));
		}
		TyJobsTest.press(sign, "确定");
		ShowSignatureActivity show = launch(ShowSignatureActivity.class, started(sign, ShowSignatureActivity.class));
		TyJobsTest.press(show, "确定");
		TyJobsTest.waitClock(() -> server.transactions.size() > 0);
	}

	@Test
	public void j25ReadsTheTerminalIdFromTheReadersPinKsn() throws Exception {
		loggedIn();
		server.terminals.put(TERM, "BBMPOS");
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		click(devices, "getDeviceIdBtn");
		Intent typesRequest = started(devices, DeviceTypeListActivity.class);
		DeviceTypeListActivity types = launch(DeviceTypeListActivity.class, typesRequest);
		List models = types.deviceMaps;
		int bb = 0;
		while (!"BBMPOS".equals(((Map) models.get(bb)).get("DEVICEMODENAME"))) {
			bb++;
		}
		((ListView) view(types, "deviceTypeList")).performItemClick(null, bb, bb);
		Intent idRequest = started(types, GetDeviceIdActivity.class);
		GetDeviceIdActivity id = launch(GetDeviceIdActivity.class, idRequest);
		waitFor(() -> readerList(id) != null && readerList(id).getCount() > 0);
		readerList(id).performItemClick(null, 0, 0);
		waitFor(() -> id.isFinishing());
		shadowOf(types).receiveResult(idRequest, shadowOf(id).getResultCode(), shadowOf(id).getResultIntent());
		shadowOf(devices).receiveResult(typesRequest, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());

		assertEquals(TERM, text(devices, "posNo"));
	}

	private static ListView readerList(Activity a) {
		Dialog chooser = ShadowDialog.getLatestDialog();
		return chooser == null || !chooser.isShowing() ? null
				: (ListView) chooser.findViewById(a.getResources().getIdentifier("device_list", "id", a.getPackageName()));
	}

	private static Intent started(Activity from, Class<?> type) {
		waitFor(() -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			return next != null && type.getName().equals(next.getComponent().getClassName());
		});
		return shadowOf(from).getNextStartedActivity();
	}
}
