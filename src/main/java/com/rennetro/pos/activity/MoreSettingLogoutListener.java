/*
 * Logout handler for the more-settings screen that dismisses the dialog and clears the stored
 * session through SessionManager. It then reports RESULT_OK to the caller and finishes.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.rennetro.pos.SessionManager;

final class MoreSettingLogoutListener implements DialogInterface.OnClickListener {

  final MoreSettingActivity activity;

  MoreSettingLogoutListener(final MoreSettingActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    SessionManager.getInstance(this.activity).clearSession();
    // The result is set before finish so the caller receives RESULT_OK.
    this.activity.setResult(Activity.RESULT_OK);
    this.activity.finish();
  }
}
