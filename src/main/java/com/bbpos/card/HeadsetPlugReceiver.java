/*
 * Reacts to headset-plug broadcasts by moving the shared static DeviceController state between
 * plugged and unplugged. A plug event resets plug state, restarts monitoring if enabled, restarts
 * the recorder on listed models, then calls onDevicePlugged. An unplug event stops monitoring,
 * tears down an active EMV controller, clears firmwareVersion, calls onDeviceUnplugged and sets
 * music volume.
 */
package com.bbpos.card;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import com.bbpos.connection.BluetoothVersion;

final class HeadsetPlugReceiver extends BroadcastReceiver {
	private DeviceController controller;
	private DeviceController _safeSetSampleRate;
	boolean isPlugged = false;
	boolean hasReceived = false;

	HeadsetPlugReceiver(DeviceController d, DeviceController dc) {
		super();
		controller = d;
		_safeSetSampleRate = dc;
	}

	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
			hasReceived = true;
			int state = intent.getExtras().getInt("state");
			int microphone = intent.getExtras().getInt("microphone");
			// Plugged requires both extras to be nonzero, so a headset without a microphone (state
			// 1, microphone 0) counts as unplugged.
			if (state == 0 || microphone == 0) {
				this.isPlugged = false;
			} else {
				this.isPlugged = true;
			}
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (this.isPlugged) {
				DeviceController.resetPlugState();
				if (DeviceController.monitorEnabled) {
					DeviceController.startMonitor();
				}

				// these models need the audio recorder restarted after plug-in
				if (Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID2") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("ME525+")) {
					// A running recorder is stopped, paused 200 ms and restarted; a failed restart
					// is ignored so onDevicePlugged still runs.
					if (DeviceController.audioRecorder.isRecording()) {
						DeviceController.audioRecorder.stop();
						try {
							Thread.sleep(200L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							DeviceController.audioRecorder.start();
						} catch (Exception e) {
						}
					}
				}
				DeviceController.onDevicePlugged();
			} else {
				if (DeviceController.monitorEnabled) {
					DeviceController.stopMonitor();
				}
				if (DeviceController.controllerMode) {
					// The mode is read before release so the audio connection can still be stopped
					// when it was AUDIO.
					BluetoothVersion connectionType = DeviceController.emvController.getMode();
					DeviceController.controllerMode = false;
					DeviceController.emvController.stopAudio();
					DeviceController.emvController.release();
					if (connectionType == BluetoothVersion.AUDIO) {
						DeviceController.stopAudioConnection();
					}
				}
				DeviceController.firmwareVersion = null;
				DeviceController.onDeviceUnplugged();

				// With speed-up enabled the volume change runs on a separate VolumeResetTask
				// thread; otherwise music volume is set here, to maximum on one listed model and
				// to zero on all others.
				if (Utils.enableSpeedUpBootTime) {
					new Thread(new VolumeResetTask(audioManager)).start();
				} else {
					if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
					} else {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					}
				}
			}
		}
	}
	
}
