/*
 * Manage-screen handler that cancels the dialog rather than dismissing it, so any cancel listener
 * on that dialog runs too.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class ManageDialogCancelListener implements DialogInterface.OnClickListener {

  final ManageActivity activity;

  ManageDialogCancelListener(final ManageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.cancel();
  }
}
