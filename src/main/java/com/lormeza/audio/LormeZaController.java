/*
 * Sets up the single controller that links the app to an audio-jack device. It registers
 * SwipeEventReceiver for stop-recording and headset-plug broadcasts, builds a CardConfig for this
 * phone, and sets the ringer mode and music volume. Settings come from the first
 * TB_PHONE_PARAMETER row matching the device model, or else from built-in defaults.
 * SwipeEventReceiver reads and changes this object's state, headsetPlugged, listener and
 * audioEngine fields and forwards events to the SwipeListener.
 */
package com.lormeza.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.lormeza.core.db.CardConfig;
import com.lormeza.core.db.ConfigDatabase;
import com.lormeza.core.db.PhoneParameter;
import com.lormeza.util.Logger;
import com.lormeza.util.SharedPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <B>描述：</B> 通过声音和设备进行交互。
 */
public class LormeZaController {

	private static int recordState=2;
	private static int headsetState=1;
	private static int decodeState=3;
	private static int errorState=4;
	
	private static int channelMode=1;
	private static int sampleMode=2;
	private static int gainMode=3;
	
	

	private AudioManager audioManager;// 音频控制相关
	private Context context;
	private static LormeZaController instance;// controller实例（单例模式）
	private SwipeEventReceiver serviceReceiver;// 广播接收器

	SharedPrefs prefs;// 偏好设置
	Intent stopIntent;// 停止录音广播
	/**
	 * Set to STATE_DECODING by the receiver and back to STATE_IDLE by reset.
	 */
	ControllerState state;// 记录刷卡器状态
	Logger log; // 记录日志信息
	private boolean started;
	SwipeListener listener;// 刷卡器事件监听器
	ConfigDatabase db;// 数据库配置
	private boolean paused;

	/**
	 * Written only by SwipeEventReceiver when a headset is plugged in or removed.
	 */
	boolean headsetPlugged;// 判断耳机是否插入
	private PhoneParameter phoneParams;// 数据模型
	private CardConfig config;// 刷卡配置
	private PendingBuffer pendingData;
	private boolean busy;

	AudioLink audioEngine;// 音频通信

