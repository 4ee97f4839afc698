/*
 * Dialog button handler that dismisses the dialog and finishes the phone recharge activity,
 * closing that screen.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class PhoneRechargeExitListener implements DialogInterface.OnClickListener {

  final PhoneRechargeAcitivity activity;

  PhoneRechargeExitListener(final PhoneRechargeAcitivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    activity.finish();
  }
}
