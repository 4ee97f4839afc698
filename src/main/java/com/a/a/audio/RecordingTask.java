package com.a.a.audio;

import android.media.AudioRecord;

final class RecordingTask implements Runnable {
	final AudioPipe pipe;
	private final Boolean loopbackEnabled;

	RecordingTask(AudioPipe pipe, Boolean loopbackEnabled) {
		this.pipe = pipe;
		this.loopbackEnabled = loopbackEnabled;
	}

	public final void run() {
		// Loopback mode starts the recorder once and keeps it running. recordFlag only gates
		// whether reads happen, and the loop spins while it is false.
		if (loopbackEnabled) {
			final AudioRecord record = pipe.audioRecord;
			pipe.audioRecord.startRecording();
			while (pipe.captureLock.flag) {
				if (pipe.recordFlag.flag) {
					if (pipe.audioRecord.read(pipe.recordBuffer, 0, pipe.recordBuffer.length) > 0) {
						// The same shared buffer is passed on every read and is overwritten by the
						// next one, whatever count read returned.
						pipe.dataListener.onAudioData(pipe.recordBuffer);
					}
				}
			}
			try {
				record.stop();
				record.release();
				record.getState();
				if (pipe.audioRecord == record) {
					pipe.audioRecord = null;
				}
				pipe.finished = true;
			} catch (Exception e) {
				try {
					record.release();
				} catch (Exception ignored) {
				}
				e.printStackTrace();
				if (pipe.audioRecord == record) {
					pipe.audioRecord = null;
				}
				pipe.finished = true;
			}
		} else {
			try {
				while (pipe.captureLock.flag) {
					while (pipe.recordFlag.flag) {
						// With recordSetting "1", the recorder is released after each burst, so it
						// is rebuilt here when recording resumes.
						if (pipe.audioRecord == null) {
							pipe.audioRecord = new AudioRecord(pipe.audioSource, pipe.captureSampleRate, pipe.inChannelConfig, pipe.audioFormat, pipe.recordBufferSize);
						}
						if (pipe.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
							pipe.audioRecord.startRecording();
						}
						if (pipe.audioRecord.read(pipe.recordBuffer, 0, pipe.recordBuffer.length) > 0) {
							pipe.dataListener.onAudioData(pipe.recordBuffer);
						}
					}
					pipe.audioRecord.stop();
					
					if(pipe.cardConfig.recordSetting.equals("1")){
						pipe.audioRecord.release();
						AudioPipe.logger2.debug(" audioRecorder.release() ");
						pipe.audioRecord = null;
						pipe.finished = true;
					}
					// Waits until recording is re-enabled or capture stops
					while(!pipe.recordFlag.flag && pipe.captureLock.flag ) {
						Thread.sleep(5);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure ends capture as a whole, not just the current burst.
				pipe.doStopCapture();
			}
			try {
				if (pipe.audioRecord != null) {
					pipe.audioRecord.release();
					AudioPipe.logger2.debug("audioRecorder.getState()"+pipe.audioRecord.getState());
					pipe.audioRecord.getState();
				}
				pipe.audioRecord = null;
				pipe.finished = true;
			} catch (Exception e) {
				if (pipe.audioRecord != null) {
					pipe.audioRecord.stop();
					pipe.audioRecord.release();	
				}
				e.printStackTrace();
				pipe.audioRecord = null;
				pipe.finished = true;
			}
		}
	}
}
