package com.zalratec.command;

import static org.junit.Assert.assertEquals;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * BlueVpos in its audio mode: ReaderFacade in a mode other than 1 drives CardCommander over the jack
 * (AudioLink.configure, F2F both ways), with the payload the app sets (none: no encryption, no MACs).
 */
@RunWith(RobolectricTestRunner.class)
public class BlueVposAudioTest {
	private static final String PIK = BlueVposBluetoothTest.PIK, MAK = BlueVposBluetoothTest.MAK, TDK = BlueVposBluetoothTest.TDK;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@After
	public void tearDown() {
		worker.shutdownNow();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void deviceInfoKeyLoadCardAndMacOverTheJack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ZalratecTerminal terminal = new ZalratecTerminal(null, "4142303030303031", "31323334353637383930", null,
				BlueVposBluetoothTest.PAN, BlueVposBluetoothTest.TRACK2, "123456");
		// the tones AudioLink.configure sets with the default phone settings: F2F 2000/1000 Hz at 1000 baud, 8000 Hz
		terminal.plugIntoJack(app, 8000, 2000, 1000, 1000, 2000, 1000, 1000);
		ReaderFacade reader = new ReaderFacade(app, new BlueVposBluetoothTest.VposListener(), 0);
		reader.setPayload(null);

		CommandResult info = call(() -> reader.readData());
		assertEquals(0, info.resultCode);
		assertEquals("4142303030303031", ByteUtil.toHex(info.psamNo));
		assertEquals("31323334353637383930", ByteUtil.toHex(info.terminalNo));

		assertEquals(0, call(() -> reader.authenticate(BlueVposBluetoothTest.withCheck(PIK), BlueVposBluetoothTest.withCheck(MAK),
				BlueVposBluetoothTest.withCheck(TDK))).resultCode);

		CommandResult card = call(() -> reader.sendCommand(1, 1, 1, (byte) 0x4F, "0.01".getBytes()));
		assertEquals(0, card.resultCode);
		assertEquals("0.01", terminal.shownAmount);
		assertEquals(BlueVposBluetoothTest.TRACK2.replace('=', 'D') + "FFFFFFFF",
				ByteUtil.toHex(BlueVposBluetoothTest.des(Cipher.DECRYPT_MODE, TDK, card.encryptedTrack)));
		assertEquals(BlueVposBluetoothTest.PAN + "FFFFFFFFFFFFF",
				ByteUtil.toHex(BlueVposBluetoothTest.des(Cipher.DECRYPT_MODE, TDK, card.encryptedCardNo)));
		assertEquals(8, card.password.length);

		byte[] macInput = ByteUtil.fromHex("1800010000000000010000011030000615");
		assertEquals(ByteUtil.toHex(BlueVposBluetoothTest.x99(MAK, macInput)).substring(0, 8),
				new String(call(() -> reader.getMAC(macInput)).mac));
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
