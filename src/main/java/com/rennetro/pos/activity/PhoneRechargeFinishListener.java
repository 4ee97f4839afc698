/*
 * Dialog button handler that dismisses the dialog and then finishes the phone recharge activity it
 * holds.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class PhoneRechargeFinishListener implements DialogInterface.OnClickListener {

  final PhoneRechargeAcitivity activity;

  PhoneRechargeFinishListener(final PhoneRechargeAcitivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    activity.finish();
  }
}
