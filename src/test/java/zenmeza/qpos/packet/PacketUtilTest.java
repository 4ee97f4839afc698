package zenmeza.qpos.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The QPOS packet rules: 0x4D | len | 00 | cmd | mode | resp | dataLen | data | MAC(4) | XOR. */
public class PacketUtilTest {
	private static final byte[] TCK = ResponseUtil.fromHex("1032547698BADCFE");

	@Test
	public void packetCarriesLayoutMacUnderTckAndXor() throws Exception {
		PacketUtil.setTckKey(TCK);
		byte[] data = ResponseUtil.fromHex("0102030405060708090A");
		byte[] p = PacketUtil.buildPacket(13, 15, 8, data);

		assertEquals("4D0014000D0F08000A0102030405060708090A", ResponseUtil.toHex(Arrays.copyOf(p, 19)));
		assertEquals(24, p.length);
		byte fold[] = new byte[8];
		for (int i = 3; i < 19; i++) {
			fold[(i - 3) % 8] ^= p[i];
		}
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TCK, "DES"));
		assertArrayEquals(Arrays.copyOf(des.doFinal(fold), 4), Arrays.copyOfRange(p, 19, 23));
		byte x = 0;
		for (int i = 0; i < 23; i++) {
			x ^= p[i];
		}
		assertEquals(x, p[23]);
		assertEquals(0, ResponseUtil.bytesToInt(PacketUtil.verifyPacket(p, 3)));
	}

	@Test
	public void tckKeyOfSixteenBytesIsFoldedToEight() {
		PacketUtil.setTckKey(TCK);
		byte[] folded = PacketUtil.buildPacket(2, 0, 8, null);
		PacketUtil.setTckKey(ResponseUtil.fromHex("0123456789ABCDEF1111111111111111"));
		assertArrayEquals(folded, PacketUtil.buildPacket(2, 0, 8, null));

		assertFalse(PacketUtil.setTckKey(new byte[12]));
		assertArrayEquals(folded, PacketUtil.buildPacket(2, 0, 8, null));
	}

	@Test
	public void replyWithBadMacOrChecksumIsRefused() {
		PacketUtil.setTckKey(TCK);
		byte[] p = PacketUtil.buildPacket(2, 0, 0, ResponseUtil.fromHex("1122334455"));
		byte[] badMac = p.clone();
		badMac[10] ^= 1;
		badMac[badMac.length - 1] ^= 1;				// checksum kept right, MAC now wrong
		assertEquals(0x2708, ResponseUtil.bytesToInt(PacketUtil.verifyPacket(badMac, 3)));

		byte[] badXor = p.clone();
		badXor[badXor.length - 1] ^= 0x40;
		assertEquals(0x2709, ResponseUtil.bytesToInt(PacketUtil.verifyPacket(badXor, 2)));
		assertEquals(0x2709, ResponseUtil.bytesToInt(PacketUtil.verifyPacket(badXor, 3)));
	}
}
