/*
 * Owns an AudioTrack and a worker looper. play posts buffers to the worker, which writes them to
 * the track in order. start must run before play, because handler is created only there.
 */
package zenmeza.qpos.PosAudio.voice;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import zenmeza.qpos.log.Logger;

final class VoicePlayer
{
	AudioTrack track;
	private int bufferSize;
	private PlayerThread worker;
	private Handler handler;

	public final void play(byte[] bytes)
	{
		Message message = new Message();
		message.obj = bytes;
		handler.sendMessage(message);
		Logger.log("Sent data to worker " );
	}

	public final void start()
	{
		// Any earlier track and worker are torn down first, so start can be called again.
		stop();
		bufferSize = AudioTrack.getMinBufferSize( 44100, 2, 2);
		bufferSize *= 2;
			// The track buffer is twenty times the reported minimum.
			track = new AudioTrack( 3, 44100, 2, 2, bufferSize * 10, 1);
			worker = new PlayerThread(this);
			worker.start();
			// getLooper blocks until the worker's looper exists, so the handler runs on the worker
			// thread.
			handler = new PlayerHandler(this, worker.getLooper());
	}

	public VoicePlayer() {
		Logger.log(" creating Player");
	}

	public final void stop()
	{
		if (track != null)
		{
			track.release();
			track = null;
			// Quitting the looper ends the worker and drops any buffers still queued.
			worker.getLooper().quit();
			Logger.log("Player worker is being stopped");
		}
	}
}
