package com.zalratec.command;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.a.a.b.SerialChannel;
import com.lorrerex.audio.decode.ByteUtil;
import com.zalratec.device.ZalratecTerminal;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** BlueVpos: ReaderFacade mode 1 over Bluetooth SPP (BluetoothReader, SerialChannel), as the sign-in and swipe tasks drive it. */
@RunWith(RobolectricTestRunner.class)
public class BlueVposBluetoothTest {
	static final String ADDRESS = "00:11:22:33:44:66";
	static final String PAN = "6222020200112233445";
	static final String TRACK2 = PAN + "=28121010000012345678";
	static final String PIK = "0C1D2E3F405162738495A6B7C8D9EAFB", MAK = "6E1F2A3B4C5D6E7F", TDK = "A1B2C3D4E5F60718293A4B5C6D7E8F90";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private ZalratecTerminal terminal;
	private ReaderFacade reader;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		terminal = new ZalratecTerminal(ADDRESS, "4142303030303031", "31323334353637383930", null, PAN, TRACK2, "123456");
		reader = new ReaderFacade(app, new VposListener(), 1);
		assertEquals(0, (int) call(() -> reader.openDevice(ADDRESS)));
	}

	@After
	public void tearDown() {
		worker.shutdownNow();
		ReflectionHelpers.setStaticField(BluetoothReader.class, "instance", null);
		ReflectionHelpers.setStaticField(SerialChannel.class, "instance", null);
	}

	@Test
	public void deviceInfoKeyLoadCardAndMac() throws Exception {
		CommandResult info = call(() -> reader.readData());
		assertEquals(0, info.resultCode);
		assertEquals("4142303030303031", ByteUtil.toHex(info.psamNo));
		assertEquals("31323334353637383930", ByteUtil.toHex(info.terminalNo));

		assertEquals(0, call(() -> reader.authenticate(withCheck(PIK), withCheck(MAK), withCheck(TDK))).resultCode);

		CommandResult card = call(() -> reader.sendCommand(1, 1, 1, (byte) 0x4F, "0.01".getBytes()));
		assertEquals(0, card.resultCode);
		assertEquals("0.01", terminal.shownAmount);
		assertEquals(TRACK2.replace('=', 'D') + "FFFFFFFF", ByteUtil.toHex(des(Cipher.DECRYPT_MODE, TDK, card.encryptedTrack)));
		assertEquals(PAN + "FFFFFFFFFFFFF", ByteUtil.toHex(des(Cipher.DECRYPT_MODE, TDK, card.encryptedCardNo)));
		assertEquals(8, card.password.length);

		byte[] macInput = ByteUtil.fromHex("1800010000000000010000011030000615");
		CommandResult mac = call(() -> reader.getMAC(macInput));
		assertEquals(ByteUtil.toHex(x99(MAK, macInput)).substring(0, 8), new String(mac.mac));
	}

	@Test
	public void replyWithBadChecksumIsDroppedAndReportedAsNoReply() throws Exception {
		terminal.fault = ZalratecTerminal.FAULT_BAD_XOR;
		assertEquals(CardProtocol.RESULT_NO_RESPONSE, call(() -> reader.readData()).resultCode);
	}

	@Test
	public void cardReadCancelledOnTheTerminalIsAUserExit() throws Exception {
		call(() -> reader.authenticate(withCheck(PIK), withCheck(MAK), withCheck(TDK)));
		terminal.fault = ZalratecTerminal.FAULT_USER_CANCEL;
		assertEquals(10, call(() -> reader.sendCommand(1, 1, 1, (byte) 0x4F, "0.01".getBytes())).resultCode);
	}

	/** Runs a driver call on a worker thread while the main looper delivers the link's messages. */
	private <T> T call(Callable<T> c) throws Exception {
		Future<T> f = worker.submit(c);
		long end = System.currentTimeMillis() + 40000;
		while (!f.isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return f.get();
	}

	static byte[] withCheck(String key) throws Exception {
		byte[] k = ByteUtil.fromHex(key);
		byte[] out = Arrays.copyOf(k, k.length + 4);
		System.arraycopy(des(Cipher.ENCRYPT_MODE, key, new byte[8]), 0, out, k.length, 4);
		return out;
	}

	static byte[] des(int mode, String key, byte[] data) throws Exception {
		byte[] k = ByteUtil.fromHex(key);
		Cipher c = Cipher.getInstance(k.length == 8 ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		c.init(mode, k.length == 8 ? new SecretKeySpec(k, "DES") : new SecretKeySpec(ByteUtil.fromHex(key + key.substring(0, 16)), "DESede"));
		return c.doFinal(data);
	}

	static byte[] x99(String key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ByteUtil.fromHex(key), "DES"), new IvParameterSpec(new byte[8]));
		byte[] all = c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		return Arrays.copyOfRange(all, all.length - 8, all.length);
	}

	/** The listener the app passes (it records nothing these tests read). */
	static class VposListener implements Listener {
		public void onDevicePlug() {}
		public void onDeviceUnPlug() {}
		public void onDeviceUnPlugWithKsn(String ksn) {}
		public void onDevicePresent() {}
		public void onDeviceUnPresent() {}
		public void onWaitingOper() {}
		public void onNoAck() {}
		public void onTimeout() {}
		public void onCheckCRCErr() {}
		public void onKeyError() {}
		public void onConnectErr() {}
	}
}
