/*
 * Logout handler for the manage screen that dismisses the dialog, resets the session state held by
 * AppConfig, and finishes the activity.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

import com.rennetro.pos.AppConfig;

final class ManageLogoutListener implements DialogInterface.OnClickListener {

  final ManageActivity activity;

  ManageLogoutListener(final ManageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    // The reset runs before finish, so whatever screen comes next sees the cleared state.
    AppConfig.resetSessionState();
    this.activity.finish();
  }
}
