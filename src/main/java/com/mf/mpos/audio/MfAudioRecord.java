package com.mf.mpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.mf.mpos.message.MessageComm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Audio receiver. A thread records the microphone input at MfAudioTrack.SAMPLERATE, mono, 16 bit,
 * decodes the F2F code described in MfAudioTrack and puts each received byte into queueData.
 */
public class MfAudioRecord {
	static final String TAG = "MfAudioRecord";

	/** Received bytes, one Byte each, read by CommAudio. */
	public static ConcurrentLinkedQueue queueData = new ConcurrentLinkedQueue();
	/** Name part of the file that audiosave records into. */
	public static String paramstr = "";
	public static int audioSource = MediaRecorder.AudioSource.MIC;
	/**
	 * False until a frame start (MessageComm.STX) is decoded; bytes before it are noise and are
	 * dropped. CommAudio clears it before each send.
	 */
	public static volatile boolean recvheaderdata = false;

	/** [0]: edge threshold in steps of 1024; [1]: 1 smooths the input over 3 samples. */
	static int[] decodeflag = {1, 0};
	/** 0: 18 samples per bit (2450 bit/s); 1: 36 samples per bit (1225 bit/s). */
	static int bpsbase = 0;
	static volatile boolean isrecord = false;
	static Thread recordThread = null;

	public static void setDecodeFlag(int[] flag)
	{
		decodeflag = new int[] {flag[0], flag[1]};
	}

	public static void setBpsBase(int base)
	{
		bpsbase = base;
	}

	public static int bitSamples()
	{
		return bpsbase == 1 ? 36 : 18;
	}

	/**
	 * Starts the record thread. With audiosave the raw input is also written to
	 * mfaudio_[paramstr].pcm on external storage, appended to an earlier file when bappend is set.
	 */
	public static synchronized void startRecord(final boolean audiosave, final boolean bappend)
	{
		if (isrecord)
			return;
		final int bufsize = AudioRecord.getMinBufferSize(MfAudioTrack.SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record = new AudioRecord(audioSource, MfAudioTrack.SAMPLERATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize * 2);
		if (record.getState() != AudioRecord.STATE_INITIALIZED)
		{
			Log.e(TAG, "AudioRecord not initialized");
			record.release();
			return;
		}
		record.startRecording();
		isrecord = true;
		recordThread = new Thread(new Runnable() {
			public void run() {
				FileOutputStream save = null;
				if (audiosave)
				{
					try {
						save = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
								"mfaudio_" + paramstr + ".pcm"), bappend);
					} catch (IOException e) {
						Log.e(TAG, "audiosave", e);
					}
				}
				Decoder decoder = new Decoder(bitSamples(), decodeflag);
				short[] buf = new short[bufsize];
				byte[] raw = new byte[bufsize * 2];
				while (isrecord)
				{
					int n = record.read(buf, 0, buf.length);
					if (n <= 0)
						continue;
					decoder.put(buf, n);
					if (save != null)
					{
						for (int i = 0; i < n; i++)
						{
							raw[2 * i] = (byte) buf[i];
							raw[2 * i + 1] = (byte) (buf[i] >> 8);
						}
						try {
							save.write(raw, 0, n * 2);
						} catch (IOException e) {
							Log.e(TAG, "audiosave", e);
						}
					}
				}
				record.stop();
				record.release();
				if (save != null)
				{
					try {
						save.close();
					} catch (IOException e) {
						Log.e(TAG, "audiosave", e);
					}
				}
			}
		}, TAG);
		recordThread.start();
	}

	public static synchronized void stopRecord()
	{
		isrecord = false;
		if (recordThread != null)
		{
			try {
				recordThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recordThread = null;
		}
	}

	/**
	 * Queues one decoded byte, dropping bytes until a frame start has been seen.
	 */
	static void onByte(byte b)
	{
		if (!recvheaderdata)
		{
			if (b != MessageComm.STX)
				return;
			recvheaderdata = true;
		}
		queueData.add(b);
	}

	/**
	 * F2F decoder. An edge is a change of sign beyond the threshold; the sample count between two
	 * edges is a half bit (a pair makes a 1) or a whole bit (a 0). A gap longer than 2.5 bits
	 * starts over. The bits are then framed as start, 8 data bits LSB first, stop; a byte whose
	 * stop bit is 0 is dropped.
	 */
	public static class Decoder {
		final int bit;
		final int threshold;
		final boolean smooth;
		int level = 0;
		int count = 0;
		boolean half = false;
		int s1 = 0, s2 = 0;
		/** -1 while idle, else the number of bits of the byte received so far. */
		int nbits = -1;
		int value = 0;

		public Decoder(int bit, int[] flag)
		{
			this.bit = bit;
			this.threshold = flag[0] * 1024;
			this.smooth = flag[1] == 1;
		}

		public void put(short[] buf, int n)
		{
			for (int i = 0; i < n; i++)
			{
				int s = buf[i];
				if (smooth)
				{
					int avg = (s + s1 + s2) / 3;
					s2 = s1;
					s1 = s;
					s = avg;
				}
				count++;
				int newlevel = s > threshold ? 1 : s < -threshold ? -1 : level;
				if (newlevel != level)
				{
					if (level != 0)
						interval(count);
					level = newlevel;
					count = 0;
				}
			}
		}

		void interval(int len)
		{
			if (len * 2 > bit * 5)
			{
				half = false;
				nbits = -1;
			}
			else if (len * 4 < bit * 3)
			{
				if (half)
				{
					half = false;
					onBit(1);
				}
				else
				{
					half = true;
				}
			}
			else
			{
				half = false;
				onBit(0);
			}
		}

		void onBit(int b)
		{
			if (nbits < 0)
			{
				if (b == 0)
				{
					nbits = 0;
					value = 0;
				}
			}
			else if (nbits < 8)
			{
				value |= b << nbits;
				nbits++;
			}
			else
			{
				if (b == 1)
					onByte((byte) value);
				nbits = -1;
			}
		}
	}
}
