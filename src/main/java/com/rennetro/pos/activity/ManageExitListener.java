/*
 * Manage-screen dialog handler that dismisses the dialog and then finishes the manage activity,
 * leaving that screen.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class ManageExitListener implements DialogInterface.OnClickListener {

  final ManageActivity activity;

  ManageExitListener(final ManageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    activity.finish();
  }
}
