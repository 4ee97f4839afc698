/*
 * Confirm handler for the manage activity that only dismisses the dialog; it does nothing with the
 * stored activity.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class ManageConfirmListener implements DialogInterface.OnClickListener {

  final ManageActivity activity;

  ManageConfirmListener(final ManageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }
}
