/*
 * Dialog handler that dismisses the dialog and opens the system wireless settings screen, so
 * network access can be turned on.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class ShowSignatureWirelessSettingsListener implements DialogInterface.OnClickListener {

  final ShowSignatureActivity activity;

  ShowSignatureWirelessSettingsListener(final ShowSignatureActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    this.activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
  }
}
