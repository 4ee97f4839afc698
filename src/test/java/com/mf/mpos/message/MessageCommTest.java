package com.mf.mpos.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mf.mpos.pub.CommEnum.COMMRET;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCommTest {

	static final byte[] CMD = {(byte) 0xA0, 0x02};

	@Test
	public void frameIsBuiltAndItsReplyParsed() {
		assertArrayEquals(new byte[] {0x02, 0x00, 0x03, (byte) 0xA0, 0x02, 0x11, 0x03, (byte) 0xB3},
				MessageComm.pack(CMD, new byte[] {0x11}));

		byte[] reply = MessageComm.pack(CMD, new byte[] {0x00, 0x02, 'S', 'N'});
		byte[][] body = new byte[1][];
		assertEquals(COMMRET.NOERROR, MessageComm.parse(reply, reply.length, CMD, body));
		assertArrayEquals(new byte[] {0x02, 'S', 'N'}, body[0]);
	}

	@Test
	public void badChecksumOrForeignReplyIsRefused() {
		byte[][] body = new byte[1][];
		byte[] reply = MessageComm.pack(CMD, new byte[] {0x00, 0x02, 'S', 'N'});
		reply[reply.length - 1] ^= 0x01;
		assertEquals(COMMRET.LRCDATAERR, MessageComm.parse(reply, reply.length, CMD, body));

		byte[] other = MessageComm.pack(new byte[] {(byte) 0xA1, 0x01}, new byte[] {0x00, 0x00});
		assertEquals(COMMRET.PARSEDATAERR, MessageComm.parse(other, other.length, CMD, body));
	}
}
