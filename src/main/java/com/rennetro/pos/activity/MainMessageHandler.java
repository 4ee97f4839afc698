/*
 * Handler that reads each message's what value as a page index and moves the main activity's ad
 * pager to that page, on the handler's thread.
 */
package com.rennetro.pos.activity;

import android.os.Handler;
import android.os.Message;

/**
 * MainActivity的消息处理器。
 */
final class MainMessageHandler extends Handler {

  final MainActivity activity;

  MainMessageHandler(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void handleMessage(final Message message) {
    this.activity.adPager.setCurrentItem(message.what);
    super.handleMessage(message);
  }
}
