package com.renveZa.audioDevice;

import android.content.Context;
import android.media.AudioManager;

/**
 * 调整媒体音量，使读卡器收到的音频信号足够强，通信结束后恢复用户原来的音量。
 */
public class AudioVolumeModifier {
    private final AudioManager audioManager;
    /**
     * 第一次调整前的音量，-1表示尚未调整过
     */
    private int previousVolume = -1;

    public AudioVolumeModifier(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 把媒体音量设为最大音量的minVolumePercent%（向上取整，至少1级），当前音量更高时保持不变。
     *
     * @param minVolumePercent 读卡器需要的最低音量，最大音量的百分比
     * @return 0表示成功；1表示没有音频服务；2表示音量设置未生效（如固定音量的设备）
     */
    public int setRandomVolume(int minVolumePercent) {
        if (audioManager == null) {
            return 1;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int target = (max * Math.max(0, Math.min(100, minVolumePercent)) + 99) / 100;
        target = Math.max(1, Math.min(max, target));
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (previousVolume < 0) {
            previousVolume = current;
        }
        if (current >= target) {
            return 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) >= target ? 0 : 2;
    }

    /**
     * 恢复第一次调整前的音量
     */
    public void recoverToPreviousVolume() {
        if (audioManager != null && previousVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
            previousVolume = -1;
        }
    }
}
