/*
 * Stand-in for the audio output's 16-bit sample path: Robolectric's ShadowAudioTrack hands byte
 * writes to its data listeners but drops short[] writes. This shadow passes them on the same way,
 * as little-endian bytes, and a blocking write takes as long as its samples take to play.
 */
package com.mf.mpos.device;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPcm16AudioTrack extends ShadowAudioTrack {

	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		byte[] b = new byte[size * 2];
		for (int i = 0; i < size; i++) {
			b[2 * i] = (byte) data[offset + i];
			b[2 * i + 1] = (byte) (data[offset + i] >> 8);
		}
		int n = native_write_byte(b, 0, b.length, format, blocking) / 2;
		if (blocking) {
			try {
				Thread.sleep(size * 1000L / (track.getSampleRate() * track.getChannelCount()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return n;
	}
}
