/*
 * More-settings handler that only dismisses the dialog; the click never uses the stored activity.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class MoreSettingNoopListener implements DialogInterface.OnClickListener {

  final MoreSettingActivity activity;

  MoreSettingNoopListener(final MoreSettingActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }
}
