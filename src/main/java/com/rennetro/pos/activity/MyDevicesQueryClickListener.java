/*
 * Click handler that builds a request from the session phone number, the terminal id and a
 * first-device flag. It encodes the request as JSON and starts BindDeviceTask for the devices
 * activity.
 */
package com.rennetro.pos.activity;

import android.view.View;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.task.BindDeviceTask;
import com.rennetro.pos.util.NetworkUtil;

import java.util.LinkedHashMap;
import java.util.Map;

final class MyDevicesQueryClickListener implements View.OnClickListener {

  final MyDevicesActivity activity;

  MyDevicesQueryClickListener(final MyDevicesActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final View v) {
    // LinkedHashMap keeps insertion order for whatever later iterates the map.
    Map<String, String> map = new LinkedHashMap<String, String>();
    // The returned instance is discarded; the call is made before the static getPhoneNumber read.
    SessionManager.getInstance(this.activity);
    map.put("PHONENUMBER", SessionManager.getPhoneNumber());
    map.put("DEVICENO", AppConfig.terminalId);
    // The flag is reset to 0 on each click, so ISFIRST is always sent as "0".
    activity.firstDeviceFlag = 0;
    map.put("ISFIRST", activity.firstDeviceFlag+"");
    String jsonStr = NetworkUtil.toJsonString(map);
    new BindDeviceTask(this.activity, jsonStr).execute();
  }
}
