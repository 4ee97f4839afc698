package com.rennetro.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jhl.jhlblueconn.BluetoothCommmanager;
import com.jhl.jhlblueconn.BluetoothConnController;
import com.lorrerex.bluetooth.D180Reader;
import com.rennetro.pos.activity.AccountBlanaceActivity;
import com.rennetro.pos.activity.CollectDepositeActivity;
import com.rennetro.pos.activity.DeviceTypeListActivity;
import com.rennetro.pos.activity.GetDeviceIdActivity;
import com.rennetro.pos.activity.InputPwdActivity;
import com.rennetro.pos.activity.MyDevicesActivity;
import com.rennetro.pos.activity.PhoneRechargeAcitivity;
import com.rennetro.pos.activity.RepayCreditCardActivity;
import com.rennetro.pos.activity.ResultOfDealActivity;
import com.rennetro.pos.activity.ShowSignatureActivity;
import com.rennetro.pos.activity.ShowTicketActivity;
import com.rennetro.pos.activity.SignatureActivity;
import com.rennetro.pos.activity.SwipeCardActivity;
import com.rennetro.pos.activity.TransferActivity;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;
import com.zenmeza.xswipe.controller.POSManage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zenmeza.qpos.bluetooth.BluetoothTransport;

/** Card payments J13-J19, J24, J25 through the D180, JHL and Xpos reader stand-ins, and their refusals. */
public class CardPaymentTest extends AppTest {

	static final String PHONE = "13900000024";
	static final String PAN = "6222020200112233445";
	static final String TRACK2 = PAN + "=28121010000012345678";
	static final String D180_ADDR = "00:11:22:33:44:24", D180_TERM = "D1800024", D180_PSAM = "UN20240024";
	static final String JHL_ADDR = "00:11:22:33:44:25", JHL_TERM = "JHL00025";
	static final String XPOS_SN = "0102030405060708";

	private Intent detectRequest;
	private DectectDeviceActivity detect;

