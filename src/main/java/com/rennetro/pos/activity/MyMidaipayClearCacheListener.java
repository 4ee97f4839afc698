/*
 * MyMidaipay dialog handler that clears the app cache through CacheCleaner with the application
 * context, then dismisses the dialog.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

import com.rennetro.pos.util.CacheCleaner;

final class MyMidaipayClearCacheListener implements DialogInterface.OnClickListener {

  final MyMidaipayActivity activity;

  MyMidaipayClearCacheListener(final MyMidaipayActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    new CacheCleaner(activity.getApplicationContext()).clearCache();
    dialog.dismiss();
  }
}
