/*
 * Dialog button handler for the main activity that only dismisses the dialog; the click never uses
 * the stored activity.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class MainDismissListener implements DialogInterface.OnClickListener {

  final MainActivity activity;

  MainDismissListener(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }
}
