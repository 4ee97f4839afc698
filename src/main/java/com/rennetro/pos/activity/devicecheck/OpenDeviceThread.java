/*
 * Opens the VPOS reader at the given MAC on a worker thread. Only when openDevice returns 0 does
 * it close the picker, clear AppConfig.showDevicePicker and start the TaskFactory connect task.
 */
package com.rennetro.pos.activity.devicecheck;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.task.BaseTask;
import com.rennetro.pos.task.TaskFactory;

 final class OpenDeviceThread extends Thread {
     final DectectDeviceActivity activity;
   private final String value;
   
   OpenDeviceThread(DectectDeviceActivity activity, String mac) {
     super();
     this.activity = activity;
     this.value = mac;
   }
   
   @Override
   public final void run() {
     int result = AppConfig.blueVposReader.openDevice(value);
     this.activity.logger.log("打开完成 " + result);
     // Any other result is only logged, leaving the picker open and no task started.
     if (result == 0) {
       if ((activity.chooseDialog != null) && (activity.chooseDialog.isShowing())) {
         activity.chooseDialog.dismiss();
       }
       AppConfig.showDevicePicker = false;
       
       activity.connectTask = ((BaseTask) TaskFactory.createTask(activity, activity.messageHandler, DectectDeviceActivity.requestTask, activity.amount, true).execute(new Void[0]));
     }
   }
 }
