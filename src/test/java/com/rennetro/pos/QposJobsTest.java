package com.rennetro.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennetro.pos.activity.DeviceTypeListActivity;
import com.rennetro.pos.activity.GetCardNoActivity;
import com.rennetro.pos.activity.GetDeviceIdActivity;
import com.rennetro.pos.activity.MyDevicesActivity;
import com.rennetro.pos.activity.RepayCreditCardActivity;
import com.rennetro.pos.activity.ResultOfDealActivity;
import com.rennetro.pos.activity.ShowSignatureActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.activity.SwipeCardActivity;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.PosServer;
import zenmeza.qpos.bluetooth.BluetoothTransport;
import zenmeza.qpos.device.QposReader;
import zenmeza.qpos.device.ShadowSppBluetoothDevice;
import zenmeza.qpos.packet.PacketUtil;

/** The QPOS reader (R1) through the app over Bluetooth SPP: J25, J13, Back, J24's disconnect, and refusals. */
public class QposJobsTest extends AppTest {

	static final String PHONE = "13900000033";
	static final String MODEL = "米袋宝MPOS";
	static final String ADDR = "00:11:22:33:44:33";
	static final String PSAM = "4142303030303033", TERM = "12345678901234567833", SERIAL = "0102030405060733";
	static final String PAN = "6222020200112233445";
	static final String TRACK2 = PAN + "=28121010000012345678";
	static final String PIN = "123456";

	private QposReader reader;
	/** The SPP links the app opened to the reader. */
	private final List<BluetoothSocket> links = new CopyOnWriteArrayList<BluetoothSocket>();
	private Intent detectRequest;
	private DectectDeviceActivity detect;

