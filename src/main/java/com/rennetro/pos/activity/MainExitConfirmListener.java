/*
 * Confirm handler for the main activity's exit dialog: it dismisses the dialog, then reports
 * RESULT_OK and finishes the activity.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.DialogInterface;

final class MainExitConfirmListener implements DialogInterface.OnClickListener {

  final MainActivity activity;

  MainExitConfirmListener(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    // The result is set before finish so the caller receives RESULT_OK.
    this.activity.setResult(Activity.RESULT_OK);
    this.activity.finish();
  }
}
