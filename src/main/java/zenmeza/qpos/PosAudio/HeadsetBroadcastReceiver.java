package zenmeza.qpos.PosAudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zenmeza.qpos.log.Logger;

/**
 * Tracks the audio jack for an audio channel. HEADSET_PLUG is sticky, so the current plug state
 * arrives as soon as HeadsetReceiver.init registers this receiver. A plug sets the channel's
 * registered flag (and connected when the plug reports a microphone), an unplug or
 * AUDIO_BECOMING_NOISY clears both. Every change is reported as event 3076 with a Boolean.
 */
final class HeadsetBroadcastReceiver extends BroadcastReceiver
{
	private final HeadsetReceiver channel;

	HeadsetBroadcastReceiver(HeadsetReceiver channel)
	{
		this.channel = channel;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		boolean plugged;
		if ("android.intent.action.HEADSET_PLUG".equals(action))
		{
			plugged = intent.getIntExtra("state", 0) == 1;
			if (plugged)
				channel.connected = intent.getIntExtra("microphone", 0) == 1;
		}
		else if ("android.media.AUDIO_BECOMING_NOISY".equals(action))
		{
			plugged = false;
		}
		else
		{
			return;
		}
		Logger.log("headset " + (plugged ? "plugged" : "unplugged"));
		channel.registered = plugged;
		if (!plugged)
			HeadsetReceiver.clearConnected(channel);
		HeadsetReceiver.postHeadsetEvent(channel, Boolean.valueOf(plugged));
	}
}
