/*
 * Dialog button handler that dismisses the dialog and finishes the credit card repayment activity
 * it holds.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class RepayCreditCardFinishListener implements DialogInterface.OnClickListener {

  final RepayCreditCardActivity activity;

  RepayCreditCardFinishListener(final RepayCreditCardActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    this.activity.finish();
  }
}
