package com.bbpos.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.card.TrackDataParser;
import com.bbpos.controller.BBDeviceController;
import com.bbpos.controller.ControllerListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the BBPOS link and card data rest on: packet and envelope checksums, ack/NAK frames, TLV, card formats. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

	@Test
	public void packetsAndStatusFramesEndInTheXorOfTheirBytes() {
		assertEquals("7A000001017A", HexUtil.toHexString(new Packet((byte) 0x7A, new byte[] { 0x01 }).getBytes()));
		assertEquals("12000000" + "12", HexUtil.toHexString(new Packet((byte) 0x12, null).getBytes()));
		// the host's ack and NAK of a reader packet
		assertEquals("F17B008A", HexUtil.toHexString(new StatusPacket((byte) 0x7B, (byte) 0x00).getBytes()));
		assertEquals("F17BF278", HexUtil.toHexString(new StatusPacket((byte) 0x7B, (byte) 0xF2).getBytes()));
	}

	/** The envelope's payload checksum is 117 minus (byte sum + twice the length), low byte. */
	@Test
	public void envelopePayloadChecksumCountsTheLengthTwice() {
		assertEquals((byte) 0x62, ProtocolVersion.computeLengthChecksum(new byte[] { 0x08, 0x00, 0x00, 0x01, 0x00 }));
		assertEquals((byte) 0x75, ProtocolVersion.computeLengthChecksum(new byte[0]));
		assertEquals((byte) 0x74, ProtocolVersion.computeLengthChecksum(new byte[] { (byte) 0xFF }));
	}

	@Test
	public void tlvDecodeGivesLowerCaseTagsForLongTagsAndLongLengths() {
		StringBuilder longValue = new StringBuilder();
		for (int i = 0; i < 130; i++) {
			longValue.append("AB");
		}
		Hashtable t = TlvParser.decodeTlv("9F0206000000001250" + "5F340101" + "DF823E020A0B" + "C28182" + longValue + "9901FF");
		assertEquals("000000001250", t.get("9f02"));
		assertEquals("01", t.get("5f34"));
		assertEquals("0A0B", t.get("df823e"));
		assertEquals(longValue.toString(), t.get("c2"));
		assertEquals("FF", t.get("99"));
		assertFalse(t.containsKey("9F02"));
	}

	/** Format 0x64: masked PAN from first six and last four, expiry, KSN, the encrypted tracks and the clear PAN. */
	@Test
	public void swipeFormat64IsReadFieldByField() {
		byte[] card = HexUtil.hexToBytes("6413" + "622202" + "3445" + "2812" + "0102030405060708"
				+ "FFFF9876543210E00032000000000000" + "2500" + repeat("11", 24) + repeat("22", 56) + "101F"
				+ "6222020200112233445F");
		Hashtable<String, String> d = new TrackDataParser(null, card).getData();
		assertEquals("64", d.get("formatID"));
		assertEquals("622202XXXXXXXXX3445", d.get("maskedPAN"));
		assertEquals("2812", d.get("expiryDate"));
		assertEquals("FFFF9876543210E00032000000000000", d.get("ksn"));
		assertEquals("37", d.get("track2Length"));
		assertEquals(repeat("11", 24), d.get("encTrack2"));
		assertEquals(repeat("22", 56), d.get("encTrack3"));
		assertEquals("101", d.get("serviceCode"));
		assertEquals("6222020200112233445", d.get("PAN"));
	}

	/** Format 0x54: a presence byte says which fields follow; absent ones stay empty and later ones move up. */
	@Test
	public void swipeFormat54ReadsOnlyTheFieldsItsPresenceByteNames() {
		byte[] card = HexUtil.hexToBytes("5400" + "52" + "2812" + "FFFF9876543210E00032" + repeat("33", 24));
		Hashtable<String, String> d = new TrackDataParser(null, card).getData();
		assertEquals("", d.get("maskedPAN"));
		assertEquals("2812", d.get("expiryDate"));
		assertEquals("FFFF9876543210E00032", d.get("ksn"));
		assertEquals(repeat("33", 24), d.get("encTrack2"));
		assertEquals("", d.get("encTrack1"));
	}

	/** Format 0x61: the card data is a TLV of masked PAN (C1), service code (C2) and final message (C3) as text. */
	@Test
	public void swipeFormat61IsReadFromItsTlv() {
		String tlv = "C104" + "36323232" + "C203" + "313031" + "C302" + "4F4B";
		byte[] card = HexUtil.hexToBytes("61" + String.format("%02X", tlv.length() / 2) + tlv);
		Hashtable<String, String> d = new TrackDataParser(null, card).getData();
		assertEquals("6222", d.get("maskedPAN"));
		assertEquals("101", d.get("serviceCode"));
		assertEquals("OK", d.get("finalMessage"));
	}

	/** An application list (0x07) comes one name a packet: part count, part number, the name, a zero; every name is listed. */
	@Test
	public void applicationListHoldsEveryNameSent() {
		final List<Object> lists = new ArrayList<Object>();
		WisePadController.getInstance(RuntimeEnvironment.getApplication(), (WisePadControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { WisePadControllerListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onRequestSelectApplication")) {
						lists.add(args[0]);
					}
					return null;
				}));
		WisePadController.sendPacket(new Packet((byte) 0x07, (byte) 0, HexUtil.hexToBytes("0101" + "0201" + HexUtil.toHexString("VISA".getBytes()) + "00")));
		WisePadController.sendPacket(new Packet((byte) 0x07, (byte) 0, HexUtil.hexToBytes("0101" + "0202" + HexUtil.toHexString("PBOC".getBytes()) + "00")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("VISA", "PBOC"), lists.get(0));
	}

	/** While connected through the protocol controller, cancelCheckCard is handed to it, as the other calls are. */
	@Test
	public void cancelCheckCardWhileConnectedGoesToTheProtocolController() {
		BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), (ControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ControllerListener.class }, (proxy, method, args) -> null));
		controller.release();
		WisePadController.protocolController = controller;
		WisePadController.connected = true;
		try {
			WisePadController.cancelCheckCard();
			fail("cancelCheckCard never reached the protocol controller");
		} catch (IllegalStateException released) {
			// the released controller refuses the call it was handed
		} finally {
			WisePadController.connected = false;
			WisePadController.protocolController = null;
		}
	}

	private static String repeat(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(s);
		}
		return b.toString();
	}
}
