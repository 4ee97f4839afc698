/*
 * Dialog button handler that dismisses the dialog and then finishes the account balance activity
 * it holds, closing that screen.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class AccountBalanceExitListener implements DialogInterface.OnClickListener {

  final AccountBlanaceActivity activity;

  AccountBalanceExitListener(final AccountBlanaceActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    activity.finish();
  }
}
