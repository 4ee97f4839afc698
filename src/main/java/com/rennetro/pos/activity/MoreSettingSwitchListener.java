/*
 * Switch listener that saves the switch state in the private hbjf preferences under ISbuue and
 * mirrors it into AppConfig.autoReconnect.
 */
package com.rennetro.pos.activity;

import android.content.Context;

import com.rennetro.pos.AppConfig;
import com.switchbuttom.widget.OnSwitchChangedListener;

final class MoreSettingSwitchListener implements OnSwitchChangedListener {

  final MoreSettingActivity activity;

  MoreSettingSwitchListener(final MoreSettingActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onSwitchChanged(final boolean isChecked) {
    // commit writes synchronously, so the stored value is in place before the in-memory flag
    // changes and it survives restarts.
    this.activity.getSharedPreferences("hbjf",  Context.MODE_PRIVATE).edit().putBoolean("ISbuue", isChecked).commit();
    AppConfig.autoReconnect = isChecked;
  }
}
