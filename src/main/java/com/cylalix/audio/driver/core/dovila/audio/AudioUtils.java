/*
 * Keeps one shared AudioConfig, player and recorder in static fields and builds the platform
 * AudioTrack and AudioRecord objects for them. prepare replaces the config, releases any current
 * audio and creates a new player and recorder, waiting up to 2 seconds for recording to begin.
 * stopAudio releases the underlying track and record but keeps both wrappers, and startAudio has
 * the same wrappers rebuild them, the pair DovilaApi.uninitAudio2 and initAudio2 use. Both factory
 * methods return null instead of throwing when the platform rejects the parameters.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.util.Config2;
import com.cylalix.audio.driver.core.util.Logger;

public final class AudioUtils {
    /**
     * Elapsed-realtime mark set by markTime and backdated by DovilaApi.uninitAudio2.
     */
    public static long lastTimestamp;
    private static String tag = "AudioUtils";
    private static int bufferSize = 0;
    /**
     * Recording buffer floor in bytes: Config2.maxRetries times 1024, recomputed on each
     * createAudioRecord.
     */
    private static int minBufferBytes = Config2.maxRetries << 10;
    private static AudioTrack2 playerRef = null;
    private static AudioTrack audioTrack = null;
    private static boolean enabled = false;
    public static Object trackLock = new Object();
    public static Object recordLock = new Object();
    private static AudioConfig config = null;
    private static AudioInput recorderRef = null;
    private static AudioRecord audioRecord = null;


    public static synchronized int prepare(int sampleRates) {
        Logger.debug(tag, "AudioUtils prepare " + sampleRates);
        AudioUtils.config = new AudioConfig(sampleRates);
        // Returns 1 on success, -5 if recording has not begun within 2 seconds, -6 if building
        // either object throws.
        int result = 1;
        try {
            // Releases any earlier track and record before new ones claim the devices.
            AudioUtils.stopAudio();
            AudioUtils.playerRef = new AudioPlayer(AudioUtils.config);
            AudioUtils.recorderRef = new AudioRecorder(AudioUtils.config);
            // The recorder constructor has already tried to start; this call throws if that left
            // no initialized record, giving -6.
            AudioUtils.recorderRef.startRecording();
            long start = SystemClock.elapsedRealtime();
            // 等待录音状态就绪，最多2秒
            while (AudioUtils.recorderRef.getState() != AudioRecord.RECORDSTATE_RECORDING) {
                long now = SystemClock.elapsedRealtime();
                if (now - start > 2000) {
                    result = -5;
                    Logger.debug(tag, "wait for startRecordState too long!");
                    break;
                }
            }
            if (result == 1) {
                Logger.debug(tag, "AudioUtils create Track AND Record Objects!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -6;
            Logger.error(tag, "create AudioTrack or AudioRecord err! samplerates:" + sampleRates);
        }
        return result;
    }

    static AudioTrack createAudioTrack(AudioConfig config) {
        // Both sizes take the platform minimum; on an error code config.bufferSize is reset to 0
        // and no track is built.
        AudioUtils.bufferSize = config.bufferSize = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
        if (config.bufferSize == AudioTrack.ERROR || config.bufferSize == AudioTrack.ERROR_BAD_VALUE) {
            config.bufferSize = 0;
            return null;
        }
        try {
            // The buffer is the minimum times Config2.channelCount, e.g. 4000 bytes times 2 gives
            // 8000.
            AudioUtils.audioTrack = new AudioTrack(config.audioSource, config.sampleRate, config.channelConfig, config.audioFormat, AudioUtils.bufferSize * Config2.channelCount, config.streamType);
        } catch (IllegalArgumentException e) {
            AudioUtils.audioTrack = null;
        }
        // A track that was constructed but did not initialize is released and null is returned.
        if (AudioUtils.audioTrack != null && AudioUtils.audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            if (AudioUtils.audioTrack != null) {
                AudioUtils.audioTrack.release();
                AudioUtils.audioTrack = null;
            }
        }
        return AudioUtils.audioTrack;
    }

    public static void setEnabled(boolean enable) {
        AudioUtils.enabled = enable;
    }

    public static boolean isEnabled() {
        return AudioUtils.enabled;
    }

    static AudioRecord createAudioRecord(AudioConfig config) {
        AudioUtils.minBufferBytes = Config2.maxRetries << 10;
        config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig, config.recordFormat);
        // Only a positive minimum is raised to the floor, e.g. 2048 becomes 4096 when maxRetries
        // is 4; negative error codes fall through to the check below.
        if (config.recordBufferSize > 0 && config.recordBufferSize < AudioUtils.minBufferBytes) {
            config.recordBufferSize = AudioUtils.minBufferBytes;
        }
        if (config.recordBufferSize == AudioRecord.ERROR || config.recordBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return null;
        }
        try {
            AudioUtils.audioRecord = new AudioRecord(config.recordSource, config.recordSampleRate, config.recordChannelConfig, config.recordFormat, config.recordBufferSize);
            // An uninitialized record is released so the device is not held by an unusable object.
            if (AudioUtils.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                AudioUtils.audioRecord.release();
                AudioUtils.audioRecord = null;
                return null;
            }
        } catch (IllegalArgumentException e) {
            AudioUtils.audioRecord = null;
        }

        return AudioUtils.audioRecord;
    }

    public synchronized static AudioTrack2 getPlayer() {
        return AudioUtils.playerRef;
    }


    public static AudioInput getRecorder() {
        return AudioUtils.recorderRef;
    }

    public static void markTime() {
        AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
    }

    public static synchronized boolean startAudio() {
        boolean result = true;
        try {
            if (AudioUtils.playerRef != null) {
                // create and start rebuild only what stopAudio released, so calling this while
                // audio is running leaves it as it is.
                AudioUtils.playerRef.create();
            }
            if (AudioUtils.recorderRef != null) {
                AudioUtils.recorderRef.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        // Returns false only when one of the calls throws.
        return result;
    }

    public synchronized static boolean stopAudio() {
        boolean result = true;
        try {
            if (AudioUtils.playerRef != null) {
                // Exceptions from release or stop are caught and reported as false.
                AudioUtils.playerRef.release();
            }
            if (AudioUtils.recorderRef != null) {
                AudioUtils.recorderRef.stop();
            }
            Logger.debug(AudioUtils.tag, "mAudioTrackAccess:" + AudioUtils.playerRef);
            Logger.debug(AudioUtils.tag, "mAudioRecordAccess:" + AudioUtils.recorderRef);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

}
