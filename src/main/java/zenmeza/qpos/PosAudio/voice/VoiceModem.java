/*
 * Audio-jack modem built on HeadsetReceiver. Commands are encoded by the native Codec and played
 * through VoicePlayer, while VoiceRecorder streams microphone input into the same codec, and
 * takeData pulls decoded messages out. openDevice starts both workers on demand and raises the
 * music volume. stop shuts them down and restores the volume saved in init.
 */
package zenmeza.qpos.PosAudio.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;

import zenmeza.qpos.PosAudio.HeadsetReceiver;
import zenmeza.qpos.PosAudio.NativeInterface.Codec;
import zenmeza.qpos.log.ContextLogger;
import zenmeza.qpos.log.Logger;
import zenmeza.qpos.packet.ResponseListener;
import zenmeza.qpos.packet.ResponseUtil;

public class VoiceModem extends HeadsetReceiver
{
	private AudioManager audioManager;
	private Context context3;
	private int savedVolume;
	private final int sampleRate = 44100;
	private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private boolean active;
	/**
	 * Holds the last payload sent by read, so that takeData can recognize its echo.
	 */
	private StringBuilder sentText;

	protected Codec codec;
	protected VoiceRecorder recorder;
	protected VoicePlayer player;

	public VoiceModem()
	{
		sentText = new StringBuilder();
		active = false;
		Logger.log("creating VoiceModem");
		codec = new Codec();
		recorder = new VoiceRecorder(codec);
		player = new VoicePlayer();
	}

	/**
	 * Maps level on a 0 to 10 scale onto the music stream. With a maximum of 15, level 8 gives
	 * 8*15/10 = 12.
	 */
	private final void applyVolume(int level)
	{
		if (audioManager != null)
		{
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level * max / 10, AudioManager.FLAG_PLAY_SOUND);
		}
	}

	/**
	 * offset, length and hidden are ignored and 0 is returned. sentText is filled before buffer is
	 * reassigned to its encoded form.
	 */
	@Override
	public int read(byte[] buffer, int offset, int length, boolean hidden)
	{
		openDevice();
		sentText.setLength(0);
		sentText.append(new String(buffer));
		buffer = codec.java_encode(buffer);
		codec.java_reset();
		Logger.log("开始发送数据");
		player.play(buffer);
		codec.java_reset();
		return 0;
	}

	@Override
	public boolean init(Context context, ResponseListener listener)
	{
		super.init(context, listener);

		if (context == null)
			return false;
		else
		{
			context3 = context;
			audioManager = (AudioManager)context3.getSystemService("audio");
			// The volume read here is the one stop restores.
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			return true;
		}
	}

	@Override
	public final void destroy()
	{
		super.destroy();
		player = null;
		recorder = null;
	}

	@Override
	public final void enableLog()
	{
		codec.java_set_debug(0);
	}

	@Override
	public final void close()
	{
		stop();
	}

	@Override
	public void release()
	{
		audioManager = null;
		context3 = null;
		super.release();
	}

	@Override
	protected final int openDevice()
	{
		// With a context but no headset reported as plugged in, this returns 8196 and starts
		// nothing; otherwise it returns 8195.
		if (context3 != null && !registered)
			return 8196;
		if (!active)
		{
			active = true;
			applyVolume(8);
			// A new recorder and player are built on each activation because stop ends their
			// threads.
			recorder = new VoiceRecorder(codec);
			player = new VoicePlayer();
			recorder.start2();
			player.start();
			waitAndCheck(300);
		}
		else
		{
			// When already active, only the codec is reset.
			codec.java_reset();
		}
		return 8195;
	}

	@Override
	public final byte[] takeData()
	{
		byte[] data = codec.readData();
		String text = new String(data);

		if (data.length > 0)
		{
			// Input equal to the last sent text is treated as the player's own echo. The codec is
			// reset, but the data is still returned.
			if (text.equals(sentText.toString()))
			{
				codec.java_reset();
				Logger.log("Echo Ignored");
			}
			else
			{
				text = ResponseUtil.toHex(data);
				ContextLogger.log(context3, "READ：" + text);
				Logger.log((new StringBuilder("READ:")).append(text).toString());
			}
		}

		return data;
	}

	@Override
	public final void onSuccess()
	{
		codec.java_reset();
	}

	@Override
	public final void stop()
	{
		// Acts only while active, so repeated calls do nothing.
		if (active)
		{
			active = false;
			recorder.stop();
			player.stop();
			if (audioManager != null)
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
			// This model waits 3500 after shutdown instead of 500.
			if (Build.MODEL.equals("LNV-Lenovo A790e"))
			{
				waitAndCheck(3500);
			}
			else
			{
				waitAndCheck(500);
			}
		}
	}
}
