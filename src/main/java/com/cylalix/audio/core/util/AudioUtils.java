/*
 * Static helpers for a byte-command link and for audio setup: hex-formatting byte prefixes for
 * logs, raising music volume to maximum, and building fixed start and stop frames plus a
 * random-payload frame. The methods share only the static Random used for payloads and need no
 * call order.
 */
package com.cylalix.audio.core.util;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.Random;

public final class AudioUtils {
    private static Random random = new Random();

    /**
     * Each of the first end bytes becomes two lowercase hex digits, zero-padded, e.g. {0x0A, 0xFF}
     * with end 2 gives "0aff"; end outside 1..300 logs an error and returns null.
     */
    public static String bytesToHexString2(byte[] input, int end) {
        if (end > 0 && end <= 300) {
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < end; i++) {
                String temp = Integer.toHexString(input[i] & 0xFF);
                if (temp.length() < 2) {
                    sb.append(0);
                }
                sb.append(temp);
            }
            return sb.toString();
        }
        Log.e("bytesToHexString(byte[], int", "Illegal arguments!");
        return null;
    }

    public static void setVolumeToMax(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3), 0);
    }

    public static byte[] getStartCommand() {
        return new byte[]{(byte) 240, (byte) 199, (byte) 0, (byte) 0, (byte) 2,
                (byte) 0, (byte) 100};
    }

    /**
     * Payload bytes come from nextInt(128), so each is 0..127; size 3 gives an 8-byte frame with
     * byte 4 equal to 3, and sizes over 255 keep only their low eight bits in that byte.
     */
    public static byte[] buildRandomPacket(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (random.nextInt(128));
        }
        byte[] result = new byte[5 + data.length];
        result[0] = (byte) 240;
        result[1] = (byte) 195;
        result[2] = (byte) 0;
        result[3] = (byte) 0;
        result[4] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            result[i + 5] = data[i];
        }
        return result;
    }

    public static byte[] getStopCommand() {
        return new byte[]{(byte) 240, (byte) 198, (byte) 0, (byte) 0, (byte) 2,
                (byte) 1, (byte) 44};
    }

}
