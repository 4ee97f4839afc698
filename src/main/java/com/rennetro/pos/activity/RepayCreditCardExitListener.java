/*
 * Dialog button handler that dismisses the dialog and then finishes the credit card repayment
 * activity, leaving that screen.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class RepayCreditCardExitListener implements DialogInterface.OnClickListener {

  final RepayCreditCardActivity activity;

  RepayCreditCardExitListener(final RepayCreditCardActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    this.activity.finish();
  }
}
