package com.a.a.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.BassBoost;
import android.os.Environment;
import android.util.Log;

import com.a.a.c.FskCodeParams;
import com.lormeza.core.db.CardConfig;
import com.lormeza.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class AudioPipe extends AudioSessionBase {

	static Logger logger2 = Logger.getLogger(AudioPipe.class);

	private Thread recordingThread = null;
	AudioRecord audioRecord = null;
	private AudioTrack audioTrack = null;

	private int trackBufferSize = 0;
	private int channels = 1;
	private int bitsPerSample = 16;
	int recordBufferSize = 0;
	private boolean bassBoostEnabled = false;
	int audioSource = MediaRecorder.AudioSource.MIC;
	int captureSampleRate = captureConfig.getSampleRate();
	int playbackSampleRate = playbackConfig.getSampleRate();
	int outChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int inChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Zero-filled PCM used to pad each playAudio call. Its 49152-byte length also sets the floor
	 * for the track buffer size.
	 */
	private final static byte[] BLANK_VALUE = new byte[48 * 1024]; 

	private final byte[] blankArray = new byte[48];

	private int frameCount;
	boolean loopbackEnabled;
	byte[] recordBuffer;
	BassBoost bassBoost;
	CardConfig cardConfig;

	public AudioPipe(FskCodeParams captureConfig, FskCodeParams playbackConfig, CardConfig cdc) {
		super(captureConfig, playbackConfig);
		this.cardConfig = cdc;
	}

	/**
	 * Also called from RecordingTask when capture fails. In non-loopback mode, clearing recordFlag
	 * is what ends RecordingTask's inner read loop. captureLock is checked only between read
	 * bursts.
	 */
	protected final void doStopCapture() {
		synchronized (captureLock) {
			captureLock.flag = false;
			if (this.loopbackEnabled) {
				recordFlag.flag = true;
			} else {
				recordFlag.flag = false;
			}
			if (this.recordingThread != null) {
				this.recordingThread.interrupt();
			}
		}
	}

	protected final void doStopPlayback() {
		synchronized (playbackLock) {
			playbackLock.flag = false;
			try {
				if (bassBoostEnabled && bassBoost != null) {
					bassBoost.release();
				}
				if (audioTrack != null) {
					audioTrack.stop();
					audioTrack.release();
					// With the track nulled, the next playAudio rebuilds it through
					// doStartPlayback.
					audioTrack = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}

	protected final void doStartCapture(Boolean loopbackEnabled) {
		this.loopbackEnabled = loopbackEnabled;
		// Example at 16000 Hz: frameCount = 16000*4*360/16000 = 1440, and recordBufferSize =
		// 1440*2*16*1/8 = 5760 bytes.
		frameCount = (captureSampleRate * 4) * 360 / 16000;
		recordBufferSize = frameCount * 2 * bitsPerSample * channels / 8;
		// AudioRecord rejects a buffer below its minimum, so the size is raised to that minimum.
		if (recordBufferSize < AudioRecord.getMinBufferSize(captureSampleRate, inChannelConfig, audioFormat)) {
			recordBufferSize = AudioRecord.getMinBufferSize(captureSampleRate, inChannelConfig, audioFormat);
			// frame count could be recalculated...
			frameCount = recordBufferSize / (captureSampleRate * 2 * channels / 8);
		}
		captureConfig.setBufferSize(recordBufferSize*2);
		recordBuffer = new byte[recordBufferSize];

		// If stop or release throws, the old instance is still dropped and rebuilt below.
		if (audioRecord != null) {
			try {
				logger2.debug("\u521b\u5efa\u4e4b\u524daudioRecorder\u4e0d\u4e3a\u7a7a");
				audioRecord.stop();
			} catch (Exception e) {}
			try {
				audioRecord.release();
				audioRecord.getState();
			} catch (Exception e) {}
			audioRecord = null;
		}
		if (audioRecord == null) {
			audioRecord = new AudioRecord(audioSource, captureSampleRate, inChannelConfig, audioFormat, recordBufferSize);
		}


		// RecordingTask sets finished back to true once it releases the recorder.
		super.finished = false;
		recordFlag.flag = true;
		// With recordSetting "1", reading waits until playAudio has written its samples and sets
		// recordFlag.
		if(cardConfig.recordSetting.equals("1")){
			recordFlag.flag = false;
		}
		RecordingTask task = new RecordingTask(this,loopbackEnabled);
		recordingThread = new Thread(task);
		recordingThread.setName("recording thread");
		recordingThread.start();
	}

	protected final void doStartPlayback(Boolean bassBoostEnabled) {
		this.bassBoostEnabled = bassBoostEnabled;
		try {
			trackBufferSize = AudioTrack
					.getMinBufferSize(playbackSampleRate, outChannelConfig, audioFormat);

			// Example: a device minimum of 4096 is raised to 24576, then doubled to 49152, so a
			// whole BLANK_VALUE write fits in the buffer.
			if (trackBufferSize < (BLANK_VALUE.length / 2)) {
				trackBufferSize = BLANK_VALUE.length / 2;
			}
			trackBufferSize = 2 * trackBufferSize;
			try {
				if (bassBoost != null) {
					bassBoost.release();
					bassBoost = null;
				}
				if (audioTrack != null) {
					audioTrack.stop();
					audioTrack.release();
				}
			} catch (Exception e) {

			}
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, playbackSampleRate,
					outChannelConfig, audioFormat, trackBufferSize, AudioTrack.MODE_STREAM);
			// Bass boost failures are ignored, and playback continues without it.
			if(bassBoostEnabled){
				try {
					bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());
					bassBoost.setStrength((short)1000);
					bassBoost.setEnabled(true);
				} catch (Exception e1) {
				}
			}
			audioTrack.flush();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void playAudio(byte[] audioBuffer, int length)
			throws IOException {
		// This holds only between startPlayback and stopPlayback.
		if (!playbackLock.flag) {
			throw new IOException("play Audio is closed");
		}
		
		Log.i("Dreamer", "getExternalStorageDirectory:"+Environment.getExternalStorageDirectory());
		Log.i("Dreamer", "getDataDirectory:"+Environment.getDataDirectory());
		Log.i("Dreamer", "getDownloadCacheDirectory:"+Environment.getDownloadCacheDirectory());
		Log.i("Dreamer", "getRootDirectory:"+Environment.getRootDirectory());
		
		// Each call truncates data.txt in the app's own cache folder (java.io.tmpdir), which other
		// apps can't read, and rewrites it with the played bytes as signed decimals. Storage that
		// cannot be written skips the dump, not the play.
		BufferedWriter bw = null;
		try {
			FileOutputStream fos = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "data.txt"));
			OutputStreamWriter outWriter = new OutputStreamWriter(fos);
			bw= new BufferedWriter(outWriter);
		} catch (IOException e) {
			logger2.warn("data.txt: " + e.getMessage());
		}
		try {
			// The track is released at the end of every call, so each call after the first
			// rebuilds it here.
			if (this.audioTrack == null) {
				doStartPlayback(bassBoostEnabled);
			}
			audioTrack.play();
			Log.i("Dreamer", "audioBuffer.length:"+audioBuffer.length);
			Log.i("Dreamer", "length:"+length);
			audioTrack.write(audioBuffer, 0, length);
			for (int i=0; bw != null && i<length; i++) {
					// Prints all the values in the buffer in text format
					bw.write(Integer.toString(audioBuffer[i]) + " ");
					if ((i % 16) == 0) {
						bw.newLine();
					}
			}
			// Pads with silence so samples plus padding total BLANK_VALUE.length bytes. A length
			// of 49152 or more gets no padding.
			if (BLANK_VALUE.length - length > 0) {
				audioTrack.write(BLANK_VALUE, 0, BLANK_VALUE.length - length);
				Log.i("Dreamer", "BLANK_VALUE.length:"+BLANK_VALUE.length);
				Log.i("Dreamer", "BLANK_VALUE.length - length:"+(BLANK_VALUE.length - length));
				int k=0;		
				for (int i=0; bw != null && i<(BLANK_VALUE.length - length); i++) {
					// Prints all the values in the buffer in text format
					bw.write(Integer.toString(BLANK_VALUE[i]) + "  ");
					k = i % 8;
					if (k == 0) {
						bw.newLine();
					}
				}
			}
			if(cardConfig.recordSetting.equals("1"))
				recordFlag.flag = true;
			audioTrack.flush();
						
			// A non-numeric extraDelay leaves the base 70 ms. The sleep adds the play time of
			// 16-bit mono: 8820 bytes at 44100 Hz gives 8820*1000/44100/2 = 100 ms.
			int ms = 70 ;
			try {
				ms += Integer.valueOf(cardConfig.extraDelay);
			} catch (Exception e) {
			}
			Thread.sleep(ms + length * 1000 / playbackSampleRate / 2);
			
            // 48 zero bytes are written after the sleep. The dump loop below writes nothing when
            // length is 48 or more.
            audioTrack.write(blankArray, 0, blankArray.length);
            Log.i("Dreamer", "TAIL.length:"+blankArray.length);
            int k=0;	
            for (int i=0; bw != null && i<(blankArray.length - length); i++) {
					// Prints all the values in the buffer in text format
					bw.write(Integer.toString(blankArray[i]) + "  ");
					k = i % 8;
					if (k == 0) {
						bw.newLine();
					}
             }
			if (bw != null) {
				bw.close();
			}
			audioTrack.flush();
			Thread.sleep(10);
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;

		} catch (Exception e) {
			// Any failure, including an interrupted sleep, reaches the caller as an IOException
			// carrying only the message.
			throw new IOException(e.getMessage());
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
