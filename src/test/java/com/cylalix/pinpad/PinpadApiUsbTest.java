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
import com.cylalix.device.TyReader;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The TY swipe head driven through PinpadApi over USB CCID, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PinpadApiUsbTest {

	@Test
	public void connectsOverUsbReadsTheTerminalIdAndACard() throws Exception {
		ReflectionHelpers.setStaticField(PinpadManager.class, "instance", null);
		ReaderSettings.setSessionState((byte) 0);
		Application app = RuntimeEnvironment.getApplication();
		final TyReader reader = new TyReader("usb", SERIAL, "P20063250", PAN, TRACK2, "123456", "2512", false);
		reader.plugUsb("/dev/bus/usb/001/042");
		final PinpadApi api = new PinpadApi(app);
		assertTrue(api.connectDevice("USBDevice"));
		assertTrue(run(new Callable<Boolean>() {
			public Boolean call() {
				return api.initDevice("");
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
				return api.queryCard("1250", "250131235959", (byte) 0);
			}
		});
		assertEquals("000000001250", reader.lastAmount);
		assertEquals("9000", card.get("errorCode"));
		assertEquals(PAN, card.get("cardNumber"));
		assertEquals(TRACK2.replace('=', 'D') + "FFFFFFFFFFF", decrypt(TDK, (String) card.get("encTrack2Ex")));
	}
}
