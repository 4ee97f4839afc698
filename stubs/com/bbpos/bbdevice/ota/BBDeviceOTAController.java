// Stand-in for the reader maker's OTA (firmware update) controller, com.bbpos.bbdevice.ota.BBDeviceOTAController,
// which is outside code and not available. Only the members the driver calls, written from its callers: the driver
// reports link results to it and hands it device-info tables while an update runs.
package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

public class BBDeviceOTAController {
	private static BBDeviceOTAController instance;
	private Context context;
	private Object listener;
	private boolean lastFailed;
	private String lastMessage;
	private Hashtable lastTable;

	private BBDeviceOTAController(Context context, Object listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * One shared instance; later calls keep the first context and take a non-null listener.
	 */
	public static synchronized BBDeviceOTAController getInstance(Context context, Object listener) {
		if (instance == null) {
			instance = new BBDeviceOTAController(context, listener);
		} else if (listener != null) {
			instance.listener = listener;
		}
		return instance;
	}

	/**
	 * Records the outcome of the last link step: whether it ended the update and why.
	 */
	public void internalFunction1(boolean failed, String message) {
		lastFailed = failed;
		lastMessage = message;
	}

	/**
	 * Records the device-info table the reader returned during an update.
	 */
	public void internalFunction2(Hashtable table) {
		lastTable = table;
	}
}
