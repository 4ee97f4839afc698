package com.cylalix.audio.agent;

import android.media.AudioManager;
import android.util.Log;

import com.cylalix.audio.core.model.MobileConfig;
import com.cylalix.audio.core.util.AgentUtil;
import com.cylalix.audio.core.util.ConfigXmlParser;
import com.cylalix.audio.driver.sdk.DovilaSdkInterface;

/** 
* @ClassName: AutoDetectAudioDevice 
* @Description: 音频类
*/
public final class AutoDetectAudioDevice extends AudioManager2{

	private static String TAG = "AudioManager_ACME";

	/**
	 * Returns the first config whose deviceType equals the argument exactly, skipping entries
	 * flagged as default SDK. Returns null when configs is null or nothing matches.
	 */
	private static MobileConfig findDevice(String deviceType) {
		if (configs != null)
			for (int i = 0; i < configs.size(); i++) {
				MobileConfig conf = (MobileConfig) configs.get(i);
				if (conf.deviceType == null
						|| !conf.deviceType.equals(deviceType)
						|| conf.isDefaultSDK())
					continue;
				return conf;
			}
		return null;
	}

	@Override
	protected final boolean doConnect(String deviceInfo) {
		// 如果设备信息为空
		if (deviceInfo == null) {
			Log.d(TAG, "<><><><><><><><><><>1 deviceInfo:" + deviceInfo);
			try {
				// 如果存在配置
				if (configs != null && configs.size() > 0) {
					// Both lookups run up front. The 71623 entry takes precedence, and the 71142
					// entry is used on its own only when no 71623 entry exists.
					MobileConfig conf71623 = findDevice("A10071623");
					MobileConfig conf71142 = findDevice("A100071142");
					if (conf71623 != null) {
						Log.e(TAG, "<><><><><><><><><><>71623:");
						AudioAgent audiodevice = new AudioAgent(conf71623);
						// 切换至conf71623中指定的波特率
						AgentUtil.applyConfig(audiodevice, conf71623);
						
						String pn = "";
						pn = AgentUtil.readSessionProductNumber(audiodevice);
						Log.e(TAG, "pn:" + pn);
						this.agent = audiodevice;
						
						// The agent starts with the 71623 settings, but the product number the
						// device reports decides which config the agent finally uses.
						if ( pn.equals("A10071623")) {
							AgentUtil.testConnection(audiodevice);
						} else if (pn.equals("A100071142") && conf71142 != null) {
							// The first agent's audio is released before the replacement agent is
							// created and initialised.
							audiodevice.uninitAudio();
							AudioAgent audiodevice1 = new AudioAgent(conf71142);
							audiodevice1.initAudio();
							AgentUtil.applyConfig(audiodevice1, conf71142);
							AgentUtil.testConnection(audiodevice1);
							this.agent = audiodevice1;
						}
						
						// An empty product number means no valid reply, and the method returns
						// false. this.agent has already been set by this point.
						if (pn.equals(""))
							return false;
						return true;
					} if (conf71142 != null) {
						Log.e(TAG, "<><><><><><><><><><>71142:");
						AudioAgent audiodevice = new AudioAgent(conf71142);
						// 初始化audiodevice
						AgentUtil.applyConfig(audiodevice, conf71142);
						String pn = "";
						pn = AgentUtil.readSessionProductNumber(audiodevice);
						Log.e(TAG, "pn:" + pn);
						this.agent = audiodevice;
						if (pn.equals(""))
							return false;
						return true;
					} else {
						Log.e(TAG, "<><><><><><><><><><>default:");
						// With no matching config, the raw driver is probed with baud mode 3 first
						// and then mode 0. The first mode that yields a non-empty product number
						// wins.
						DovilaSdkInterface.setMinAvailableAmplitude();
						DovilaSdkInterface.closeDevice();
						if (DovilaSdkInterface.changeBaudrate(3)) {
							Log.e(TAG, "<><><><><><><><><><>14700:");
							String pn = AgentUtil.readProductNumber();
							if (pn != null) {
								MobileConfig config = ConfigXmlParser
										.fillConfigForDevice(
												AutoDetectAudioDevice.configs, pn);
								this.agent = new AudioAgent(config);
								try {
									this.agent.disableAmpDecode();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// readProductNumber never returns null, so an empty string falls
								// through to the next mode.
								if (!pn.equals(""))
									return true;
							}
						}
						if (DovilaSdkInterface.changeBaudrate(0)) {
							Log.e(TAG, "<><><><><><><><><><>3675:");
							String pn = AgentUtil.readProductNumber();
							if (pn != null) {
								MobileConfig config = ConfigXmlParser
										.fillConfigForDevice(
												AutoDetectAudioDevice.configs, pn);
								this.agent = new AudioAgent(config);
								try {
									this.agent.disableAmpDecode();
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (!pn.equals(""))
									return true;
							}
						}
					}
				}
				return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		} else {
			Log.e(TAG, "<><><><><><><><><><>else deviceInfo:" + deviceInfo);
			// With explicit device info there is no probing. The music stream is raised to its
			// maximum, then tryConnect is called with 3000.
			AudioManager manager = (AudioManager) context
					.getSystemService("audio");
			manager.setStreamVolume(AudioManager.STREAM_MUSIC,
					manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					0);
			return tryConnect(deviceInfo, 3000);
		}
	}

}
