package zenmeza.qpos.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zenmeza.qpos.device.QposReader;
import zenmeza.qpos.packet.Listener;
import zenmeza.qpos.packet.PosController;
import zenmeza.qpos.packet.ResponseUtil;

/** The QPOS reader over Bluetooth SPP, driven through PosController as the app's sign-in and pay do. */
@RunWith(RobolectricTestRunner.class)
public class QposBluetoothTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final String PAN = "6222020200112233445";
	// sign-in work keys, each with its check value: TDK | PIK | MAK, the order DeviceSigninTask loads them
	private static final String TDK = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
	private static final String MAK = "6E1F2A3B4C5D6E7F";
	private static final String KEYS = TDK + "76CDB553" + "0C1D2E3F405162738495A6B7C8D9EAFB" + "050093A4" + MAK + "0B28F085";

	private QposReader reader;
	private PosController qpos;
	private final List<Integer> states = new ArrayList<Integer>();

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		reader = new QposReader(ADDRESS, "4142303030303031", "12345678901234567890", "0102030405060708",
				ResponseUtil.fromHex("1032547698BADCFE"), PAN, PAN + "=28121010000012345678", "123456", "2812");
		qpos = PosController.getInstance();
		qpos.initialize(app, new Listener() {
			public void onStateChanged(int state) {
				states.add(state);
			}

			public void onDeviceFound(DeviceInfo deviceInfo) {
			}
		});
		PosController.verifyPin(ADDRESS);
		PosController.setTck(ResponseUtil.fromHex("0123456789ABCDEF1111111111111111"));
	}

	@After
	public void tearDown() {
		qpos.release();
		BluetoothTransport.getInstance().destroy();
	}

	@Test
	public void signInKeyLoadThenPayReadsCardAndMac() throws Exception {
		assertEquals(0, qpos.queryStatus());
		assertEquals("12345678901234567890", qpos.getTerminalNumber());
		assertEquals("4142303030303031", qpos.getPsamNumber());
		assertEquals(0, PosController.setAmount("1000"));
		assertEquals(0, PosController.setPinData(KEYS));

		String macData = "180001" + "000000001000" + "000001" + "103000" + "0615" + "41423030303030303031";
		assertEquals(0, qpos.pay("000000001000", "123", macData));
		assertEquals("1000", reader.shownAmount);
		assertEquals(0, qpos.loadCardInfo());

		assertEquals(PAN + "F", qpos.getCardNo());
		assertEquals("0102030405060708", qpos.getCardSerial());
		assertEquals(ResponseUtil.toHex(x99(ResponseUtil.fromHex(MAK), ResponseUtil.fromHex(macData))), qpos.getCardExtra());
		String track = qpos.getCardTrack();
		Cipher tdk = Cipher.getInstance("DESede/ECB/NoPadding");
		tdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ResponseUtil.fromHex(TDK + TDK.substring(0, 16)), "DESede"));
		assertEquals(PAN + "D28121010000012345678FFFFFFFF",
				ResponseUtil.toHex(tdk.doFinal(ResponseUtil.fromHex(track.substring(2)))));
	}

	@Test
	public void replyWithBadChecksumIsRefused() {
		reader.fault = QposReader.FAULT_BAD_XOR;
		assertEquals(0x2709, qpos.queryStatus());
	}

	@Test
	public void replyForAnotherCommandIsDroppedAndReportedAsTimeout() {
		reader.fault = QposReader.FAULT_WRONG_MODE;
		assertEquals(9990, qpos.queryStatus());
	}

	private static byte[] x99(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
		byte[] all = c.doFinal(java.util.Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		return java.util.Arrays.copyOfRange(all, all.length - 8, all.length);
	}
}
