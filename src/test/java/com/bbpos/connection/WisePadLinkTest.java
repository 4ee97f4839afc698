package com.bbpos.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.device.WisePadReader;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.R;
import com.rennetro.pos.listener.CardReaderListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PosServer;
import zenmeza.qpos.device.ShadowSppBluetoothDevice;

/** The WisePad reader over Bluetooth SPP, driven through WisePadController with the app's CardReaderListener. */
@RunWith(RobolectricTestRunner.class)
public class WisePadLinkTest {

	static final String ADDR = "00:11:22:33:44:32", KSN = "FFFF9876543210E00032";
	static final String PAN = "6222020200112233445", TRACK2 = PAN + "=28121010000012345678";

	WisePadReader reader;
	Activity activity;
	final List<Object> shown = new ArrayList<Object>();

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		reader = new WisePadReader(ADDR, KSN);
		reader.setCard(PAN, TRACK2, "123456", "2812", false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Handler screen = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				shown.add(m.obj);
			}
		};
		AppConfig.payerAddress = AppConfig.payerId = AppConfig.payerName = AppConfig.lastCommand = "";
		AppConfig.pollCount = 0;
		WisePadController.getInstance(activity, new CardReaderListener(screen, activity));
	}

	@After
	public void tearDown() {
		WisePadController.stopBluetooth2();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSppBluetoothDevice.detach(ADDR);
		AppConfig.payerAddress = AppConfig.payerId = AppConfig.payerName = AppConfig.payerPhone = AppConfig.lastCommand = "";
		AppConfig.track2 = null;
		AppConfig.emvCore = null;
		AppConfig.pollCount = 0;
	}

	/** Connects; on connection the listener asks for the device info, whose PIN KSN is the terminal id. */
	private void connect() {
		WisePadController.startBluetooth2Device(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR));
		waitFor(() -> !AppConfig.payerAddress.equals(""));
	}

	private static void checkCard() {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
		WisePadController.startCheckCard(data);
	}

	@Test
	public void connectsAndTakesTheTerminalIdFromThePinKsn() {
		connect();
		assertEquals("0000" + KSN, AppConfig.payerAddress);
		assertTrue(shown.contains("getDeviceId"));
	}

	@Test
	public void swipeThenPinOnTheReaderGivesTrackAndPinBlockUnderTheReadersKeys() throws Exception {
		connect();
		checkCard();
		waitFor(() -> !AppConfig.payerId.equals(""));
		assertTrue(decrypt(reader.dataKey, AppConfig.payerName.substring(0, 48)).startsWith(PAN + "D2812101"));
		assertEquals("06123456FFFFFFFF", pinBlockClear(AppConfig.payerId));
		assertEquals(2, AppConfig.pollCount);
		assertTrue(shown.contains("dealing"));
	}

	@Test
	public void chipRunsAmountPinFinalConfirmAndOnlineRequestOnTheReader() throws Exception {
		reader.setCard(PAN, TRACK2, "123456", "2812", true);
		AppConfig.expiryDate = "12.50";
		AppConfig.emvCore = TransactionType.GOODS;
		connect();
		checkCard();
		waitFor(() -> reader.received.size() > 0 && reader.received.get(reader.received.size() - 1).startsWith("120000048A023030"));
		assertTrue(reader.received.toString().contains("0400000F000000001250000000000000015604"));
		assertTrue(reader.received.toString().contains("240000010025"));
		assertEquals("06123456FFFFFFFF", pinBlockClear(AppConfig.payerId));
		assertTrue(AppConfig.lastCommand.startsWith("9F0206000000001250"));
		assertEquals("01", AppConfig.track2);
		assertTrue(decrypt(reader.dataKey, AppConfig.payerName).startsWith(PAN + "D2812"));
	}

	/** A host packet garbled on the way is NAKed and sent again; a reader frame spoilt on the air is dropped unacked and resent. */
	@Test
	public void packetsWithABadChecksumAreResent() {
		reader.nakNext = true;
		reader.garbleNext = true;
		connect();
		assertEquals("0000" + KSN, AppConfig.payerAddress);
		assertEquals(1, reader.received.size());
	}

	@Test
	public void pinCancelledOnTheReaderIsShownAndNothingIsSent() {
		reader.cancelPin = true;
		connect();
		checkCard();
		waitFor(() -> shown.contains(activity.getString(R.string.pin_canceled)));
		assertEquals("", AppConfig.payerId);
	}

	@Test
	public void lowBatteryIsReportedAndTheInfoStillComes() {
		reader.lowBattery = true;
		connect();
		waitFor(() -> shown.contains("刷卡器电量不足"));
		assertEquals("0000" + KSN, AppConfig.payerAddress);
	}

	private String pinBlockClear(String epb) throws Exception {
		byte[] p = PosServer.bytes(decrypt(reader.pinKey, epb));
		byte[] a = PosServer.bytes("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
		for (int i = 0; i < 8; i++) {
			p[i] ^= a[i];
		}
		return PosServer.hex(p);
	}

	private static String decrypt(String keyHex, String hex) throws Exception {
		return PosServer.hex(PosServer.des(Cipher.DECRYPT_MODE, keyHex, PosServer.bytes(hex)));
	}

	private static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
