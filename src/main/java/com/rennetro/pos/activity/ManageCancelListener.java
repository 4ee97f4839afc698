/*
 * Dialog button handler for the manage activity that only dismisses the dialog; the stored
 * activity goes unused.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class ManageCancelListener implements DialogInterface.OnClickListener {

  final ManageActivity activity;

  ManageCancelListener(final ManageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }
}
