package com.zalratec.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorrerex.audio.decode.ByteUtil;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The terminal's inner frame and card-data body, as the Vpos and BlueVpos drivers build and read them. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
	private static final byte[] KEY = ByteUtil.fromHex("0123456789ABCDEF");

	@Test
	public void commandFrameCountsItsLengthAndSequenceAndIsEncryptedAfterItsLengthBytes() throws Exception {
		byte[] first = CommandBuilder.buildReadCardCommand(1, 1, 1, (byte) 0x1F, "12.00".getBytes(), 100);
		byte[] next = CommandBuilder.buildMacCommand(new byte[] { 1, 2, 3 });
		assertEquals("0011", ByteUtil.toHex(first).substring(0, 4));
		assertEquals(first.length - 2, 0x11);
		assertEquals("0102" + "00" + "000B" + "0101011F6405" + ByteUtil.toHex("12.00".getBytes()),
				ByteUtil.toHex(first).substring(6));
		assertEquals((byte) (first[2] + 1), next[2]);

		byte[] sent = CryptoUtil.encrypt(first, KEY);
		assertEquals(sent.length - 2, ((sent[0] & 0xff) << 8) | (sent[1] & 0xff));
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
		assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(first, 2, first.length), 24),
				des.doFinal(Arrays.copyOfRange(sent, 2, sent.length)));

		Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"), new IvParameterSpec(new byte[8]));
		byte[] blocks = cbc.doFinal(Arrays.copyOf(first, 24));
		assertArrayEquals(Arrays.copyOfRange(blocks, 16, 20), CryptoUtil.computeMac(first, KEY));
	}

	@Test
	public void replyWhoseBodyRunsPastTheFrameIsInvalid() {
		CommandResult r = new CardProtocol().parseResponse(ByteUtil.fromHex("000A0701000000040102"));
		assertEquals(CardProtocol.RESULT_FAIL, r.resultCode);
		r = new CardProtocol().parseResponse(ByteUtil.fromHex("000A070100000002AB12"));
		assertEquals(0, r.resultCode);
		assertEquals("AB12", ByteUtil.toHex(r.data));
	}

	@Test
	public void flagBitsSelectCardNumberCipherAndPlainTracks() {
		String track2 = "6222020200112233445D28121010";
		String track3 = "996222020200112233445D1561560000000000";
		byte[] tracks = ByteUtil.fromHex(track2 + "FFFF" + track3);
		String body = "28" + "08" + "1122334455667788" + String.format("%02X", tracks.length) + ByteUtil.toHex(tracks)
				+ "08" + "A1A2A3A4A5A6A7A8" + "02" + "4142" + "03" + "010203" + "04" + "CAFEBABE";
		CommandResult r = new CardProtocol().parseTrackData(ByteUtil.fromHex(body), new CommandResult());
		assertEquals("1122334455667788", ByteUtil.toHex(r.encryptedCardNo));
		assertEquals(track2, ByteUtil.toHex(r.track2));
		assertEquals(track3, ByteUtil.toHex(r.track3));
		assertNull(r.encryptedTrack);
		assertEquals("A1A2A3A4A5A6A7A8", ByteUtil.toHex(r.password));
		assertEquals("4142", ByteUtil.toHex(r.psamNo));
		assertEquals("010203", ByteUtil.toHex(r.terminalNo));
		assertEquals("CAFEBABE", ByteUtil.toHex(r.mac));

		// a first run of 21 bytes or more is track 3
		String longRun = "11223344556677889900112233445566778899001122";
		r = new CardProtocol().parseTrackData(ByteUtil.fromHex("20" + "16" + longRun + "00000000"), new CommandResult());
		assertNull(r.track2);
		assertEquals(longRun, ByteUtil.toHex(r.track3));
	}

	@Test
	public void withoutFlagBitsTheBlockIsTheTrackCipherAndTheMacMustEndTheBody() {
		String body = "00" + "08" + "0102030405060708" + "08" + "A1A2A3A4A5A6A7A8" + "00" + "00" + "04" + "CAFEBABE";
		CommandResult r = new CardProtocol().parseTrackData(ByteUtil.fromHex(body), new CommandResult());
		assertEquals("0102030405060708", ByteUtil.toHex(r.encryptedTrack));
		assertNull(r.encryptedCardNo);
		assertNull(r.track2);
		assertEquals("CAFEBABE", ByteUtil.toHex(r.mac));

		r = new CardProtocol().parseTrackData(ByteUtil.fromHex(body + "99"), new CommandResult());
		assertEquals("A1A2A3A4A5A6A7A8", ByteUtil.toHex(r.password));
		assertNull(r.mac);
	}
}
