package com.zalratec.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lorrerex.audio.decode.ByteUtil;
import com.zalratec.device.ZalratecTerminal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Vpos: TerminalController over the audio jack (AudioLink in FSK mode), with the sign-in's default session key. */
@RunWith(RobolectricTestRunner.class)
public class VposAudioTest {
	private static final byte[] SESSION_KEY = new byte[8];
	private static final String PIK = BlueVposBluetoothTest.PIK, MAK = BlueVposBluetoothTest.MAK, TDK = BlueVposBluetoothTest.TDK;

	private final ExecutorService worker = Executors.newCachedThreadPool();
	private Application app;
	private ZalratecTerminal terminal;
	private TerminalController vpos;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		terminal = new ZalratecTerminal(null, "4142303030303031", "31323334353637383930", SESSION_KEY,
				BlueVposBluetoothTest.PAN, BlueVposBluetoothTest.TRACK2, "123456");
		// the tones AudioLink.configureFsk sets with the default phone settings (8000 Hz both ways)
		terminal.plugIntoJack(app, 8000, 2200, 1200, 1200, 2000, 1000, 1000);
		vpos = new TerminalController(app, new BlueVposBluetoothTest.VposListener());
		vpos.sessionKey = SESSION_KEY;
	}

	@After
	public void tearDown() {
		worker.shutdownNow();
	}

	@Test
	public void detectPsamKeyLoadCardAndMac() throws Exception {
		assertTrue(call(() -> vpos.detectDevice()));
		CommandResult info = call(() -> vpos.getPsamNo());
		assertEquals(0, info.resultCode);
		assertEquals("4142303030303031", ByteUtil.toHex(info.psamNo));
		assertEquals("31323334353637383930", ByteUtil.toHex(info.terminalNo));
		assertEquals(0, call(() -> vpos.exchangeData(BlueVposBluetoothTest.withCheck(PIK), BlueVposBluetoothTest.withCheck(MAK),
				BlueVposBluetoothTest.withCheck(TDK))).resultCode);

		CommandResult card = call(() -> vpos.readCardData("0.01".getBytes()));
		assertEquals(0, card.resultCode);
		assertEquals("0.01", terminal.shownAmount);
		assertEquals(BlueVposBluetoothTest.TRACK2.replace('=', 'D') + "FFFFFFFF",
				ByteUtil.toHex(BlueVposBluetoothTest.des(Cipher.DECRYPT_MODE, TDK, card.encryptedTrack)));
		assertEquals(8, card.password.length);

		byte[] macInput = ByteUtil.fromHex("1800010000000000010000011030000615");
		assertEquals(ByteUtil.toHex(BlueVposBluetoothTest.x99(MAK, macInput)).substring(0, 8),
				new String(call(() -> vpos.getMac(macInput)).mac));
	}

	@Test
	public void replyWithWrongMacIsRefusedButTheKeyLoadIsExempt() throws Exception {
		terminal.fault = ZalratecTerminal.FAULT_BAD_MAC;
		assertEquals(-2, call(() -> vpos.getPsamNo()).resultCode);
		assertEquals(0, call(() -> vpos.exchangeData(BlueVposBluetoothTest.withCheck(PIK), BlueVposBluetoothTest.withCheck(MAK),
				BlueVposBluetoothTest.withCheck(TDK))).resultCode);
	}

	@Test
	public void cancelFromThePhoneEndsTheCardWait() throws Exception {
		call(() -> vpos.exchangeData(BlueVposBluetoothTest.withCheck(PIK), BlueVposBluetoothTest.withCheck(MAK),
				BlueVposBluetoothTest.withCheck(TDK)));
		terminal.cardDelayMs = 60000;
		Future<CommandResult> card = worker.submit(() -> vpos.readCardData("0.01".getBytes()));
		// a cancel that comes before the driver reads for the card (after the ack) is lost
		Object reader = com.lormeza.audio.AudioLink.getInstance().reader;
		long end = System.currentTimeMillis() + 30000;
		while (!(ReflectionHelpers.<Boolean>getField(reader, "reading")
				&& ReflectionHelpers.<Integer>getField(reader, "timeout") == 103000) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(0, call(() -> vpos.cancelLastCommand()).resultCode);
		assertEquals(10, card.get().resultCode);
	}

	@Test
	public void unpluggedReaderIsReportedUnavailable() throws Exception {
		terminal.unplug(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(call(() -> vpos.detectDevice()));
	}

	private <T> T call(Callable<T> c) throws Exception {
		Future<T> f = worker.submit(c);
		long end = System.currentTimeMillis() + 60000;
		while (!f.isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return f.get();
	}
}
