/*
 * Background loop that reads the given AudioRecord and feeds each chunk it reads into the shared
 * codec's decoder. It runs until VoiceRecorder.recording turns false, then stops and releases the
 * recorder.
 */
package zenmeza.qpos.PosAudio.voice;

import android.media.AudioRecord;
import android.os.Process;

import zenmeza.qpos.log.Logger;

final class RecorderThread extends Thread
{
	final VoiceRecorder recorder;
	private int bufferSize;
	private AudioRecord audioRecord;

	public RecorderThread(VoiceRecorder voiceRecorder, AudioRecord audioRecord, int bufferSize)
	{
		super();
		recorder = voiceRecorder;
		Logger.log(" creating Recorder worker");
		this.audioRecord = audioRecord;
		this.bufferSize = bufferSize;
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
	}

	@Override
	public final void run()
	{
		try {
			byte[] temp = new byte[bufferSize];
			audioRecord.startRecording();
			// recording is checked only between reads, so after stop one more read can complete.
			while (recorder.recording) {
				int len = audioRecord.read(temp, 0, bufferSize);
				if (len > 0) {
					// A fresh copy is needed because temp is reused by the next read.
					final byte[] data = new byte[len];
					System.arraycopy(temp, 0, data, 0, len);
					recorder.codec.writeData(data);
				}
			}
			// Stop and release run only when the loop ends normally; a Throwable ends the thread
			// with nothing logged.
			audioRecord.stop();
			audioRecord.release();
			Logger.log("Recorder worker stopped");
			return;
		} catch (Throwable ex) {
		}
	}
}
