/*
 * Choice-dialog handler that copies the picked entry's text into the recharge amount field, then
 * dismisses the dialog.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class PhoneRechargeItemPickListener implements DialogInterface.OnClickListener {

  final PhoneRechargeAcitivity activity;

  private final CharSequence[]  items;

  PhoneRechargeItemPickListener(final PhoneRechargeAcitivity activity, final CharSequence[] items) {
    this.activity = activity;
    this.items = items;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // which indexes items, so the array must list the same entries, in the same order, as the
    // dialog.
    this.activity.cashSumText.setText(this.items[which].toString());
    dialog.dismiss();
  }
}
