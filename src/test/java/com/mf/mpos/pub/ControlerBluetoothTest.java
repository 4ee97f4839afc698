package com.mf.mpos.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.mf.mpos.device.MfPosDevice;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.FORCEONLINE;
import com.mf.mpos.pub.CommEnum.KEYINDEX;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.PANMASK;
import com.mf.mpos.pub.CommEnum.READCARDTRACK;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.CommEnum.WORKKEYTYPE;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.util.Misc;
import zenmeza.qpos.device.ShadowSppBluetoothDevice;

import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The MF reader driven through Controler over Bluetooth SPP, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlerBluetoothTest {

	static final String TRACK2 = "6222021234567890123=25121010000012345";
	static final String MAC = "00:11:22:33:44:55";
	static final String ADDRESS = "mac=" + MAC;

	MfPosDevice device = new MfPosDevice("MF20231105");
	byte[] pik = key(16), mak = key(8), tdk = key(16);

	@Before
	public void setUp() {
		Controler.Init(RuntimeEnvironment.getApplication(), CONNECTMODE.BLUETOOTH, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSppBluetoothDevice.attach(MAC, new ShadowSppBluetoothDevice.Peer() {
			public void serve(BluetoothSocket socket) {
				device.attach(socket);
			}
		});
	}

	@After
	public void tearDown() {
		Controler.disconnectPos();
		Controler.Destory();
		ShadowSppBluetoothDevice.detach(MAC);
	}

	/** Connects over the insecure SPP socket, which the stand-in serves at its address. */
	void connect() {
		assertTrue(Controler.connectPos(ADDRESS).bConnected);
	}

	/** The work keys as the sign-in lays them out: PIK | MAK twice | TDK, each slot with its check value. */
	byte[] workKey() throws Exception {
		return cat(cat(cat(pik, check(pik)), cat(cat(mak, mak), check(mak))), cat(tdk, check(tdk)));
	}

	@Test
	public void terminalIdIsReadFromTheReader() {
		connect();
		assertEquals("MF20231105", Controler.ReadPosInfo2().sn);
	}

	@Test
	public void swipedCardComesBackWithTrackUnderTheLoadedKey() throws Exception {
		// the reflective channel-6 socket is the framework's own, which no shadow hands out: plug in after connecting
		assertTrue(Controler.connectPos(ADDRESS + ";type=2").bConnected);
		device.attach((BluetoothSocket) ReflectionHelpers.getField(Controler.comm, "mSocket"));
		byte[] keys = workKey();
		assertTrue(Controler.LoadWorkKey(KEYINDEX.INDEX0, WORKKEYTYPE.DOUBLEMAG, keys, keys.length).loadResult);
		new Thread() {
			public void run() {
				Misc.Sleep(1200);
				device.swipe(TRACK2);
			}
		}.start();
		OpenCardReaderResult open = Controler.OpenCardReader("消费", 1250, 60, OPENCARDTYPE.COMBINED, "");
		assertEquals(SWIPECARDTYPE.MAGCARD, open.cardType);
		ReadMagcardResult mag = Controler.ReadMagcard(READCARDTRACK.COMBINED, PANMASK.NOMASK);
		assertEquals("6222021234567890123", mag.sPan);
		assertEquals("6222021234567890123D25121010000012345FFFFFFFFFFF", decrypt(tdk, hex(mag.sTrack2)));
	}

	@Test
	public void chipCardGoesThroughTheEmvFlow() throws Exception {
		connect();
		byte[] keys = workKey();
		Controler.LoadWorkKey(KEYINDEX.INDEX0, WORKKEYTYPE.DOUBLEMAG, keys, keys.length);
		device.insert(TRACK2, "01");
		assertEquals(SWIPECARDTYPE.ICCARD, Controler.OpenCardReader("消费", 1250, 60, OPENCARDTYPE.COMBINED, "").cardType);
		assertEquals(STARTEMVRESULT.ONLINE, Controler.StartEmv(1250, 0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT,
				EMVEXECTYPE.FULL, FORCEONLINE.YES).execResult);
		GetEmvDataResult data = Controler.GetEmvData(TRANSTYPE.FUNC_SALE, true);
		assertEquals("6222021234567890123", data.pan);
		assertEquals("01", data.pansn);
		assertTrue(toHex(data.tlvData).startsWith("9F0206000000001250"));
		assertEquals("6222021234567890123D25121010000012345FFFFFFFFFFF",
				decrypt(tdk, Controler.GetEmvICData().TRACK2EQUDATA_57));
		assertEquals(COMMRET.NOERROR, Controler.EndEmv());
	}

	/** Back while the reader waits for a card: the wait ends, and so does every exchange until the next connect. */
	@Test
	public void cancelEndsTheWaitAndRefusesExchangesUntilReconnect() throws Exception {
		connect();
		Future<OpenCardReaderResult> open = Executors.newSingleThreadExecutor().submit(
				new Callable<OpenCardReaderResult>() {
					public OpenCardReaderResult call() {
						return Controler.OpenCardReader("消费", 1250, 60, OPENCARDTYPE.COMBINED, "");
					}
				});
		Thread.sleep(1200);
		Controler.CancelComm();
		assertEquals(COMMRET.CANCEL, open.get().commResult);
		assertEquals(COMMRET.CANCEL, Controler.ReadPosInfo2().commResult);
		connect();
		assertEquals("MF20231105", Controler.ReadPosInfo2().sn);
	}

	@Test
	public void replyWithBadChecksumIsRefused() {
		connect();
		device.corruptNextReply();
		assertEquals(COMMRET.LRCDATAERR, Controler.ReadPosInfo2().commResult);
	}

	static byte[] key(int n) {
		byte[] k = new byte[n];
		new SecureRandom().nextBytes(k);
		return k;
	}

	static Cipher cipher(int mode, byte[] key) throws Exception {
		Cipher c;
		if (key.length == 8) {
			c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "DES"));
		} else {
			c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(cat(key, java.util.Arrays.copyOf(key, 8)), "DESede"));
		}
		return c;
	}

	static byte[] check(byte[] key) throws Exception {
		return java.util.Arrays.copyOf(cipher(Cipher.ENCRYPT_MODE, key).doFinal(new byte[8]), 4);
	}

	static String decrypt(byte[] key, byte[] data) throws Exception {
		return toHex(cipher(Cipher.DECRYPT_MODE, key).doFinal(data));
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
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
