package com.rennetro.pos.activity;

/**
 * 循环把当前页码发给主页的Handler。
 */
final class MainStatusPoller implements Runnable {

  final MainActivity activity;

  MainStatusPoller(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Exits once the activity is finishing. Each pass posts the current page index as what, then calls pollAccountStatus.
    while (!this.activity.isFinishing()) {
      this.activity.handler.sendEmptyMessage(this.activity.pageIndex.get());
      this.activity.advancePage();
    }
  }
}
