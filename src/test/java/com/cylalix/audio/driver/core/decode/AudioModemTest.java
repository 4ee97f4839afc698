package com.cylalix.audio.driver.core.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cylalix.audio.driver.core.util.DataUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The audio-jack modem's packet check (CRC-16) and its differential Manchester line code, encoder to decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioModemTest {

	/** CRC-16, reflected 0x8408, init FFFF, no final XOR (check value 6F91), low byte first. */
	@Test
	public void crc16IsAppendedLowByteFirstAndCatchesAChangedByte() {
		byte[] p = DataUtils.appendCrc("123456789".getBytes(), 9);
		assertEquals((byte) 0x91, p[9]);
		assertEquals((byte) 0x6F, p[10]);
		assertTrue(DataUtils.verifyCrc(p, p.length));
		p[3] ^= 0x01;
		assertFalse(DataUtils.verifyCrc(p, p.length));
	}

	/**
	 * The PN query, wrapped FF seq and CRC'd, line-coded by the phone's encoder at 44100 Hz (24 samples a bit) and
	 * decoded back. The phone ends its frames with three alternating full-bit runs; the decoder, built for the
	 * reader's replies, ends a frame at a full constant bit followed by a 1 bit, so the reader's end replaces the
	 * phone's after the data.
	 */
	@Test
	public void packetSurvivesTheLineCodeRoundTrip() {
		byte[] packet = DataUtils.appendCrc(DataUtils.wrapPacket(new byte[] { (byte) 0xFE, 1, 1, 3, 0 }, 5, (byte) 7), 7);
		DecodeManager sink = new DecodeManager(44100);
		assertEquals(BaseDecoder.STATE_DONE, decode(sink, packet));
		assertEquals(1, sink.decodeState);
		byte[] got = ReflectionHelpers.getField(sink, "receiveBuffer");
		assertArrayEquals(packet, Arrays.copyOf(got, packet.length));
	}

	@Test
	public void packetWithBadCrcIsRefusedAfterDecoding() {
		byte[] packet = DataUtils.appendCrc(DataUtils.wrapPacket(new byte[] { (byte) 0xFE, 1, 1, 3, 0 }, 5, (byte) 7), 7);
		packet[4] ^= 0x10;
		DecodeManager sink = new DecodeManager(44100);
		assertEquals(BaseDecoder.STATE_ERROR, decode(sink, packet));
		assertFalse(sink.decodeState == 1);
	}

	/**
	 * The decode thread fed as the recorder feeds it: a first read shorter than the sync search window, then the
	 * reader's reply and silence. The short read must not leave the thread unable to take the reply.
	 */
	@Test
	public void decodeThreadTakesAReplyAfterAShortFirstRead() throws Exception {
		byte marker = (Byte) ReflectionHelpers.getStaticField(DecodeManager.class, "sequenceId");
		byte[] packet = DataUtils.appendCrc(DataUtils.wrapPacket(new byte[] { 1, 0x41, (byte) 0x90, 0 }, 4, marker), 6);
		DecodeManager sink = new DecodeManager(44100);
		FindThread thread = new Decoder3675(sink.sampleQueue, sink);
		thread.start();
		short[] phone = ToneEncoder.encodeFrame(packet, 44100, 0);
		int end = 64 * 24 + (packet.length + 3) / 4 * 48 + packet.length * 192;
		short[] reader = Arrays.copyOf(phone, end + 48 + 20 * 24);
		short level = phone[end - 1];
		for (int i = 0; i < reader.length - end; i++) {
			reader[end + i] = i < 36 ? (short) -level : (i - 36) / 12 % 2 == 0 ? level : (short) -level;
		}
		try {
			feed(sink, new short[8]);
			for (int i = 0; i < reader.length; i += 1024) {
				feed(sink, Arrays.copyOfRange(reader, i, Math.min(reader.length, i + 1024)));
			}
			for (int i = 0; i < 200 && sink.decodeState != 1; i++) {
				feed(sink, new short[1024]);
			}
			assertEquals(1, sink.decodeState);
			byte[] got = ReflectionHelpers.getField(sink, "receiveBuffer");
			assertArrayEquals(packet, Arrays.copyOf(got, packet.length));
		} finally {
			sink.restartPending = false;
			feed(sink, new short[1]);
			thread.join(1000);
		}
	}

	static void feed(DecodeManager sink, short[] chunk) throws InterruptedException {
		synchronized (sink.sampleQueue) {
			sink.sampleQueue.add(chunk);
			sink.sampleQueue.notify();
		}
		Thread.sleep(5);
	}

	static int decode(DecodeManager sink, byte[] packet) {
		BaseDecoder decoder = new SyncDecoder3675(sink);
		short[] phone = ToneEncoder.encodeFrame(packet, 44100, 0);
		int end = 64 * 24 + (packet.length + 3) / 4 * 48 + packet.length * 192;
		short[] reader = Arrays.copyOf(phone, end + 48 + 20 * 24);
		short level = phone[end - 1];
		for (int i = 0; i < 36; i++) {
			reader[end + i] = (short) -level;
		}
		for (int i = 36; i < reader.length - end; i++) {
			reader[end + i] = (i - 36) / 12 % 2 == 0 ? level : (short) -level;
		}
		decoder.samples = reader;
		return (Integer) decoder.call();
	}
}
