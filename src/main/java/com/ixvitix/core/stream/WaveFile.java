package com.ixvitix.core.stream;

import com.a.a.c.FskCodeParams;
import com.lorrerex.audio.decode.ByteUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A 16-bit mono PCM WAV file: the RIFF header fields FskFileWriter lays out, and the open file.
 */
final class WaveFile {
	String filePath;
	RandomAccessFile file;

	final String riffId = "RIFF";
	int riffSize = 36;
	final String format = "WAVE";
	final String subchunk1Id = "fmt ";
	final int subchunk1Size = 16;
	final short audioFormat = 1;
	final short numChannels = 1;
	final int sampleRate;
	final int byteRate;
	final short blockAlign;
	final short bitsPerSample = 16;
	final String subchunk2Id = "data";
	int dataSize = 0;
	byte[] extra = null;

	WaveFile(FskCodeParams params) {
		sampleRate = params.getSampleRate();
		byteRate = sampleRate * numChannels * bitsPerSample / 8;
		blockAlign = (short) (numChannels * bitsPerSample / 8);
	}

	/**
	 * Sets the RIFF and data sizes in the header from the file's length.
	 */
	void updateHeader() throws IOException {
		long length = file.length();
		dataSize = (int) (length - 44);
		riffSize = (int) (length - 8);
		file.seek(4);
		file.write(ByteUtil.toBytes(riffSize));
		file.seek(40);
		file.write(ByteUtil.toBytes(dataSize));
	}

	void close() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			file = null;
		}
	}
}
