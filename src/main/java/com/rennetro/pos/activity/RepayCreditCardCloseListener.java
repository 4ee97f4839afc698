/*
 * Click handler that dismisses the dialog it was given; the stored activity goes unused.
 */
package com.rennetro.pos.activity;

import android.app.Dialog;
import android.view.View;

final class RepayCreditCardCloseListener implements View.OnClickListener {

  final RepayCreditCardActivity activity;

  private final Dialog        dialog;

  RepayCreditCardCloseListener(final RepayCreditCardActivity activity, final Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(final View v) {
    this.dialog.dismiss();
  }
}
