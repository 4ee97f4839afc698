package com.cylalix.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cylalix.bluetooth.BluetoothClient;
import com.cylalix.d.reader.ReaderSettings;
import com.cylalix.device.TyReader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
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

import zenmeza.qpos.device.ShadowSppBluetoothDevice;

/** The TY reader driven through PinpadApi over Bluetooth SPP, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PinpadApiBluetoothTest {

	static final String MAC = "00:15:83:20:71:24";
	static final String SERIAL = "0812345678901234";
	static final String PAN = "6222021234567890123", TRACK2 = PAN + "=25121010000012345";
	static final byte[] TDK = hex("0123456789ABCDEFFEDCBA9876543210"), PIK = hex("1032547698BADCFE0123456789ABCDEF"),
			MAK = hex("89ABCDEF01234567");

	Application app = RuntimeEnvironment.getApplication();
	PinpadApi api;
	TyReader reader;
	HashMap result;
	boolean resultCalled;
	byte[] mac;
	boolean checked;
	final List<String> errors = new ArrayList<String>();

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(PinpadManager.class, "instance", null);
		ReaderSettings.setSessionState((byte) 0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				for (String k : intent.getExtras().keySet()) {
					errors.add(k + "=" + intent.getStringExtra(k));
				}
			}
		}, new IntentFilter("INTENT_ERROR"), Context.RECEIVER_EXPORTED);
		api = new PinpadApi(app);
		api.setListener(new PinpadListener() {
			public void onChecked(boolean state) {
				checked = state;
			}

			public void onOpened(boolean deviceInfo) {
			}

			public void onMac(byte[] m) {
				mac = m;
			}

			public void onResult(HashMap resultData) {
				resultCalled = true;
				result = resultData;
			}

			public void onFlags(boolean[] flags) {
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		BluetoothClient.disconnect();
		if (reader != null) {
			reader.awaitUnlinked();
		}
		ShadowSppBluetoothDevice.detach(MAC);
	}

	/** A reader with a PIN pad (PN not ending in 63250), holding the given card, connected by MAC. */
	void connect(String pn, boolean chip) throws Exception {
		reader = new TyReader(MAC, SERIAL, pn, PAN, TRACK2, "123456", "2512", chip);
		assertTrue(api.connectDevice("BlueToothDevice"));
		assertTrue(run(new Callable<Boolean>() {
			public Boolean call() {
				return api.initDevice(MAC);
			}
		}));
	}

	void loadKeys() throws Exception {
		final String tdk = toHex(TDK) + check(TDK), pik = toHex(PIK) + check(PIK), mak = toHex(MAK) + check(MAK);
		assertArrayEquals(new boolean[] { true, true, true }, run(new Callable<boolean[]>() {
			public boolean[] call() {
				return api.checkStatus(tdk, pik, mak);
			}
		}));
	}

	HashMap read(final String amount, final byte mode) throws Exception {
		return run(new Callable<HashMap>() {
			public HashMap call() {
				return api.queryCard(amount, "250131235959", mode);
			}
		});
	}

	@Test
	public void connectsByMacAndReadsTheTerminalId() throws Exception {
		connect("P20071241", true);
		assertTrue(api.isConnected());
		assertEquals(SERIAL, run(new Callable<String>() {
			public String call() {
				return api.getDeviceInfo();
			}
		}).toUpperCase());
	}

	/** Sale on the PIN-pad reader: keys, chip card presented after the 3 s reply deadline, PIN on its keypad, MAC, confirm. */
	@Test
	public void tradeWithChipCardPinMacAndConfirm() throws Exception {
		connect("P20071241", true);
		loadKeys();
		reader.cardDelayMs = 3500;
		HashMap card = read("1250", (byte) 0);
		assertEquals("9000", card.get("errorCode"));
		assertEquals(card, result);
		assertEquals("000000001250", reader.lastAmount);
		assertEquals(PAN, card.get("cardNumber"));
		assertEquals("01", card.get("cardSeqNum"));
		assertTrue(((String) card.get("icData")).startsWith("9F0206000000001250"));
		assertEquals(TRACK2.replace('=', 'D') + "FFFFFFFFFFF", decrypt(TDK, (String) card.get("encTrack2Ex")));
		assertEquals("06123456FFFFFFFF", pinField((String) card.get("pin")));

		final byte[] macData = hex("1800010000000012500000011530450131");
		String m = run(new Callable<String>() {
			public String call() {
				return api.computeMac(macData);
			}
		});
		assertEquals(toHex(x99(MAK, macData)), m.toUpperCase());
		assertArrayEquals(x99(MAK, macData), mac);
		assertTrue(run(new Callable<Boolean>() {
			public Boolean call() {
				return api.isRunning();
			}
		}));
		assertTrue(reader.confirmed);
	}

	/** Balance on the swipe head (PN …63250): stripe card, no PIN step; the phone's PIN field comes back as the ISO-0 block. */
	@Test
	public void swipeHeadReadsStripeAndEncryptsThePhonesPin() throws Exception {
		connect("P20063250", false);
		loadKeys();
		HashMap card = read("0", (byte) 0x31);
		assertEquals(0x31, reader.lastMode);
		assertEquals("9000", card.get("errorCode"));
		assertEquals("00", card.get("cardType"));
		assertEquals(PAN, card.get("cardNumber"));
		assertEquals("2512", card.get("expiryDate"));
		assertEquals("0101", card.get("serviceCode"));
		assertFalse(card.containsKey("pin"));
		assertEquals(TRACK2.replace('=', 'D') + "FFFFFFFFFFF", decrypt(TDK, (String) card.get("encTrack2Ex")));
		String block = run(new Callable<String>() {
			public String call() {
				return api.encryptPinBlock("123456");
			}
		});
		assertEquals("06123456FFFFFFFF", pinField(block));
	}

	/** The reader refuses a trade before the work keys are in, and a key whose check value is wrong. */
	@Test
	public void replyStatusOtherThan9000IsReported() throws Exception {
		connect("P20071241", true);
		HashMap card = read("1250", (byte) 0);
		assertEquals("6985", card.get("errorCode"));
		assertEquals(card, result);
		final String badMak = toHex(MAK) + "00000000";
		boolean[] flags = run(new Callable<boolean[]>() {
			public boolean[] call() {
				return api.checkStatus("", "", badMak);
			}
		});
		assertFalse(flags[2]);
		assertEquals(Arrays.asList("ERROR_SWIPECARD=6985", "ERROR_UPDATEWORKKEY=6a80"), errors);
	}

	/** Work keys with blanks around them load as the trimmed hex whose length was checked. */
	@Test
	public void keysWithBlanksAroundThemAreLoaded() throws Exception {
		connect("P20071241", true);
		final String tdk = " " + toHex(TDK) + check(TDK) + " ", pik = toHex(PIK) + check(PIK) + "\n",
				mak = " " + toHex(MAK) + check(MAK);
		assertArrayEquals(new boolean[] { true, true, true }, run(new Callable<boolean[]>() {
			public boolean[] call() {
				return api.checkStatus(tdk, pik, mak);
			}
		}));
	}

	/** A reader that stops answering: the read ends after the 3 s deadline and the listener still hears of it. */
	@Test
	public void silentReaderTimesOut() throws Exception {
		connect("P20071241", true);
		loadKeys();
		reader.silent = true;
		assertNull(read("1250", (byte) 0));
		assertTrue(resultCalled);
		assertNull(result);
		assertEquals(Arrays.asList("ERROR_QUERYDEVICEPN=interaction timeout"), errors);
	}

	/** The chip card is pulled out while read (card-in, card-out notifications): 9001, and the next read tells the reader (P2 42). */
	@Test
	public void cardPulledOutIsReportedAndTheNextReadFallsBack() throws Exception {
		connect("P20071241", true);
		loadKeys();
		reader.pullOut = true;
		assertEquals("9001", read("1250", (byte) 0).get("errorCode"));
		reader.pullOut = false;
		assertEquals("9000", read("1250", (byte) 0).get("errorCode"));
		assertEquals(0x42, reader.lastP2);
	}

	/** Back while the reader waits for a card: the abort frame ends the wait and the read reports 0011. */
	@Test
	public void cancelAbortsTheWaitingRead() throws Exception {
		connect("P20071241", true);
		loadKeys();
		reader.cardDelayMs = -1;
		Future<HashMap> pending = Executors.newSingleThreadExecutor().submit(new Callable<HashMap>() {
			public HashMap call() {
				return api.queryCard("1250", "250131235959", (byte) 0);
			}
		});
		idle(1500);
		run(new Callable<Void>() {
			public Void call() {
				api.cancel();
				return null;
			}
		});
		assertTrue(reader.aborted);
		assertEquals("0011", pending.get().get("errorCode"));
	}

	@Test
	public void syncReleasesTheReader() throws Exception {
		connect("P20071241", true);
		assertTrue(run(new Callable<Boolean>() {
			public Boolean call() {
				return api.checkDevice();
			}
		}));
		assertTrue(checked);
		assertFalse(api.isConnected());
	}

	// ---------------------------------------------------------------- helpers

	/** Runs the blocking driver call off the main thread while the main looper and the clock move on. */
	static <T> T run(Callable<T> call) throws Exception {
		Future<T> f = Executors.newSingleThreadExecutor().submit(call);
		while (!f.isDone()) {
			idle(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return f.get();
	}

	static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Decrypts an ISO-0 PIN block under the PIK and takes the PAN back out. */
	static String pinField(String block) throws Exception {
		byte[] f = hex(decrypt(PIK, block));
		byte[] p = hex("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
		for (int i = 0; i < 8; i++) {
			f[i] ^= p[i];
		}
		return toHex(f);
	}

	static Cipher cipher(int mode, byte[] key) throws Exception {
		Cipher c;
		if (key.length == 8) {
			c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "DES"));
		} else {
			c = Cipher.getInstance("DESede/ECB/NoPadding");
			byte[] k = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
			c.init(mode, new SecretKeySpec(k, "DESede"));
		}
		return c;
	}

	static String check(byte[] key) throws Exception {
		return toHex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(new byte[8])).substring(0, 8);
	}

	static String decrypt(byte[] key, String data) throws Exception {
		return toHex(cipher(Cipher.DECRYPT_MODE, key).doFinal(hex(data)));
	}

	static byte[] x99(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
		byte[] all = c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		return Arrays.copyOfRange(all, all.length - 8, all.length);
	}

	static byte[] hex(String s) {
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}

	static String toHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xFF));
		return s.toString();
	}
}
