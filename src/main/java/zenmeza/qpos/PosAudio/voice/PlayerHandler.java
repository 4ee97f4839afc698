/*
 * Handler bound to the player's worker looper. It plays each message's byte array through the
 * player's AudioTrack.
 */
package zenmeza.qpos.PosAudio.voice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import zenmeza.qpos.log.Logger;

final class PlayerHandler extends Handler
{
	final VoicePlayer player;

	public PlayerHandler(VoicePlayer voicePlayer, Looper looper)
	{
		super(looper);
		player = voicePlayer;
	}

	@Override
	public final void handleMessage(Message message)
	{
		byte data[] = (byte[])message.obj;
		// play, write and stop run for one message at a time on the worker thread, so queued
		// buffers are never interleaved.
		player.track.play();
		player.track.write(data, 0, data.length);
		player.track.stop();
		Logger.log((new StringBuilder()).append(data.length).append(" bytes sent to device").toString());
	}
}
