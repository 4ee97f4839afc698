/*
 * Wraps one AudioTrack, built from an AudioConfig through AudioUtils.createAudioTrack, behind
 * methods synchronized on this object. A null track turns each call into a no-op, and the state
 * getters then return -1. Output follows beginWrite, which resets the frame count and starts
 * playback, then write calls that add to the count, then endWrite, which waits for playback to
 * reach that count before stopping. release drops the track and create builds a new one, so one
 * player can outlive several tracks.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioTrack;

public final class AudioPlayer implements AudioTrack2 {
    private AudioConfig config;
    private AudioTrack track = null;
    /**
     * Frames accepted since the last beginWrite; endWrite waits for the playback head to reach
     * this count.
     */
    private int framesWritten = 0;

    public AudioPlayer(AudioConfig config) {
        this.config = config;
        this.create();
    }

    @Override
    public synchronized int write(short[] buffer, int offset, int size) {
        int result = 0;
        try {
            if (this.track != null) {
                result = this.track.write(buffer, offset, size);
                // Negative AudioTrack error codes are returned but not counted.
                if (result > 0) {
                    this.framesWritten += result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public synchronized boolean create() {
        boolean result = false;
        if (this.track == null) {
            this.track = AudioUtils.createAudioTrack(this.config);
            // True whenever no track existed before, even if createAudioTrack returned null.
            result = true;
        }
        return result;
    }

    @Override
    public synchronized boolean release() {
        boolean result = true;
        if (this.track != null) {
            if (this.track != null) {
                this.track.stop();
                this.track.release();
                this.track = null;
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public synchronized int getPlayState() {
        return this.track == null ? -1 : this.track.getPlayState();
    }

    @Override
    public synchronized int getState() {
        return this.track == null ? -1 : this.track.getState();
    }

    @Override
    public synchronized void play() {
        if (this.track != null) {
            this.track.play();
        }
    }

    @Override
    public synchronized void stop() {
        if (this.track != null) {
            this.track.stop();
        }
    }

    @Override
    public synchronized void flush() {
        if (this.track != null) {
            this.track.flush();
        }
    }

    @Override
    public synchronized int checkError() {
        return (this.track == null || this.track.getState() != AudioTrack.STATE_INITIALIZED) ? -1 : 0;
    }

    @Override
    public void beginWrite() {
        synchronized (this) {
            this.framesWritten = 0;
            if (this.track != null) {
                this.track.play();
            }
        }
    }

    @Override
    public void endWrite() {
        AudioTrack current;
        int frames;
        synchronized (this) {
            // Track and count are copied under the lock so the wait below does not block write or
            // release.
            current = this.track;
            frames = this.framesWritten;
        }
        if (current == null) {
            return;
        }
        // Waits for the head to pass the last written frame, at most the frames' play time plus
        // 500 ms, so stop does not cut the frame's tail.
        long deadline = System.currentTimeMillis() + frames * 1000L / this.config.sampleRate + 500L;
        try {
            // Example: 22050 frames at 44100 Hz cap the wait at 500 + 500 = 1000 ms.
            while (current.getPlaybackHeadPosition() < frames && System.currentTimeMillis() < deadline) {
                Thread.sleep(5L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            // Stops only if the track was not released or replaced during the wait.
            if (this.track == current) {
                this.track.stop();
            }
        }
    }
}
