package com.mf.mpos.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Audio sender. Once powered on, one stereo AudioTrack plays without a break: one channel carries
 * the power tone (a sine at a quarter of the sample rate, which the reader rectifies), the other
 * carries the data, or silence when nothing is queued.
 *
 * Data is F2F coded: the level flips at the start of every bit, and a 1 bit flips it again in the
 * middle. Bytes go out as a 0 start bit, 8 data bits LSB first and a 1 stop bit; the line idles
 * at 1. MfAudioRecord decodes the same code.
 */
public class MfAudioTrack {
	static final String TAG = "MfAudioTrack";
	public static final int SAMPLERATE = 44100;
	static final short AMPLITUDE = 30000;

	/** Idle 1 bits before each packet, for the decoder to settle. */
	public static int sendleading = 20;
	/** Idle 1 bits after each packet, so the last edge is played out. */
	public static int sendleading2 = 4;
	/** Music volume in percent of the maximum, set on power-on. */
	public static int nMaxVolume = 100;
	/** Bytes per packet; 0 sends each buffer as one packet. */
	public static int sendpacklen = 0;
	/** 0: data on the left channel and power on the right; 1: swapped. */
	public static int sendmode = 0;
	/** True while the power tone plays; clearing it stops the play thread. */
	public static volatile boolean isplaypoweron = false;

	static AudioManager audioManager = null;
	static AudioTrack track = null;
	static Thread playThread = null;
	static final ConcurrentLinkedQueue<short[]> queue = new ConcurrentLinkedQueue<short[]>();

	public static void Init(Context context)
	{
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The link is up while the power tone plays and the recorder runs.
	 */
	public static boolean isconnect()
	{
		return isplaypoweron && MfAudioRecord.isrecord;
	}

	/**
	 * Sets the volume, then starts the power tone and the play thread.
	 */
	public static synchronized void powerOnPlay()
	{
		if (audioManager != null)
		{
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max * nMaxVolume / 100, 0);
		}
		if (isplaypoweron && playThread != null && playThread.isAlive())
			return;
		if (playThread != null)
		{
			// A thread stopped by disconnect may still be finishing its last buffer.
			try {
				playThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (track == null)
		{
			int bufsize = AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);
		}
		queue.clear();
		track.play();
		isplaypoweron = true;
		playThread = new Thread(new Runnable() {
			public void run() {
				playLoop();
			}
		}, TAG);
		playThread.start();
	}

	static void playLoop()
	{
		int frames = 1024;
		short[] out = new short[frames * 2];
		short[] cur = null;
		int curpos = 0;
		int phase = 0;
		short[] power = {0, AMPLITUDE, 0, (short) -AMPLITUDE};
		while (isplaypoweron)
		{
			for (int i = 0; i < frames; i++)
			{
				if (cur == null || curpos >= cur.length)
				{
					cur = queue.poll();
					curpos = 0;
				}
				short d = cur != null ? cur[curpos++] : 0;
				short p = power[phase];
				phase = (phase + 1) & 3;
				out[2 * i] = sendmode == 0 ? d : p;
				out[2 * i + 1] = sendmode == 0 ? p : d;
			}
			track.write(out, 0, out.length);
		}
		track.pause();
		track.flush();
		Log.d(TAG, "play stopped");
	}

	/**
	 * Queues data for the play thread, cut into packets of sendpacklen bytes.
	 */
	public static void startPlay(byte[] data)
	{
		int packlen = sendpacklen > 0 ? sendpacklen : data.length;
		for (int off = 0; off < data.length; off += packlen)
		{
			queue.add(encode(data, off, Math.min(packlen, data.length - off)));
		}
	}

	/**
	 * F2F samples of one packet: sendleading idle bits, the framed bytes, sendleading2 idle bits.
	 */
	public static short[] encode(byte[] data, int offset, int len)
	{
		int bit = MfAudioRecord.bitSamples();
		int nbits = sendleading + len * 10 + sendleading2;
		short[] out = new short[nbits * bit];
		int pos = 0;
		short level = AMPLITUDE;
		for (int n = 0; n < nbits; n++)
		{
			int value = 1;
			int b = n - sendleading;
			if (b >= 0 && b < len * 10)
			{
				int k = b % 10;
				value = k == 0 ? 0 : k == 9 ? 1 : (data[offset + b / 10] >> (k - 1)) & 1;
			}
			level = (short) -level;
			for (int i = 0; i < bit; i++)
			{
				if (value == 1 && i == bit / 2)
					level = (short) -level;
				out[pos++] = level;
			}
		}
		return out;
	}

	/**
	 * Stops the power tone and releases the track.
	 */
	public static synchronized void destory()
	{
		isplaypoweron = false;
		if (playThread != null)
		{
			try {
				playThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			playThread = null;
		}
		if (track != null)
		{
			track.release();
			track = null;
		}
		queue.clear();
	}
}
