/*
 * Dialog handler that dismisses the dialog and opens the system wireless settings screen, so
 * network access can be turned on.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class PhoneRechargeWirelessSettingsListener implements DialogInterface.OnClickListener {

  final PhoneRechargeAcitivity activity;

  PhoneRechargeWirelessSettingsListener(final PhoneRechargeAcitivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    this.activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
  }
}
