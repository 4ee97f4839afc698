package com.bbpos.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.controller.BBDeviceController;
import com.bbpos.controller.Bluetooth4Callback;
import com.bbpos.controller.CheckCardModeSetting;
import com.bbpos.controller.ControllerListener;
import com.bbpos.controller.GattCallbackHandler;
import com.bbpos.device.ShadowWisePadGatt;
import com.bbpos.device.WisePadReader;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.R;
import com.rennetro.pos.listener.CardReaderListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.PosServer;
import zenmeza.qpos.device.ShadowSppBluetoothDevice;

/**
 * The WisePad reader over Bluetooth SPP, and over BLE (service FFA0, write FFA1, notify FFA2), driven through
 * WisePadController with the app's CardReaderListener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWisePadGatt.class)
public class WisePadLinkTest {

	static final String ADDR = "00:11:22:33:44:32", KSN = "FFFF9876543210E00032";
	static final String PAN = "6222020200112233445", TRACK2 = PAN + "=28121010000012345678";
	static final UUID SERVICE = UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
	static final UUID WRITE = UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
	static final UUID NOTIFY = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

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
		AppConfig.terminalId = AppConfig.pinBlock = AppConfig.trackData = AppConfig.icData = "";
		AppConfig.bbposStage = 0;
		WisePadController.getInstance(activity, new CardReaderListener(screen, activity));
	}

	@After
	public void tearDown() {
		WisePadController.stopBluetooth2();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSppBluetoothDevice.detach(ADDR);
		AppConfig.terminalId = AppConfig.pinBlock = AppConfig.trackData = AppConfig.mac = AppConfig.icData = "";
		AppConfig.panSeqNo = null;
		AppConfig.transactionType = null;
		AppConfig.bbposStage = 0;
	}

	/** Connects; on connection the listener asks for the device info, whose PIN KSN is the terminal id. */
	private void connect() {
		WisePadController.startBluetooth2Device(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR));
		waitFor(() -> !AppConfig.terminalId.equals(""));
	}

	private static void checkCard() {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
		WisePadController.startCheckCard(data);
	}

	@Test
	public void connectsAndTakesTheTerminalIdFromThePinKsn() {
		connect();
		assertEquals("0000" + KSN, AppConfig.terminalId);
		assertTrue(shown.contains("getDeviceId"));
	}

	@Test
	public void swipeThenPinOnTheReaderGivesTrackAndPinBlockUnderTheReadersKeys() throws Exception {
		connect();
		checkCard();
		waitFor(() -> !AppConfig.pinBlock.equals(""));
		assertTrue(decrypt(reader.dataKey, AppConfig.trackData.substring(0, 48)).startsWith(PAN + "D2812101"));
		assertEquals("06123456FFFFFFFF", pinBlockClear(AppConfig.pinBlock));
		assertEquals(2, AppConfig.bbposStage);
		assertTrue(shown.contains("dealing"));
	}

	@Test
	public void chipRunsAmountPinFinalConfirmAndOnlineRequestOnTheReader() throws Exception {
		reader.setCard(PAN, TRACK2, "123456", "2812", true);
		AppConfig.amount = "12.50";
		AppConfig.transactionType = TransactionType.GOODS;
		connect();
		checkCard();
		waitFor(() -> reader.received.size() > 0 && reader.received.get(reader.received.size() - 1).startsWith("120000048A023030"));
		assertTrue(reader.received.toString().contains("0400000F000000001250000000000000015604"));
		assertTrue(reader.received.toString().contains("240000010025"));
		assertEquals("06123456FFFFFFFF", pinBlockClear(AppConfig.pinBlock));
		assertTrue(AppConfig.icData.startsWith("9F0206000000001250"));
		assertEquals("01", AppConfig.panSeqNo);
		assertTrue(decrypt(reader.dataKey, AppConfig.trackData).startsWith(PAN + "D2812"));
	}

	/** A host packet garbled on the way is NAKed and sent again; a reader frame spoilt on the air is dropped unacked and resent. */
	@Test
	public void packetsWithABadChecksumAreResent() {
		reader.nakNext = true;
		reader.garbleNext = true;
		connect();
		assertEquals("0000" + KSN, AppConfig.terminalId);
		assertEquals(1, reader.received.size());
	}

	/** A check-card table that names no mode takes the default, as on the connected path. */
	@Test
	public void checkCardWithNoModeNamedTakesTheDefault() throws Exception {
		connect();
		WisePadController.startCheckCard(new Hashtable<String, Object>());
		waitFor(() -> !AppConfig.pinBlock.equals(""));
		assertEquals("06123456FFFFFFFF", pinBlockClear(AppConfig.pinBlock));
		assertTrue(shown.contains("dealing"));
	}

	/** A check card through BBDeviceController sends the mode it was given: swipe alone adds mode byte 02. */
	@Test
	public void checkCardThroughTheDeviceControllerSendsTheModeGiven() {
		connect();
		BBDeviceController controller = new BBDeviceController(activity, (ControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ControllerListener.class }, (proxy, method, args) -> null));
		try {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("checkCardMode", CheckCardModeSetting.SWIPE);
			controller.checkCard(data);
			waitFor(() -> reader.received.size() > 1);
			assertTrue(reader.received.get(1), reader.received.get(1).matches("7A000002..02.."));
		} finally {
			controller.release();
		}
	}

	@Test
	public void pinCancelledOnTheReaderIsShownAndNothingIsSent() {
		reader.cancelPin = true;
		connect();
		checkCard();
		waitFor(() -> shown.contains(activity.getString(R.string.pin_canceled)));
		assertEquals("", AppConfig.pinBlock);
	}

	/**
	 * The host's part: connect, discover FFA0, turn on FFA2 notifications, then open the link on FFA1. On connection
	 * the listener starts a card check; the card is swiped and its PIN entered; then the device info is asked for.
	 */
	@Test
	public void overBleASwipesCardDataAndThePinKsnComeBack() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowWisePadGatt.attach(ADDR, reader);
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR).connectGatt(activity, false, new GattCallbackHandler() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.discoverServices();
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
				gatt.setCharacteristicNotification(notify, true);
				gatt.writeDescriptor(notify.getDescriptor(CCC), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				WisePadController.startBluetooth4(new Bluetooth4Callback(gatt, gatt.getService(SERVICE).getCharacteristic(WRITE), this));
			}
		});
		try {
			waitFor(() -> !AppConfig.pinBlock.equals(""));
			assertTrue(decrypt(reader.dataKey, AppConfig.trackData.substring(0, 48)).startsWith(PAN + "D2812101"));
			assertEquals("06123456FFFFFFFF", pinBlockClear(AppConfig.pinBlock));
			assertTrue(shown.contains("dealing"));

			WisePadController.startCheckCardDefault();
			waitFor(() -> !AppConfig.terminalId.equals(""));
			assertEquals("0000" + KSN, AppConfig.terminalId);
		} finally {
			WisePadController.stopBluetooth4();
		}
	}

	@Test
	public void lowBatteryIsReportedAndTheInfoStillComes() {
		reader.lowBattery = true;
		connect();
		waitFor(() -> shown.contains("刷卡器电量不足"));
		assertEquals("0000" + KSN, AppConfig.terminalId);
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
