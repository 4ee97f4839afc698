/*
 * Starts a RecorderThread that feeds microphone audio into the shared Codec. The recording flag is
 * their only link: start2 sets it true and stop sets it false.
 */
package zenmeza.qpos.PosAudio.voice;

import android.media.AudioRecord;

import zenmeza.qpos.PosAudio.NativeInterface.Codec;
import zenmeza.qpos.log.Logger;

final class VoiceRecorder
{
	private AudioRecord audioRecord;
	private int bufferSize;
	boolean recording = false;

	Codec codec;
	public VoiceRecorder(Codec codec) {
		Logger.log(" creating Recorder");
		this.codec = codec;
	}

	public final void start2()
	{
		bufferSize = AudioRecord.getMinBufferSize( 44100, 2, 2);
		Logger.log((new StringBuilder("recBufSize=")).append(Integer.toString(bufferSize)).toString());
		recording = true;
		// Each read chunk is at least 4096 bytes, and the AudioRecord buffer is ten times the
		// chunk. A minimum of 3528 gives a 4096-byte chunk and a 40960-byte buffer.
		bufferSize = bufferSize >= 4096 ? bufferSize : 4096;
			audioRecord = new AudioRecord(1, 44100, 2, 2, bufferSize * 10);
			(new RecorderThread(this, audioRecord, bufferSize)).start();
	}

	public final void stop()
	{
		recording = false;
	}
}
