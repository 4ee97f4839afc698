/*
 * Reports an audio failure (commType "1") with the given pn as device type on a background thread,
 * then logs the server's reply.
 */
package com.cylalix.connect;

import android.util.Log;

final class UploadThread extends Thread{
	final String deviceType;
	UploadThread(String deviceTypes){ deviceType = deviceTypes;}
	
	@Override
	public final void run() {
		String result = BtConnector.uploadUnsupportedPhone("1", deviceType, "http://203.0.113.10:5001/DeviceConfigsServer/uploadUnsupportPhone");
		Log.d(BtConnector.logTag, "上传音频连接失败的手机信息到服务器："
				+ result);
	}
}
