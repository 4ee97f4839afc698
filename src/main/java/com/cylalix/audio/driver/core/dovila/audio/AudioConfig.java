/*
 * Holds the playback and recording parameters, mono 16-bit PCM at the given rate, that AudioUtils
 * passes to AudioTrack and AudioRecord; both buffer sizes start at 0 and are filled in there.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;

public final class AudioConfig {
    int audioSource;
    int sampleRate;
    int channelConfig;
    int audioFormat;
    int streamType;
    int bufferSize;
    int recordSampleRate;
    int recordChannelConfig;
    int recordFormat;
    int recordSource;
    int recordBufferSize;

    public AudioConfig(int sampleRates) {
        this.audioSource = AudioManager.STREAM_MUSIC;
        this.sampleRate = 44100;
        this.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        this.streamType = AudioManager.STREAM_SYSTEM;
        this.bufferSize = 0;
        this.recordSampleRate = 44100;
        this.recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        this.recordFormat = AudioFormat.ENCODING_PCM_16BIT;
        this.recordSource = MediaRecorder.AudioSource.MIC;
        this.recordBufferSize = 0;
        // The caller's rate overrides the 44100 default for both playback and recording.
        this.sampleRate = sampleRates;
        this.recordSampleRate = sampleRates;
    }
}
