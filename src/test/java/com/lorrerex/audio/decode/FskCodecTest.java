package com.lorrerex.audio.decode;

import static org.junit.Assert.assertEquals;

import com.a.a.c.FskCodeParams;
import com.a.a.c.ToneType;
import com.ixvitix.core.codec.EncodedData;
import com.ixvitix.core.codec.FskEncoder;
import com.lormeza.core.db.CardConfig;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio link's tones: what the encoder plays, the decoder reads back as the reader's 'm' | len | payload | XOR frame. */
@RunWith(RobolectricTestRunner.class)
public class FskCodecTest {

	@Test
	public void encodedFrameDecodesAndABadXorIsReported() {
		String frame = "6D" + "0008" + "0701000000020A0B";
		byte xor = 0;
		for (byte b : ByteUtil.fromHex(frame)) {
			xor ^= b;
		}
		String good = frame + ByteUtil.byteToHex(xor);
		DecodeResult r = decode(good);
		assertEquals(2, r.status);
		assertEquals(good, ByteUtil.toHex(r.data));

		assertEquals(3, decode(frame + ByteUtil.byteToHex((byte) (xor ^ 0x55))).status);
	}

	private static DecodeResult decode(String hex) {
		FskCodeParams params = new FskCodeParams(2000, 1000, 8000, 1000, ToneType.FSKTYPE);
		params.setBufferSize(2880 * 2);
		FskEncoder encoder = new FskEncoder(params, true, 500);
		byte[] bytes = ByteUtil.fromHex(hex);
		EncodedData tones = encoder.encode(bytes, bytes.length);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		pcm.write(new byte[1600], 0, 1600);
		pcm.write(encoder.getHeader(), 0, encoder.getHeader().length);
		pcm.write(tones.data, 0, tones.length);
		pcm.write(new byte[3200], 0, 3200);
		byte[] all = pcm.toByteArray();

		FskDecoder decoder = new FskDecoder(new CardConfig());
		decoder.configure(params);
		DecodeResult result = null;
		for (int off = 0; off < all.length && result == null; off += 2880) {
			byte[] chunk = new byte[2880];
			System.arraycopy(all, off, chunk, 0, Math.min(2880, all.length - off));
			decoder.loadSamples(chunk, chunk.length);
			decoder.decodeSamples();
			result = decoder.pollResult();
		}
		return result;
	}
}
