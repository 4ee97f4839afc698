/*
 * Opens a Bluetooth link to the given MAC through AppConfig.bluetoothManager on a worker thread.
 * It then closes the device picker and starts the TaskFactory connect task. The task is stored in
 * activity.connectTask so that DeviceMessageHandler can cancel it.
 */
package com.rennetro.pos.activity.devicecheck;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.task.BaseTask;
import com.rennetro.pos.task.TaskFactory;

final class DeviceOpenThread extends Thread {
	final DectectDeviceActivity activity;
	private final String value;
	
	DeviceOpenThread(DectectDeviceActivity activity, String mac) {
		super();
		this.activity = activity;
		this.value = mac;
	}
	
	@Override
	public final void run() {
		AppConfig.jhlDeviceAddress = value;
		AppConfig.bluetoothManager.open(value);
		if (activity.chooseDialog != null && activity.chooseDialog.isShowing())
			activity.chooseDialog.dismiss();
		activity.connectTask = (BaseTask) TaskFactory.createTask(activity,
				activity.messageHandler, DectectDeviceActivity.requestTask, activity.amount, true)
				.execute(new Void[0]);
	}
}
