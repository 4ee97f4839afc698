/*
 * WebView client that keeps link navigation inside the same view, and leaves page-finished
 * handling to the default.
 */
package com.rennetro.pos.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class OfficialWeiboWebViewClient extends WebViewClient {

  final OfficialWeiboActivity activity;

  OfficialWeiboWebViewClient(final OfficialWeiboActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onPageFinished(final WebView view, final String url) {
    super.onPageFinished(view, url);
  }

  @Override
  public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    // Loading the URL here and returning true keeps the link in this WebView instead of handing it
    // to another app.
    view.loadUrl(url);
    return true;
  }
}
