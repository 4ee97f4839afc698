/*
 * Dialog button handler for the MyMidaipay activity that only dismisses the dialog; the click
 * never uses the stored activity.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class MyMidaipayDismissListener implements DialogInterface.OnClickListener {

  final MyMidaipayActivity activity;

  MyMidaipayDismissListener(final MyMidaipayActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }
}
