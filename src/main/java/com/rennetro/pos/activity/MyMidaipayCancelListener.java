/*
 * Dialog button handler for the MyMidaipay activity that only dismisses the dialog; the stored
 * activity goes unused.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class MyMidaipayCancelListener implements DialogInterface.OnClickListener {

  final MyMidaipayActivity activity;

  MyMidaipayCancelListener(final MyMidaipayActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }
}
