/*
 * Turns the two broadcasts that LormeZaController registers for into SwipeListener callbacks.
 * Headset-plug intents update headsetPlugged and report a plug or unplug. Stop-recording intents
 * carry an int state that picks the callback, and several of these also unpause the audio reader
 * and reset the controller to idle.
 */
package com.lormeza.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <B>描述：</B> 刷卡信号接收器，用于接收刷卡信号，并做出相应的回应
 */
final class SwipeEventReceiver extends BroadcastReceiver {

	/*
	 * 构造函数
	 */
	private SwipeEventReceiver(LormeZaController paramLormeZaController) {
		controller = paramLormeZaController;
	}

	/**
	 * The constructor LormeZaController calls. The byte argument is not read.
	 */
	SwipeEventReceiver(LormeZaController paramLormeZaController, byte unused) {
		this(paramLormeZaController);
	}

	final LormeZaController controller;

	@Override
	public final void onReceive(Context paramContext, Intent paramIntent) {

		/*
		 * 如果接收到耳机插拔信号
		 */
		if (paramIntent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			// state is 0 for unplugged and 1 for plugged, and microphone is 1 when the headset has
			// one.
			int i = paramIntent.getExtras().getInt("state");
			int j = paramIntent.getExtras().getInt("microphone");
			controller.log.info("----state:" + i + "microphone" + j);

			// The extra log line is written only while the controller is recording.
			if (controller.state == ControllerState.STATE_RECORDING) {
				String str = "received ACTION_HEADSET_PLUG: "
						+ ((i == 0) ? "Unplugged" : "Plugged") + " "
						+ ((j == 1) ? "Present" : "NotPresent");
				controller.log.info(str);
			}

			if (i == 0) {// 耳机拔出
				controller.log.info("耳机拔出");
				controller.headsetPlugged = false;
				controller.listener.onDeviceUnplugged();// 回调方法
			} else if (i == 1) {// 耳机插入
				controller.headsetPlugged = true;
				// Only a headset with a microphone is reported as the device. Without one,
				// headsetPlugged is still set but no callback fires.
				if (j == 1) {// 有麦克风的耳机插入
					controller.listener.onDevicePlugged();// 回调方法
				} else {
					controller.log.info("无麦克风的耳机插入");// 不做处理
				}
			}
		}

		/*
		 * 广播接收到刷卡器传递信息
		 */
		if (paramIntent.getAction().equals("com.bbpos.lormeza4.STOP_RECORDING")) {

			// A missing state reads as 0, which falls to the default case and does nothing.
			int state = paramIntent.getIntExtra("state", 0);// 广播状态

			switch (state) {
			case 2:// 停止录音的回调方法
				controller.listener.onInterrupted();
				break;

			case 3:// 等待刷卡
				controller.log.info("广播接收器,请刷卡");
				controller.listener.onWaitingForCardSwipe();
				break;

			case 4:// 启动录音方法
				controller.listener.onWaitingForDevice();
				break;

			case 5:// 更新状态为解码状态
				controller.state = ControllerState.STATE_DECODING;
				controller.listener.onDecodingStart();//解码信息处理
				break;

			case 6:// 解码结束
				controller.log.info("设置录音数据暂停:false");
				// The reader is unpaused before reset, and the listener is told last. Cases 7 and
				// 8 follow the same order.
				if ((controller.audioEngine != null) && (controller.audioEngine.reader != null)) {
					controller.audioEngine.reader.setPaused(false);
				}

				controller.reset();
				controller.listener.onTimeout();
				break;

			case 7:
				controller.log.info("设置录音数据暂停:false");
				if ((controller.audioEngine != null) && (controller.audioEngine.reader != null)) {
					controller.audioEngine.reader.setPaused(false);
				}

				controller.reset();
				controller.listener.onCardSwipeDetected();
				break;

			case 8:
				controller.log.info("设置录音数据暂停:false");
				if ((controller.audioEngine != null) && (controller.audioEngine.reader != null)) {
					controller.audioEngine.reader.setPaused(false);
				}

				controller.reset();
				controller.listener.onError(paramIntent.getExtras().getInt("errcode"), paramIntent.getExtras().getString("errormsg"));
				break;

			case 9:
				// errresult 1 only reports the error. Values 2 to 4 also unpause the reader and
				// reset. Any other value does nothing.
				switch (paramIntent.getExtras().getInt("errresult")) {
				case 1:
					controller.listener.onDecodeError();
					break;
				case 2:
					controller.listener.onDecodeError();
					controller.log.info("设置录音数据暂停:false");
					if ((controller.audioEngine != null)
							&& (controller.audioEngine.reader != null)) {
						controller.audioEngine.reader.setPaused(false);
					}
					controller.reset();
					break;
				case 3:
					controller.listener.onDecodeError();
					controller.log.info("设置录音数据暂停:false");
					if ((controller.audioEngine != null)
							&& (controller.audioEngine.reader != null)) {
						controller.audioEngine.reader.setPaused(false);
					}
					controller.reset();
					break;
				case 4:
					controller.listener.onDecodeError();
					controller.log.info("设置录音数据暂停:false");
					if ((controller.audioEngine != null)
							&& (controller.audioEngine.reader != null)) {
						controller.audioEngine.reader.setPaused(false);
					}
					controller.reset();
					break;
				}

				break;

			case 10:// 刷卡成功的回调
				controller.log.info("刷卡成功");
				// Missing string extras come back null, and missing track lengths come back 0.
				String formatID = paramIntent.getExtras().getString("formatID");
				String ksn = paramIntent.getExtras().getString("ksn");
				String encTracks = paramIntent.getExtras().getString(
						"encTracks");
				int encTrack1Length = paramIntent.getExtras().getInt(
						"track1Length");
				int encTrack2Length = paramIntent.getExtras().getInt(
						"track2Length");
				int encTrack3Length = paramIntent.getExtras().getInt(
						"track3Length");
				String randomNumber = paramIntent.getExtras().getString(
						"randomNumber");
				String maskedPAN = paramIntent.getExtras().getString(
						"maskedPAN");
				String expiryDate = paramIntent.getExtras().getString(
						"expiryDate");
				String cardHolderName = paramIntent.getExtras().getString(
						"cardHolderName");
				String lormezaInfo4 = paramIntent.getExtras().getString("mac");
				// The reset runs before onSwipeData, so the controller is already idle when the
				// listener sees the swipe.
				controller.reset();
				SwipeData swipe = new SwipeData();
				swipe.formatId = formatID;
				swipe.ksn = ksn;
				swipe.encTracks = encTracks;
				swipe.track1Length = encTrack1Length;
				swipe.track2Length = encTrack2Length;
				swipe.track3Length = encTrack3Length;
				swipe.randomNumber = randomNumber;
				swipe.maskedPan = maskedPAN;
				swipe.expiryDate = expiryDate;
				swipe.cardHolderName = cardHolderName;
				swipe.mac = lormezaInfo4;
				controller.listener.onSwipeData(swipe);
				break;

			default:
				break;
			}
		}

	}
}
