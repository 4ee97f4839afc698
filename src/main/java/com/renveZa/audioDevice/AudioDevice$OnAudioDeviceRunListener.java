/*
 * Listener passed along the send and receive paths; onOpen's body is empty.
 */
package com.renveZa.audioDevice;

class AudioDevice$OnAudioDeviceRunListener {

    final AudioDevice device;

    AudioDevice$OnAudioDeviceRunListener(AudioDevice device) {
        this.device = device;
    }

    public void onOpen(){

    }

}
