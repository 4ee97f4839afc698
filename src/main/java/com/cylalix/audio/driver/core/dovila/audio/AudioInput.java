/*
 * Recording source that can be started, stopped, polled for state and read into short buffers.
 */
package com.cylalix.audio.driver.core.dovila.audio;

public interface AudioInput {

    public int read(short[] buffer, int size);

    public boolean start();

    public boolean stop();

    public int getState();

    public void startRecording();
}
