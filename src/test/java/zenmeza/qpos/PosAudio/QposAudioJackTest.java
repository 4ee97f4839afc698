package zenmeza.qpos.PosAudio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zenmeza.qpos.bluetooth.DeviceInfo;
import zenmeza.qpos.device.QposReader;
import zenmeza.qpos.packet.Listener;
import zenmeza.qpos.packet.PosController;
import zenmeza.qpos.packet.ResponseUtil;

/**
 * The QPOS reader on the audio jack, through PosController: modes 161 (PadVoiceModem) and 163 (VoiceModem),
 * F2F with no header frame, mode 162 (the mode DeviceSigninTask switches to) and mode 164 (AudioTransport:
 * 72-byte grouped packages).
 */
@RunWith(RobolectricTestRunner.class)
public class QposAudioJackTest {
	private static final String PAN = "6222020200112233445";
	private static final String MAK = "6E1F2A3B4C5D6E7F";
	private static final String KEYS = "A1B2C3D4E5F60718293A4B5C6D7E8F90" + "76CDB553"
			+ "0C1D2E3F405162738495A6B7C8D9EAFB" + "050093A4" + MAK + "0B28F085";

	private PosController qpos;

	@After
	public void tearDown() {
		qpos.release();
		zenmeza.qpos.bluetooth.BluetoothTransport.getInstance().destroy();
	}

	@Test
	public void statusKeyLoadAndPayOverTheJack() throws Exception {
		// the phone's model is in no tuning table, so the modem uses its default row: half-waves 6 x4 and 12 x4
		statusKeyLoadAndPay(162, 6, 4, 12, 4);
	}

	@Test
	public void statusKeyLoadAndPayInGroupedPackages() throws Exception {
		// the phone's model is in no parameter table, so the parser runs the default PhonePrefer:
		// a '1' is two half-waves of 8 samples (5..11), a '0' one of 17 (12..22)
		statusKeyLoadAndPay(164, 8, 2, 17, 1);
	}

	@Test
	public void statusKeyLoadAndPayOnThePadModem() throws Exception {
		// the phone's model is in no tuning table, so PadVoiceModem runs General Mode at 3675 Hz:
		// a '1' is two half-waves of 6 samples, a '0' one of 12
		statusKeyLoadAndPay(161, 6, 2, 12, 1);
	}

	@Test
	public void statusKeyLoadAndPayOnThePlainModem() throws Exception {
		// VoiceModem tunes nothing, so the codec keeps its initial F2F at 3675 Hz:
		// a '1' is two half-waves of 6 samples, a '0' one of 12
		statusKeyLoadAndPay(163, 6, 2, 12, 1);
	}

	@Test
	public void plainModemGivesTheMusicVolumeBack() throws Exception {
		// the user's music volume is 7 of 15; the modem plays at 8 tenths while open and puts 7 back when closed
		Application app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		QposReader reader = new QposReader("00:11:22:33:44:66", "4142303030303031", "12345678901234567890",
				"0102030405060708", new byte[8], PAN, PAN + "=28121010000012345678", "123456", "2812");
		qpos = PosController.getInstance();
		qpos.setMode(163);
		qpos.initialize(app, new Listener() {
			public void onStateChanged(int state) {
			}

			public void onDeviceFound(DeviceInfo deviceInfo) {
			}
		});
		reader.plugIntoJack(app, 6, 2, 12, 1);
		shadowOf(Looper.getMainLooper()).idle();
		PosController.setTck(new byte[16]);

		assertEquals(0, qpos.queryStatus());
		qpos.disconnect();
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private void statusKeyLoadAndPay(int mode, int one, int ones, int zero, int zeros) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		QposReader reader = new QposReader("00:11:22:33:44:66", "4142303030303031", "12345678901234567890",
				"0102030405060708", new byte[8], PAN, PAN + "=28121010000012345678", "123456", "2812");
		qpos = PosController.getInstance();
		qpos.setMode(mode);
		qpos.initialize(app, new Listener() {
			public void onStateChanged(int state) {
			}

			public void onDeviceFound(DeviceInfo deviceInfo) {
			}
		});
		reader.plugIntoJack(app, one, ones, zero, zeros);
		shadowOf(Looper.getMainLooper()).idle();
		PosController.setTck(new byte[16]);

		assertEquals(0, qpos.queryStatus());
		assertEquals("12345678901234567890", qpos.getTerminalNumber());
		assertEquals(0, PosController.setPinData(KEYS));
		String macData = "180001" + "000000001000" + "000001" + "103000" + "0615" + "41423030303030303031";
		assertEquals(0, qpos.pay("000000001000", "123", macData));
		assertEquals(0, qpos.loadCardInfo());

		assertEquals(PAN + "F", qpos.getCardNo());
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ResponseUtil.fromHex(MAK), "DES"), new IvParameterSpec(new byte[8]));
		byte[] all = c.doFinal(Arrays.copyOf(ResponseUtil.fromHex(macData), 32));
		assertEquals(ResponseUtil.toHex(Arrays.copyOfRange(all, 24, 32)), qpos.getCardExtra());
	}
}