	/** What the log-in, the real-name check and the home page leave behind: the user, the preferred reader. */
	private JSONObject loggedInWith(String model, String type, String terminal) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject account = server.addAccount(PHONE, "123456");
		account.put("STATUS", "4");
		server.terminals.put(terminal, model);
		account.getJSONArray("DEVICES").put(new JSONObject().put("DEVICENO", terminal).put("ISFIRST", "1"));
		SessionManager.getInstance(app).saveLogin(app, PHONE, "123456");
		app.getSharedPreferences("hbjf", 0).edit().putString("posType", type).commit();
		AppConfig.posType = AppConfig.readerType = type;
		AppConfig.realNameStatus = "4";
		AppConfig.merType = "1";
		AppConfig.preferredDeviceNo = terminal;
		AppConfig.appName = app.getString(R.string.app_name);
		AppConfig.autoReconnect = !type.equals("Xpos");
		if (!type.equals("Xpos")) {
			shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(true);
			String addr = type.equals("D180") ? D180_ADDR : JHL_ADDR;
			shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(addr)));
		}
		D180Reader.setDevice(D180_ADDR, D180_TERM, D180_PSAM);
		D180Reader.setCard(PAN, TRACK2, "123456", "2812");
		POSManage.setDevice(XPOS_SN, 80);
		POSManage.setCard(PAN, TRACK2, "2812");
		BluetoothCommmanager.setDevice(JHL_ADDR, JHL_TERM);
		BluetoothCommmanager.setCard(PAN, TRACK2, "123456", "2812");
		return account;
	}

	@After
	public void releaseQpos() {
		if (AppConfig.qposDevice != null) {
			AppConfig.qposDevice.release();
			AppConfig.qposDevice = null;
		}
		BluetoothTransport.getInstance().destroy();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void j13CollectsPaymentWithD180ThroughSignatureToTicket() throws Exception {
		loggedInWith("D180蓝牙POS", "D180", D180_TERM);
		SwipeCardActivity swipe = launch(SwipeCardActivity.class);
		waitFor(() -> requestsOf("300002").length() > 0 && "D180".equals(AppConfig.posType));
		type(swipe, "cashSum", "12.50");
		press(swipe, "刷卡收款");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pickReader(swipe);

		Intent signRequest = started(detect, SignatureActivity.class);
		SignatureActivity sign = launch(SignatureActivity.class, signRequest);
		shadowOf(Looper.getMainLooper()).idle();
		View pad = view(sign, "signature");
		for (int stroke = 0; stroke < 2; stroke++) {
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10 + stroke * 20, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 30 + stroke * 20, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 40 + stroke * 20, 0));
		}
		press(sign, "确定");
		Intent showRequest = started(sign, ShowSignatureActivity.class);
		ShowSignatureActivity show = launch(ShowSignatureActivity.class, showRequest);
		press(show, "确定");
		waitFor(() -> show.isFinishing() && requestsOf("310013").length() > 0);
		answer(sign, showRequest, show);
		answer(detect, signRequest, sign);
		answer(swipe, detectRequest, detect);

		JSONObject txn = server.transactions.get(0);
		assertEquals("180001", txn.getString("TRANCODE"));
		assertEquals("1250", txn.getString("TXNAMT"));
		assertEquals("622202******3445", txn.getString("CRDNO"));
		assertEquals("1", txn.getString("PAYSTATE"));
		assertTrue(requestsOf("180001").contains("\"IDFID\":\"1\""));
		assertTrue(txn.getString("ELESIGNA").startsWith("sign/"));
		ResultOfDealActivity result = launch(ResultOfDealActivity.class, started(swipe, ResultOfDealActivity.class));
		assertEquals("交易成功!", text(result, "text"));
		assertEquals("交易金额:12.50元", text(result, "detail"));
		click(result, "button");
		assertEquals(txn.getString("LOGNO"), started(result, ShowTicketActivity.class).getStringExtra("logNo"));
	}

	/** J14, and a second query on the same reader. */
	@Test
	public void j14CardBalanceWithJhlShowsTheBalance() throws Exception {
		loggedInWith("锦弘霖MPOS", "JHLMpos", JHL_TERM);
		Robolectric.setupService(BluetoothConnController.class);
		AccountBlanaceActivity balance = launch(AccountBlanaceActivity.class);
		click(balance, "aquireBtn");
		pickReader(balance);
		waitFor(() -> detect.isFinishing());
		answer(balance, detectRequest, detect);

		assertEquals("￥1000.00元", text(balance, "account"));
		assertEquals("180002", server.transactions.get(0).getString("TRANCODE"));
		assertEquals(JHL_TERM, server.transactions.get(0).getString("TERMINALNUMBER"));

		destroyed(detect);
		balance = launch(AccountBlanaceActivity.class);
		click(balance, "aquireBtn");
		pickReader(balance);
		waitFor(() -> detect.isFinishing());
		answer(balance, detectRequest, detect);
		assertEquals("￥1000.00元", text(balance, "account"));
		assertEquals(2, server.transactions.size());
	}

	/**
	 * J15 with J19: the Xpos head has no keypad, so the PIN is typed on the app's keyboard; then a balance query
	 * on the head the top-up signed in.
	 */
	@Test
	public void j15PhoneTopUpWithXposPinTypedOnTheAppKeyboard() throws Exception {
		loggedInWith("米袋宝VPOS", "Xpos", XPOS_SN);
		PhoneRechargeAcitivity recharge = fromTools("手机充值", PhoneRechargeAcitivity.class);
		type(recharge, "phoneNumber", "13800000001");
		click(recharge, "cashSum");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(recharge, "sureBtn");
		confirm();
		detectRequest = started(recharge, DectectDeviceActivity.class);
		detect = launch(DectectDeviceActivity.class, detectRequest);
		typePinOnAppKeyboard("123456");
		waitFor(() -> detect.isFinishing());
		answer(recharge, detectRequest, detect);

		assertEquals("充值成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		JSONObject q = new JSONObject(requestsOf("180003"));
		assertEquals("13800000001", q.getString("PHONENUMBER_B"));
		assertEquals("000000005000", q.getString("CTXNAT"));
		assertEquals(1, server.transactions.size());

		destroyed(detect);
		AccountBlanaceActivity balance = launch(AccountBlanaceActivity.class);
		click(balance, "aquireBtn");
		detectRequest = started(balance, DectectDeviceActivity.class);
		detect = launch(DectectDeviceActivity.class, detectRequest);
		typePinOnAppKeyboard("123456");
		waitFor(() -> detect.isFinishing());
		answer(balance, detectRequest, detect);
		assertEquals("￥1000.00元", text(balance, "account"));
		assertEquals(1, server.requests.stream().filter(r -> r[0].equals("170000")).count());
	}

	@Test
	public void j16RepaysTypedCreditCardWithD180() throws Exception {
		loggedInWith("D180蓝牙POS", "D180", D180_TERM);
		RepayCreditCardActivity repay = fromTools("信用卡还款", RepayCreditCardActivity.class);
		type(repay, "ccardNo", "4392250000000001");
		type(repay, "cashSum", "300");
		type(repay, "pheNumber", "13800000002");
		click(repay, "sureBtn");
		confirm();
		pickReader(repay);
		waitFor(() -> detect.isFinishing());
		answer(repay, detectRequest, detect);

		assertEquals("还款成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(server.transactions.get(0).getString("LOGNO"), shadowOf(detect).getResultIntent().getStringExtra("LOGNO"));
		JSONObject q = new JSONObject(requestsOf("180004"));
		assertEquals("4392250000000001", q.getString("CARDNO1"));
		assertEquals("13800000002", q.getString("PHONENUMBER_B"));
		assertEquals("000000030000", q.getString("CTXNAT"));
	}

	@Test
	public void j17TransfersToThePayeeWithD180() throws Exception {
		loggedInWith("D180蓝牙POS", "D180", D180_TERM);
		TransferActivity transfer = fromTools("转账汇款", TransferActivity.class);
		type(transfer, "ccardNo", "6217000000000002");
		type(transfer, "cashSum", "88.8");
		type(transfer, "pheNumber", "13800000003");
		type(transfer, "inUserName", "李四");
		type(transfer, "outUserName", "张三");
		((Spinner) view(transfer, "IDType")).setSelection(1);
		type(transfer, "IDNumber", "军字第0024号");
		shadowOf(Looper.getMainLooper()).idle();
		click(transfer, "sureBtn");
		confirm();
		pickReader(transfer);
		waitFor(() -> detect.isFinishing());
		answer(transfer, detectRequest, detect);

		assertEquals("转账成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		JSONObject q = new JSONObject(requestsOf("180005"));
		assertEquals("6217000000000002", q.getString("CARDNO1"));
		assertEquals("李四", q.getString("INCARDNAM"));
		assertEquals("张三", q.getString("OUTCARDNAM"));
		assertEquals("02", q.getString("OUT_IDTYP"));
		assertEquals("000000008880", q.getString("CTXNAT"));
	}

	@Test
	public void j18CollectsDepositAsCardRepaymentWithD180() throws Exception {
		loggedInWith("D180蓝牙POS", "D180", D180_TERM);
		CollectDepositeActivity deposit = fromTools("收取押金", CollectDepositeActivity.class);
		click(deposit, "sureBtn");
		confirm();
		pickReader(deposit);
		waitFor(() -> detect.isFinishing());
		answer(deposit, detectRequest, detect);

		assertEquals("收取成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		JSONObject q = new JSONObject(requestsOf("180004"));
		assertEquals("6222000000000000000", q.getString("CARDNO1"));
		assertEquals("000000010000", q.getString("CTXNAT"));
	}

	@Test
	public void j24ListsSetsPreferredAndRemovesReaders() throws Exception {
		JSONObject account = loggedInWith("D180蓝牙POS", "D180", D180_TERM);
		server.terminals.put(XPOS_SN, "米袋宝VPOS");
		account.getJSONArray("DEVICES").put(new JSONObject().put("DEVICENO", XPOS_SN).put("ISFIRST", "0"));
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		ListView list = (ListView) view(devices, "lv");
		waitFor(() -> list.getChildCount() == 2);
		assertEquals(D180_TERM, ((TextView) list.getChildAt(0).findViewById(id(devices, "termId"))).getText().toString());

		click(devices, "editButton");
		waitFor(() -> list.getChildAt(1) != null && list.getChildAt(1).findViewById(id(devices, "radioButton")).isShown());
		list.getChildAt(1).findViewById(id(devices, "radioButton")).performClick();
		click(devices, "editButton");
		waitFor(() -> requestsOf("199016").length() > 0 && requestsOf("300002").split("PHONENUMBER").length > 2);
		assertEquals("1", device(account, XPOS_SN).getString("ISFIRST"));
		assertEquals("0", device(account, D180_TERM).getString("ISFIRST"));
		assertTrue(AppConfig.showDevicePicker);

		waitFor(() -> list.getChildCount() == 2 && "解除绑定".equals(removeButton(devices, list, 0).getText().toString()));
		removeButton(devices, list, 0).performClick();
		waitFor(() -> requestsOf("199017").length() > 0 && list.getChildCount() == 1);
		assertEquals(1, account.getJSONArray("DEVICES").length());
		assertEquals("解绑成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j25ReadsTheNewReadersTerminalIdAndAddsIt() throws Exception {
		JSONObject account = loggedInWith("D180蓝牙POS", "D180", D180_TERM);
		server.terminals.put(XPOS_SN, "米袋宝VPOS");
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		click(devices, "getDeviceIdBtn");
		Intent typesRequest = started(devices, DeviceTypeListActivity.class);
		DeviceTypeListActivity types = launch(DeviceTypeListActivity.class, typesRequest);
		List models = types.deviceMaps;
		int xpos = 0;
		while (!"米袋宝VPOS".equals(((Map) models.get(xpos)).get("DEVICEMODENAME"))) {
			xpos++;
		}
		((ListView) view(types, "deviceTypeList")).performItemClick(null, xpos, xpos);
		Intent idRequest = started(types, GetDeviceIdActivity.class);
		GetDeviceIdActivity reader = launch(GetDeviceIdActivity.class, idRequest);
		waitFor(() -> reader.isFinishing());
		answer(types, idRequest, reader);
		answer(devices, typesRequest, types);

		assertEquals(XPOS_SN, text(devices, "posNo"));
		click(devices, "addBtn");
		waitFor(() -> requestsOf("199016").length() > 0 && device(account, XPOS_SN) != null);
		assertEquals("0", device(account, XPOS_SN).getString("ISFIRST"));
	}

	// ------------------------------------------------------------------ refusals

	@Test
	public void badMacIsRefusedAndTheScreenSaysSo() throws Exception {
		loggedInWith("米袋宝VPOS", "Xpos", XPOS_SN);
		AccountBlanaceActivity balance = launch(AccountBlanaceActivity.class);
		click(balance, "aquireBtn");
		detectRequest = started(balance, DectectDeviceActivity.class);
		detect = launch(DectectDeviceActivity.class, detectRequest);
		waitFor(() -> shadowOf(detect).peekNextStartedActivity() != null);
		// The host's MAC key for the terminal no longer matches the one the reader holds.
		String[] keys = server.workKeys.get(XPOS_SN);
		server.workKeys.put(XPOS_SN, new String[] { keys[0], "0123456789ABCDEF", keys[2] });
		typePinOnAppKeyboard("123456");
		waitFor(() -> detect.isFinishing());
		answer(balance, detectRequest, detect);

		assertEquals("MAC校验错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", text(balance, "account"));
		assertEquals(0, server.transactions.size());
	}

	@Test
	public void pinCancelledOnTheReaderEndsOnTheFailedDealScreen() throws Exception {
		loggedInWith("D180蓝牙POS", "D180", D180_TERM);
		D180Reader.setCard(PAN, TRACK2, null, "2812");
		SwipeCardActivity swipe = launch(SwipeCardActivity.class);
		waitFor(() -> requestsOf("300002").length() > 0 && "D180".equals(AppConfig.posType));
		type(swipe, "cashSum", "20");
		press(swipe, "刷卡收款");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pickReader(swipe);

		ResultOfDealActivity result = launch(ResultOfDealActivity.class, started(detect, ResultOfDealActivity.class));
		assertEquals("交易失败!", text(result, "text"));
		assertEquals("获取密码失败", text(result, "detail"));
		assertTrue(detect.isFinishing());
		assertEquals(0, server.transactions.size());
	}

	@Test
	public void signInRefusedForAReaderOutOfTheInventoryClosesTheReaderScreen() throws Exception {
		loggedInWith("D180蓝牙POS", "D180", D180_TERM);
		server.terminals.remove(D180_TERM);
		RepayCreditCardActivity repay = launch(RepayCreditCardActivity.class);
		type(repay, "ccardNo", "4392250000000001");
		type(repay, "cashSum", "300");
		type(repay, "pheNumber", "13800000002");
		click(repay, "sureBtn");
		confirm();
		pickReader(repay);
		waitFor(() -> detect.isFinishing());

		assertEquals("终端号不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.workKeys.size());
		assertEquals("", requestsOf("180004"));
	}

	// ------------------------------------------------------------------ what the user does

	/** DectectDeviceActivity from the screen; the paired reader picked in its device list. */
	private void pickReader(Activity screen) {
		detectRequest = started(screen, DectectDeviceActivity.class);
		detect = launch(DectectDeviceActivity.class, detectRequest);
		waitFor(() -> readerList() != null && readerList().getCount() > 0);
		readerList().performItemClick(null, 0, 0);
	}

	private ListView readerList() {
		Dialog chooser = ShadowDialog.getLatestDialog();
		return chooser == null || !chooser.isShowing() ? null : (ListView) chooser.findViewById(id(detect, "device_list"));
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

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the screen to start the given activity and takes its intent. */
	private static Intent started(Activity from, Class<?> type) {
		waitFor(() -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			return next != null && type.getName().equals(next.getComponent().getClassName());
		});
		return shadowOf(from).getNextStartedActivity();
	}

	/** Hands the finished child's result back to the screen that started it. */
	private static void answer(Activity to, Intent request, Activity child) {
		shadowOf(to).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Clicks the view showing the text (buttons whose layout gives no id). */
	private static void press(Activity a, String label) {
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

	private static int id(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	private static TextView removeButton(Activity a, ListView list, int row) {
		return (TextView) list.getChildAt(row).findViewById(id(a, "removeBtn"));
	}

	private static JSONObject device(JSONObject account, String no) {
		try {
			JSONArray devs = account.getJSONArray("DEVICES");
			for (int i = 0; i < devs.length(); i++) {
				if (no.equals(devs.getJSONObject(i).getString("DEVICENO"))) {
					return devs.getJSONObject(i);
				}
			}
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
