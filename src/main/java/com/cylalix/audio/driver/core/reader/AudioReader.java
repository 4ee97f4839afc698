/*
 * Fills a caller's short buffer with 16-bit samples and returns how many were written. In mode 0
 * the samples come from a recorder obtained through AudioUtils; in mode 1 they come from an open
 * file stream. mode and fileStream are static and shared by all instances, while the recorder and
 * the 4096-byte scratch buffer belong to each instance. File bytes are paired low byte first into
 * samples.
 */
package com.cylalix.audio.driver.core.reader;

import com.cylalix.audio.driver.core.dovila.audio.AudioInput;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.audio.driver.core.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 从录音或文件中读取音频数据
 */
public final class AudioReader {

	private static String TAG = "DataInput";

	private AudioInput audioRecord = null;

	// 0: 从录音读取, 1: 从文件读取
	private static int mode = 0;

	private static String filePath = null;
	private static FileInputStream fileStream = null;
	private byte[] buffer = new byte[4096];

	/**
	 * Gets a recorder lazily if none is held, and starts it when getState() returns 1. Returns
	 * false when no recorder can be obtained or the start throws, so readSamples then returns 0.
	 */
	private boolean prepareRecord() {

		if (audioRecord == null) {
			if (audioRecord == null) {
				audioRecord = AudioUtils.getRecorder();
			}

			if (audioRecord == null) {
				Logger.error(TAG, "audioRecord is null!");
				return false;
			}
		}

		// 状态为 1 时开始录音
		if (audioRecord.getState() == 1) {
			try {
				audioRecord.startRecording();

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	public void startRecording() {
		audioRecord = AudioUtils.getRecorder();
	}

	public int readSamples(short[] buffer, int maxLength) {
		int length = 0;

		// Any mode other than 0 or 1 leaves length at 0.
		if (mode == 0) {
			if (prepareRecord()) {
				length = audioRecord.read(buffer, maxLength);
			}
		} else if (mode == 1) {
			try {
				if (fileStream != null) {
					// Here buffer is the short[] parameter, which hides the field, so the byte
					// count is maxLength*2 capped at the output array's length; e.g. maxLength 100
					// with a 300-element array asks for up to 200 bytes.
					int size = maxLength * 2 > buffer.length ? buffer.length : maxLength * 2;

					int fread = fileStream.read(this.buffer, 0, size);
					// At end of stream read returns -1, so nothing is written and 0 is returned.
					if (fread != -1) {
						int offset = 0;
						// 每两个字节（低位在前）合成一个采样
						for (int i = 0; i < fread / 2; i++) {
							// fread/2 rounds down, so an odd trailing byte is dropped; e.g. 5
							// bytes read give 2 samples.
							buffer[offset] = DataUtils.combineShort(this.buffer[i * 2], this.buffer[i * 2 + 1]);
							offset++;
						}
						length += offset;
					}
				} else {
					Logger.debug(TAG, "fis is null!");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return length;
	}
}
