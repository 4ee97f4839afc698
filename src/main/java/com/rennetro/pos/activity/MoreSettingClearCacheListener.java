/*
 * More-settings dialog handler that clears the app cache via CacheCleaner using the application
 * context, then dismisses the dialog.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

import com.rennetro.pos.util.CacheCleaner;

final class MoreSettingClearCacheListener implements DialogInterface.OnClickListener {

  final MoreSettingActivity activity;

  MoreSettingClearCacheListener(final MoreSettingActivity activity) {
    this.activity = activity;
  }

  // 清除缓存
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // Cleaning happens before the dismiss, and on the click's thread.
    new CacheCleaner(activity.getApplicationContext()).clearCache();
    dialog.dismiss();
  }
}
