package com.cylalix.audio.driver.core.dovila.audio;

/**
 * Playback side of the audio modem. SendThread brackets each frame with beginWrite and endWrite.
 */
public interface AudioTrack2 {

    public int write(short[] buffer, int offset, int size);

    public boolean create();

    public boolean release();

    public int getPlayState();

    public int getState();

    public void play();

    public void stop();

    public void flush();

    /**
     * @return -1 when there is no usable track, 0 otherwise
     */
    public int checkError();

    /**
     * Starts playback so the samples written next go out at once.
     */
    public void beginWrite();

    /**
     * Returns after the samples written since beginWrite have been played, then stops playback.
     */
    public void endWrite();
}
