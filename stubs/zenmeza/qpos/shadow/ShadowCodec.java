package zenmeza.qpos.shadow;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zenmeza.qpos.PosAudio.NativeInterface.Codec;

/**
 * Stands in for libfalgos-jni, the native codec behind zenmeza.qpos.PosAudio.NativeInterface.Codec
 * (the QPOS audio modems PadVoiceModem, CsVoiceModem and VoiceModem). A Robolectric shadow of the
 * JNI wrapper: it skips the library load and does the codec's work in Java with a HalfWaveModem.
 * Register it (and instrument zenmeza.qpos.PosAudio.NativeInterface) in robolectric.properties.
 *
 * <p>Mode 0 (PadVoiceModem, and VoiceModem's default) is F2F on java_set_freq's frequency: a '1'
 * is two half-waves of 44100/freq/2 samples, a '0' one half-wave twice as long. Mode 1
 * (CsVoiceModem) takes java_set_psk_para: a1/a2 are the '1'/'0' half-wave lengths, a4/a5 the
 * half-waves per '1'/'0' bit, [a9, a10] and [a11, a12] the accepted durations of a '1' and a '0'
 * bit. java_set_sensibility is the decoder's amplitude threshold, and java_set_wave_para's first
 * two values a dead band around zero. The filter tunings java_set_wave_para's gains and
 * java_set_algo_para drive in the library have no counterpart in this decoder.
 * java_readMessage returns an empty array when no message is ready.
 */
@Implements(value = Codec.class, isInAndroidSdk = false)
public class ShadowCodec {
	private final HalfWaveModem modem = new HalfWaveModem();
	private int mode;
	private int freq = 3675;
	private boolean debug;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void java_init_encode() {
		modem.reset();
		modem.preambleBits = 16;
		modem.tailBits = 4;
		modem.leadingSilence = HalfWaveModem.SAMPLE_RATE / 100;
		java_set_sensibility(3000);
		applyFreq();
	}

	@Implementation
	protected void java_set_debug(int level) {
		debug = level != 0;
	}

	@Implementation
	protected void java_set_mode(int mode) {
		this.mode = mode;
		if (mode == 0)
			applyFreq();
	}

	@Implementation
	protected void java_set_freq(int freq, int unused) {
		if (freq > 0)
			this.freq = freq;
		if (mode == 0)
			applyFreq();
	}

	private void applyFreq() {
		int half = Math.max(2, Math.round(HalfWaveModem.SAMPLE_RATE / (2f * freq)));
		modem.setLengths(half, 2, half * 2, 1);
	}

	@Implementation
	protected void java_set_psk_para(int oneLength, int zeroLength, int thirdLength, int oneCount, int zeroCount,
			int thirdCount, int unused, int oneMinTotal, int oneMaxTotal, int zeroMinTotal, int zeroMaxTotal) {
		if (mode != 1)
			return;
		modem.setLengths(oneLength, oneCount, zeroLength, zeroCount);
		modem.oneMin = Math.max(1, oneMinTotal / modem.oneCount);
		modem.oneMax = oneMaxTotal / modem.oneCount;
		modem.zeroMin = (zeroMinTotal + modem.zeroCount - 1) / modem.zeroCount;
		modem.zeroMax = (zeroMaxTotal + modem.zeroCount - 1) / modem.zeroCount;
	}

	@Implementation
	protected void java_set_sensibility(int threshold) {
		modem.highThreshold = Math.max(1, threshold);
		modem.lowThreshold = -Math.max(1, threshold);
	}

	@Implementation
	protected void java_set_wave_para(int deadLow, int deadHigh, float gain1, float gain2, float gain3, float gain4) {
		modem.deadLow = Math.min(deadLow, deadHigh);
		modem.deadHigh = Math.max(deadLow, deadHigh);
	}

	@Implementation
	protected void java_set_algo_para(int a, int b, int c, int d, int e) {
		if (debug)
			Log.d("ShadowCodec", "algo para " + a + "," + b + "," + c + "," + d + "," + e + " (no counterpart)");
	}

	@Implementation
	protected byte[] java_encode(byte[] data) {
		return modem.encodePcm(data);
	}

	@Implementation
	protected void java_dataIn(byte[] pcm) {
		modem.writePcm(pcm);
	}

	@Implementation
	protected byte[] java_readMessage() {
		byte[] message = modem.poll();
		if (message == null)
			return new byte[0];
		if (debug)
			Log.d("ShadowCodec", "decoded " + message.length + " bytes");
		return message;
	}

	@Implementation
	protected void java_reset() {
		modem.reset();
	}
}