	/**
	 * 构造刷卡器实例
	 */
	private LormeZaController(Context paramContext, SwipeListener listener) {
		log = Logger.getLogger(LormeZaController.class);
		audioEngine = AudioLink.getInstance();
		headsetPlugged = false;
		pendingData = new PendingBuffer();
		busy = false;
		started = false;
		paused = false;
		state = ControllerState.STATE_IDLE;
		// Keeps the application context, which outlives any single activity, because the singleton
		// holds it.
		context = paramContext.getApplicationContext();
		this.listener = listener;
		prefs = new SharedPrefs(context);
		db = ConfigDatabase.getInstance(context);
		stopIntent = new Intent("com.bbpos.lormeza4.STOP_RECORDING");

		// 注册广播接收者
		if (serviceReceiver == null) {
			log.info("serviceReceiver create");
			serviceReceiver = new SwipeEventReceiver(this, (byte) 0);
			IntentFilter localIntentFilter = new IntentFilter();
			localIntentFilter.addAction("com.bbpos.lormeza4.STOP_RECORDING");
			localIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
			// From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED keeps other apps
			// from sending to this receiver.
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(serviceReceiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(serviceReceiver, localIntentFilter);
			}
			log.info("register ServiceReceiver");
		} else {
			log.info("serviceReceivera");
			IntentFilter localIntentFilter = new IntentFilter();
			localIntentFilter.addAction("com.bbpos.lormeza4.STOP_RECORDING");
			localIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(serviceReceiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(serviceReceiver, localIntentFilter);
			}
			log.info("register ServiceReceiver");
		}

		// 获取配置文件信息
		String modelnumber = AudioLink.getDeviceModel();// 获取机型
		Map<String, String> whereMap = new HashMap<String, String>();
		whereMap.put("modelnumber=", modelnumber);
		log.info("手机型号:" + modelnumber);
		db = ConfigDatabase.getInstance(context);

		// 通过参数初始化对象
		List<PhoneParameter> query = ConfigDatabase.query("TB_PHONE_PARAMETER", whereMap);
		// Only the first matching row is used. No match leaves phoneParams null, and the defaults
		// below apply.
		phoneParams = query.size() > 0 ? query.get(0) : null;

		// 如果机型配置文件参数存在，就用该文件参数，否则用默认参数生成对象
		if (phoneParams != null) {
			log.info("ok");
			config = new CardConfig();
			config.headLength = phoneParams.headLength;
			config.outputRate = phoneParams.outputRate;
			config.audioEffect = phoneParams.audioEffect;
			config.mode = phoneParams.mode;
			config.deviceModel = phoneParams.deviceModel;
			// deviceName takes the row's deviceModel as well.
			config.deviceName = phoneParams.deviceModel;
			config.inputRate = phoneParams.inputRate;
			config.fullDuplex = phoneParams.fullDuplex;
			config.gain = phoneParams.gain;
			config.recordChannels = phoneParams.recordChannels;
			config.sampleMode = phoneParams.sampleMode;
			config.gainMode = phoneParams.gainMode;
			String aishu = prefs.readPref("Config", "AISHUAVER");
			log.info("手机记录刷卡器版本:" + aishu);

		} else {
			config = new CardConfig();
			log.info("null");
			// The defaults use 8000 Hz for both rates, a 500 head length, gain 1, and full duplex
			// on.
			config.headLength = "500";
			config.outputRate = "8000";
			config.audioEffect = "0";
			config.mode = "0";
			config.deviceModel = "unknow";
			config.deviceName = "unknow";
			config.inputRate = "8000";
			config.fullDuplex = "1";
			config.gain = "1";
			config.recordChannels = "1";
			config.sampleMode = "0";
			config.gainMode = "4";

		}

		// 设置手机声音大小
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		SharedPrefs configs = new SharedPrefs(context);
		// Stores the previous ringer mode and music volume under the Config prefs before changing
		// them.
		configs.writePref("Config", "AudioMode", audioManager.getRingerMode() + "");
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);//  设置为正常铃声模式
		configs.writePref("Config", "AudioVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
		int systemMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// 音量百分比，默认85
		int volumePercent = 85;
		if (phoneParams != null) {
			try {
				// A missing or non-numeric volume keeps the default of 85 percent.
				volumePercent = Integer.valueOf(phoneParams.volume);
			} catch (Exception localException) {
			}
		}
		
		int flag = 0;		
		if (phoneParams != null) {
			try {
				// gainMode becomes the setStreamVolume flags, but only for a matched row. The
				// default config's gainMode of 4 is never used here, so the flags stay 0.
				flag = Integer.valueOf(phoneParams.gainMode);
			} catch (Exception localException) {
			}
		}
		
		// Integer math on the percent: with a maximum of 15 and 85 percent, 85 * 15 / 100 = 12.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumePercent * systemMax / 100, flag);// 设置系统声音大小
		log.info("AudioManager.STREAM_MUSIC:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "flags: " + flag);
	}

	/**
	 * 以单例模式，返回刷卡器实例对象
	 */
	public static LormeZaController getInstance(Context paramContext, SwipeListener paramLormeZaControllerListener) {
		// Only the first call builds the controller and uses its context. Later calls only replace
		// the listener, and only when the new one is non-null.
		if (instance == null) {
			instance = new LormeZaController(paramContext, paramLormeZaControllerListener);
		} else if (paramLormeZaControllerListener != null) {
			instance.listener = paramLormeZaControllerListener;
		}
		return instance;
	}

	/**
	 * 重置刷卡器信息
	 */
	public final void reset() {
		log.info("resetLormeZa()");
		// Only the state goes back to idle. The other fields keep their values.
		state = ControllerState.STATE_IDLE;
	}

}
