/*
 * Looper thread that VoicePlayer starts and posts buffers to through PlayerHandler. run defers to
 * HandlerThread, which loops until the looper quits.
 */
package zenmeza.qpos.PosAudio.voice;

import android.os.HandlerThread;

import zenmeza.qpos.log.Logger;

final class PlayerThread extends HandlerThread
{
	final VoicePlayer player;

	public PlayerThread(VoicePlayer voicePlayer)
	{
		super("voice play thread");
		player = voicePlayer;
		Logger.log(" creating Player worker");
	}

	@Override
	public final void run()
	{
		super.run();
	}
}
