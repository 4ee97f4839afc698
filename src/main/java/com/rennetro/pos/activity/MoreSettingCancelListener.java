/*
 * More-settings handler that cancels the dialog rather than dismissing it, so any cancel listener
 * on that dialog runs.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class MoreSettingCancelListener implements DialogInterface.OnClickListener {

  final MoreSettingActivity activity;

  MoreSettingCancelListener(final MoreSettingActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.cancel();
  }

}
