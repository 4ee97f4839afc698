// Stands in for the cable between the phone's audio jack and a reader stand-in, as ShadowSppBluetoothDevice does
// for the SPP link: what the phone plays (ShadowAudioTrack's data listener) reaches the reader, what the phone
// records (ShadowAudioRecord's source) comes from the reader, and plugging in or out is the system's sticky
// ACTION_HEADSET_PLUG broadcast.
package zenmeza.qpos.device;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public final class AudioJack {

	/** A reader on the jack: it hears what the phone plays and, as the recording source, answers. */
	public interface Peer extends ShadowAudioRecord.AudioRecordSource {
		void heard(byte[] pcm);
	}

	private AudioJack() {
	}

	public static void plugIn(Context context, final Peer peer) {
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
				peer.heard(pcm);
			}
		});
		ShadowAudioRecord.setSource(peer);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
	}

	public static void unplug(Context context) {
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 0));
	}
}
