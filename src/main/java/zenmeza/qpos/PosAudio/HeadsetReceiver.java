package zenmeza.qpos.PosAudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import zenmeza.qpos.log.Logger;
import zenmeza.qpos.packet.AbstractChannel;
import zenmeza.qpos.packet.ResponseListener;

/**
 * Channel that listens for headset plug and audio-becoming-noisy broadcasts for as long as it is
 * initialised with a context.
 */
public class HeadsetReceiver extends AbstractChannel
{
	/** Set by HeadsetBroadcastReceiver: a headset (the reader) is plugged in. */
	protected volatile boolean registered = false;
	/** Set by HeadsetBroadcastReceiver: the plugged headset has a microphone line. */
	protected volatile boolean connected = false;
	private Context context;
	private final BroadcastReceiver receiver = new HeadsetBroadcastReceiver(this);

	// Called by the broadcast receiver to report a headset event
	static void postHeadsetEvent(HeadsetReceiver channel, Object data)
	{
		channel.reportEvent(3076, data);
	}

	// Called by the broadcast receiver when the headset goes away
	static void clearConnected(HeadsetReceiver channel)
	{
		channel.connected = false;
	}

	@Override
	public boolean init(Context c, ResponseListener listener)
	{
		super.init(c, listener);

		if (c != null)
		{
			// Drop the registration on the previous context first, so calling init again does not
			// leave a second receiver registered.
			if (context != null) try
			{
				context.unregisterReceiver(receiver);
			}
			catch (Exception e)
			{
				Logger.log("音频注销广播崩溃");
			}
			context = c;

			try
			{
				IntentFilter localIntentFilter = new IntentFilter();
				localIntentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
				localIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
				localIntentFilter.setPriority(1000);
				context.registerReceiver(receiver, localIntentFilter);
				return true;
			}
			catch (Exception ex)
			{
				Logger.log("音频注册广播异常！");
			}
		}

		return false;
	}

	@Override
	public void release()
	{
		// Unregistering an unregistered receiver throws; that is logged and ignored so the context
		// is always cleared and super.release always runs.
		if (context != null) try
		{
			context.unregisterReceiver(receiver);
		}
		catch (Exception ex)
		{
			Logger.log("音频注销广播异常！");
		}

		context = null;
		super.release();
	}
}
