/*
 * Chrome client that shows page load progress in the activity's title and progress bar, and passes
 * JavaScript alerts to the default handling.
 */
package com.rennetro.pos.activity;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.rennetro.pos.util.ResourceUtil;

final class OfficialWeiboChromeClient extends WebChromeClient {

  final OfficialWeiboActivity activity;

  OfficialWeiboChromeClient(final OfficialWeiboActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onJsAlert(final WebView view, final String url, final String message,
      final JsResult result) {
    return super.onJsAlert(view, url, message, result);
  }

  @Override
  public final void onProgressChanged(final WebView view, final int newProgress) {
    this.activity.setTitle("Loading...");
    // Activity.setProgress expects 0 to 10000, so the 0–100 percentage is scaled by 100; for
    // example, 45 becomes 4500.
    this.activity.setProgress(newProgress * 100);
    // At 100 the title changes from Loading... to the app_name string resource.
    if (newProgress == 100) {
      this.activity.setTitle(ResourceUtil.getResourceId(this.activity, "string", "app_name"));
    }
  }
}
