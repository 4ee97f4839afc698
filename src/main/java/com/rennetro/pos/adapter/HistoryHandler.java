/*
 * Message handler tied to a HistoryAdapter; handleMessage does nothing with the messages it gets.
 */
package com.rennetro.pos.adapter;

import android.os.Handler;
import android.os.Message;

final class HistoryHandler extends Handler {
   final HistoryAdapter adapter;

   HistoryHandler(HistoryAdapter adapter) {
      super();
      this.adapter = adapter;
   }

   public final void handleMessage(Message msg) {
      
   }
}