	/** A logged-in merchant whose preferred reader is a paired QPOS holding the transport key of all zeros. */
	private JSONObject loggedIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject account = server.addAccount(PHONE, "123456");
		account.put("STATUS", "4");
		server.terminals.put(TERM, MODEL);
		account.getJSONArray("DEVICES").put(new JSONObject().put("DEVICENO", TERM).put("ISFIRST", "1"));
		SessionManager.getInstance(app).saveLogin(app, PHONE, "123456");
		app.getSharedPreferences("hbjf", 0).edit().putString("posType", "Qpos").commit();
		AppConfig.posType = AppConfig.readerType = "Qpos";
		AppConfig.realNameStatus = "4";
		AppConfig.merType = "1";
		AppConfig.preferredDeviceNo = TERM;
		AppConfig.appName = app.getString(R.string.app_name);
		AppConfig.autoReconnect = true;
		DectectDeviceActivity.requestTask = null;
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDR)));
		reader = new QposReader(ADDR, PSAM, TERM, SERIAL, new byte[8], PAN, TRACK2, PIN, "2812");
		PacketUtil.setTckKey(PosServer.bytes("8888888888888888")); // a fresh process: the driver's own transport key
		ShadowSppBluetoothDevice.attach(ADDR, new ShadowSppBluetoothDevice.Peer() {
			public void serve(BluetoothSocket socket) {
				links.add(socket);
				reader.serve(socket);
			}
		});
		return account;
	}

	@After
	public void releaseQpos() {
		if (AppConfig.qposDevice != null) {
			AppConfig.qposDevice.release();
			AppConfig.qposDevice = null;
		}
		BluetoothTransport.getInstance().destroy();
		ShadowSppBluetoothDevice.detach(ADDR);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void j25ReadsTheQposTerminalIdIntoMyReaders() throws Exception {
		loggedIn();
		server.terminals.put("00000000000000000001", "D180蓝牙POS");
		MyDevicesActivity devices = readTerminalId();

		assertEquals(TERM, text(devices, "posNo"));
	}

	@Test
	public void j13CollectsPaymentReadOnTheQposThroughSignature() throws Exception {
		loggedIn();
		payWithQpos("12.50");

		Intent signRequest = started(detect, SignatureActivity.class);
		sign(signRequest);
		JSONObject txn = server.transactions.get(0);
		assertEquals("180001", txn.getString("TRANCODE"));
		assertEquals("1250", txn.getString("TXNAMT"));
		assertEquals(TERM, txn.getString("TERMINALNUMBER"));
		assertEquals("622202******3445", txn.getString("CRDNO"));
		assertEquals("1250", reader.shownAmount);
		String[] keys = server.workKeys.get(TERM);
		assertEquals(PIN, pinUnder(keys[0], new JSONObject(requestsOf("180001")).getString("TPINBLK")));
	}

	/** J16: the repay screen's card-number button reads the card on the QPOS and fills the number in; nothing is paid. */
	@Test
	public void j16ReadsTheRepayCardNumberOnTheQpos() throws Exception {
		loggedIn();
		RepayCreditCardActivity repay = fromTools("信用卡还款", RepayCreditCardActivity.class);
		press(repay, "刷卡读卡号");
		Intent request = started(repay, GetCardNoActivity.class);
		GetCardNoActivity read = launch(GetCardNoActivity.class, request);
		pickReader(read);
		waitFor(() -> read.isFinishing());
		answer(repay, request, read);

		assertEquals(PAN, text(repay, "ccardNo"));
		assertEquals(0, server.transactions.size());
	}

	/** J24: adding the reader just read sets it up again; the app drops its link to the reader first. */
	@Test
	public void j24AddingTheReaderDisconnectsIt() throws Exception {
		JSONObject account = loggedIn();
		account.getJSONArray("DEVICES").remove(0);
		MyDevicesActivity devices = readTerminalId();
		waitFor(() -> links.size() == 1 && links.get(0).isConnected());
		click(devices, "addBtn");
		waitFor(() -> requestsOf("199016").length() > 0 && !links.get(0).isConnected());
		assertEquals(1, account.getJSONArray("DEVICES").length());
	}

	@Test
	public void backWhileTheReaderWorksCancelsThePayment() throws Exception {
		loggedIn();
		payWithQpos("12.50");
		signedIn();
		reader.fault = QposReader.FAULT_SILENT;
		waitFor(() -> DectectDeviceActivity.requestTask != null);
		Thread.sleep(300);
		press(detect, "返回");
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(detect.isFinishing());
		assertTrue(DectectDeviceActivity.requestTask.isCancelled());
		waitFor(() -> !links.get(0).isConnected());
		assertEquals(null, shadowOf(detect).peekNextStartedActivity());
		assertEquals(0, server.transactions.size());
	}

	/** The picker's scan toggle: a scan lists the reader it finds beside the paired one, and a second press stops it. */
	@Test
	public void scanToggleListsAFoundReaderAndStops() throws Exception {
		loggedIn();
		openPicker("12.50");
		Dialog chooser = ShadowDialog.getLatestDialog();
		View scan = chooser.findViewById(id(detect, "device_btn"));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		scan.performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals(View.VISIBLE, chooser.findViewById(id(detect, "device_progress")).getVisibility());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:99"))
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
		waitFor(() -> readerList(detect).getCount() == 2);
		scan.performClick();

		assertTrue(!adapter.isDiscovering());
		assertEquals(View.GONE, chooser.findViewById(id(detect, "device_progress")).getVisibility());
		assertEquals("设备列表：", ((TextView) chooser.findViewById(id(detect, "device_txt"))).getText().toString());
	}

	// ------------------------------------------------------------------ refusals

	@Test
	public void replyWithABadChecksumIsRefusedAndThePaymentFails() throws Exception {
		loggedIn();
		payWithQpos("12.50");
		signedIn();
		reader.fault = QposReader.FAULT_BAD_XOR;
		ResultOfDealActivity result = launch(ResultOfDealActivity.class, started(detect, ResultOfDealActivity.class));
		assertEquals("交易失败!", text(result, "text"));
		assertEquals("获取终端号失败", text(result, "detail"));
		assertEquals("", requestsOf("180001"));
	}

	@Test
	public void readerFallingSilentIsReportedAsATimeout() throws Exception {
		loggedIn();
		payWithQpos("12.50");
		signedIn();
		reader.fault = QposReader.FAULT_SILENT;
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(detect).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		ResultOfDealActivity result = launch(ResultOfDealActivity.class, started(detect, ResultOfDealActivity.class));
		assertEquals("操作超时", text(result, "detail"));
		assertEquals(0, server.transactions.size());
	}

	// ------------------------------------------------------------------ what the user does

	/** J25's way: My readers → reader types → the QPOS model → its terminal id read into the form. */
	private MyDevicesActivity readTerminalId() {
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		click(devices, "getDeviceIdBtn");
		Intent typesRequest = started(devices, DeviceTypeListActivity.class);
		DeviceTypeListActivity types = launch(DeviceTypeListActivity.class, typesRequest);
		List models = types.deviceMaps;
		int qpos = 0;
		while (!MODEL.equals(((Map) models.get(qpos)).get("DEVICEMODENAME"))) {
			qpos++;
		}
		((ListView) view(types, "deviceTypeList")).performItemClick(null, qpos, qpos);
		Intent idRequest = started(types, GetDeviceIdActivity.class);
		GetDeviceIdActivity id = launch(GetDeviceIdActivity.class, idRequest);
		pickReader(id);
		waitFor(() -> id.isFinishing());
		answer(types, idRequest, id);
		answer(devices, typesRequest, types);
		return devices;
	}

	/**
	 * Waits, without running the main looper, until the sign-in task has loaded the keys and ended:
	 * the reader's task starts only once the looper runs again.
	 */
	private void signedIn() throws Exception {
		waitFor(() -> detect.connectTask != null && server.workKeys.containsKey(TERM));
		java.util.concurrent.Future<?> done = org.robolectric.util.ReflectionHelpers.getField(detect.connectTask, "mFuture");
		done.get(10, java.util.concurrent.TimeUnit.SECONDS);
	}


	/** SwipeCardActivity: amount typed, rate picked, then DectectDeviceActivity with the paired reader picked. */
	private void payWithQpos(String amount) {
		openPicker(amount);
		pickReader(detect);
	}

	private void openPicker(String amount) {
		SwipeCardActivity swipe = launch(SwipeCardActivity.class);
		waitFor(() -> requestsOf("300002").length() > 0 && "Qpos".equals(AppConfig.posType));
		type(swipe, "cashSum", amount);
		press(swipe, "刷卡收款");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		detectRequest = started(swipe, DectectDeviceActivity.class);
		detect = launch(DectectDeviceActivity.class, detectRequest);
		waitFor(() -> readerList(detect) != null && readerList(detect).getCount() > 0);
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
		press(sign, "确定");
		ShowSignatureActivity show = launch(ShowSignatureActivity.class, started(sign, ShowSignatureActivity.class));
		press(show, "确定");
		waitFor(() -> show.isFinishing() && server.transactions.size() > 0);
	}

	/** The reader is picked from the paired devices the screen lists. */
	private static void pickReader(Activity screen) {
		waitFor(() -> readerList(screen) != null && readerList(screen).getAdapter() != null && readerList(screen).getCount() > 0);
		readerList(screen).performItemClick(null, 0, 0);
	}

	private static ListView readerList(Activity screen) {
		Dialog chooser = ShadowDialog.getLatestDialog();
		return chooser == null || !chooser.isShowing() ? null : (ListView) chooser.findViewById(id(screen, "device_list"));
	}

	/** The PIN in an ISO format-0 block under the PIK. */
	static String pinUnder(String pik, String block) throws Exception {
		String clear = PosServer.hex(PosServer.des(javax.crypto.Cipher.DECRYPT_MODE, pik, PosServer.bytes(block.substring(0, 16))));
		String panField = "0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1);
		StringBuilder field = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			field.append(Integer.toHexString(Character.digit(clear.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16)).toUpperCase());
		}
		int n = Integer.parseInt(field.substring(0, 2));
		return field.substring(2, 2 + n);
	}

	static Intent started(Activity from, Class<?> type) {
		waitFor(() -> {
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
