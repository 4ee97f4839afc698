package com.bbpos.card;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.bbpos.connection.ErrorCode;
import com.bbpos.connection.StatusPacket;

/**
 * The receive side of the audio link: records the jack's microphone line and has FrameReader turn
 * the samples into frames for the controller.
 */
final class Link {
	private static volatile boolean reading;

	final DeviceController controller;
	final Decoder decoder = new Decoder();
	AudioRecord input;
	volatile boolean running;
	int skip;
	boolean handshake;
	int errorCount;

	Link(DeviceController controller) {
		this.controller = controller;
	}

	/** FrameReader reports each read, so a sender can wait until the line is being listened to. */
	static void onReadStart() {
		reading = true;
	}

	static boolean isReading() {
		return reading;
	}

	static void resetReading() {
		reading = false;
	}

	boolean isRecording() {
		return running;
	}

	void start() {
		int size = Math.max(AudioRecord.getMinBufferSize(AudioDevice.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 8192);
		input = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioDevice.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		input.startRecording();
		running = true;
		new Thread(new FrameReader(this)).start();
	}

	void stop() {
		running = false;
		if (input != null) {
			input.stop();
			input.release();
			input = null;
		}
		resetReading();
	}

	/**
	 * Line decoder of AudioDevice's code: a negative sample is a 0 bit, any other a 1; each byte is
	 * a 0 start bit, eight bits (lowest first) and a 1 stop bit, SAMPLES_PER_BIT samples a bit.
	 * Twenty idle bit times after a byte end the frame.
	 */
	static final class Decoder {
		private final java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
		private int count = -1;
		private int bits;
		private int idle;
		private byte[] done;

		boolean decode(short sample) {
			int level = sample < 0 ? 0 : 1;
			if (count < 0) {
				if (level == 0) {
					count = 0;
					bits = 0;
					idle = 0;
				} else if (frame.size() > 0 && ++idle > 20 * AudioDevice.SAMPLES_PER_BIT) {
					done = frame.toByteArray();
					frame.reset();
					return true;
				}
				return false;
			}
			count++;
			int half = AudioDevice.SAMPLES_PER_BIT / 2;
			if ((count - half) % AudioDevice.SAMPLES_PER_BIT == 0) {
				int bit = (count - half) / AudioDevice.SAMPLES_PER_BIT;
				if (bit >= 1 && bit <= 8) {
					bits |= level << (bit - 1);
				} else if (bit == 9) {
					frame.write(bits);
					count = -1;
				}
			}
			return false;
		}

		byte[] getFrame() {
			byte[] f = done;
			done = null;
			return f;
		}
	}
}
