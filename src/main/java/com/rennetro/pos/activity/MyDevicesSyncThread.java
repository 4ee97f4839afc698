/*
 * Background thread that runs the AppConfig.whtyDevice device check off the UI thread.
 */
package com.rennetro.pos.activity;

import com.rennetro.pos.AppConfig;

final class MyDevicesSyncThread extends Thread {

  final MyDevicesActivity activity;

  MyDevicesSyncThread(final MyDevicesActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    super.run();
    AppConfig.whtyDevice.checkDevice();
  }
}
