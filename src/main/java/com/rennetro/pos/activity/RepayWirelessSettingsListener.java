/*
 * Dialog handler that dismisses the dialog and opens the system wireless settings, so network
 * access can be enabled for repayment.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class RepayWirelessSettingsListener implements DialogInterface.OnClickListener {

  final RepayCreditCardActivity activity;

  RepayWirelessSettingsListener(final RepayCreditCardActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    this.activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
  }
}
