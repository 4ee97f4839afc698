package com.cylalix.pinpad;

import static com.cylalix.pinpad.PinpadApiBluetoothTest.MAK;
import static com.cylalix.pinpad.PinpadApiBluetoothTest.PAN;
import static com.cylalix.pinpad.PinpadApiBluetoothTest.PIK;
import static com.cylalix.pinpad.PinpadApiBluetoothTest.SERIAL;
import static com.cylalix.pinpad.PinpadApiBluetoothTest.TDK;
import static com.cylalix.pinpad.PinpadApiBluetoothTest.TRACK2;
import static com.cylalix.pinpad.PinpadApiBluetoothTest.check;
import static com.cylalix.pinpad.PinpadApiBluetoothTest.decrypt;
import static com.cylalix.pinpad.PinpadApiBluetoothTest.run;
import static com.cylalix.pinpad.PinpadApiBluetoothTest.toHex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cylalix.d.reader.ReaderSettings;
import com.cylalix.device.TyAudioJack;
import com.cylalix.device.TyReader;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The TY swipe head driven through PinpadApi over USB CCID and over the audio jack (the Dovila modem), against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PinpadApiWiredTest {

	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void connectsOverUsbReadsTheTerminalIdAndACard() throws Exception {
		TyReader reader = new TyReader("usb", SERIAL, "P20063250", PAN, TRACK2, "123456", "2512", true);
		reader.plugUsb("/dev/bus/usb/001/042");
		readIdLoadKeysAndSwipe("USBDevice", "", "1250", (byte) 0);
		assertEquals("000000001250", reader.lastAmount);
	}

	/** The modem reads the PN to connect; then the terminal id, the work keys and a balance swipe, all by APDU. */
	@Test
	public void connectsOverTheJackReadsTheTerminalIdAndASwipe() throws Exception {
		TyReader reader = new TyReader("00:15:83:20:63:25", SERIAL, "P20063250", PAN, TRACK2, "123456", "2512", false);
		reader.cardDelayMs = 0;
		new TyAudioJack(reader).plugIn(app);
		readIdLoadKeysAndSwipe("AudioDevice", null, "0", (byte) 0x31);
		assertEquals(0x31, reader.lastMode);
	}

	private void readIdLoadKeysAndSwipe(String link, final String init, final String amount, final byte mode) throws Exception {
		ReflectionHelpers.setStaticField(PinpadManager.class, "instance", null);
		ReaderSettings.setSessionState((byte) 0);
		final PinpadApi api = new PinpadApi(app);
		assertTrue(api.connectDevice(link));
		assertTrue(run(new Callable<Boolean>() {
			public Boolean call() {
				return api.initDevice(init);
			}
		}));
		assertTrue(api.isConnected());
		assertEquals(SERIAL, run(new Callable<String>() {
			public String call() {
				return api.getDeviceInfo();
			}
		}).toUpperCase());

		final String tdk = toHex(TDK) + check(TDK), pik = toHex(PIK) + check(PIK), mak = toHex(MAK) + check(MAK);
		assertArrayEquals(new boolean[] { true, true, true }, run(new Callable<boolean[]>() {
			public boolean[] call() {
				return api.checkStatus(tdk, pik, mak);
			}
		}));
		HashMap card = run(new Callable<HashMap>() {
			public HashMap call() {
				return api.queryCard(amount, "250131235959", mode);
			}
		});
		assertEquals("9000", card.get("errorCode"));
		assertEquals(PAN, card.get("cardNumber"));
		assertEquals(TRACK2.replace('=', 'D') + "FFFFFFFFFFF", decrypt(TDK, (String) card.get("encTrack2Ex")));
	}
}
