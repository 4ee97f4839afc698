/*
 * Dialog button handler for the more-settings activity that only dismisses the dialog; the stored
 * activity is never used.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class MoreSettingDismissListener implements DialogInterface.OnClickListener {

  final MoreSettingActivity activity;

  MoreSettingDismissListener(final MoreSettingActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }
}
