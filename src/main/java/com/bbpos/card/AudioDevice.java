package com.bbpos.card;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.bbpos.connection.WisePadControllerListener;
import com.bbpos.controller.BBDeviceController;

/**
 * The send side of the audio link, and the audio reader's entry for BBDeviceController's AUDIO
 * mode: frames are played on the jack as the line code Link.Decoder reads.
 */
public final class AudioDevice {
	static final int SAMPLE_RATE = 44100;
	static final int SAMPLES_PER_BIT = 10;
	private static final short LEVEL = 16000;

	public AudioDevice(Context context, BBDeviceController controller, WisePadControllerListener listener) {
		DeviceController.open(context, controller, listener);
	}

	/** Plays bytes that are already a frame. */
	public void sendRawBytes(byte[] bytes) {
		play(bytes);
	}

	static synchronized boolean play(byte[] frame) {
		short[] pcm = encode(frame);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2, AudioTrack.MODE_STREAM);
		try {
			track.play();
			int written = track.write(pcm, 0, pcm.length);
			while (written > 0 && track.getPlaybackHeadPosition() < written) {
				SystemClock.sleep(10);
			}
			return written == pcm.length;
		} finally {
			track.stop();
			track.release();
		}
	}

	static short[] encode(byte[] frame) {
		short[] pcm = new short[(40 + frame.length * 10 + 40) * SAMPLES_PER_BIT];
		int n = 0;
		for (int i = 0; i < 40; i++) {
			n = bit(pcm, n, 1);
		}
		for (byte b : frame) {
			n = bit(pcm, n, 0);
			for (int i = 0; i < 8; i++) {
				n = bit(pcm, n, (b >> i) & 1);
			}
			n = bit(pcm, n, 1);
		}
		while (n < pcm.length) {
			n = bit(pcm, n, 1);
		}
		return pcm;
	}

	private static int bit(short[] pcm, int n, int bit) {
		for (int i = 0; i < SAMPLES_PER_BIT; i++) {
			pcm[n++] = bit == 1 ? LEVEL : (short) -LEVEL;
		}
		return n;
	}

	public static void stop() {
		DeviceController.stopAudioConnection();
	}

	public static void release() {
		DeviceController.close();
	}
}
