/*
 * Shows a web page in a WebView, loading the address kept in the weibo_url string resource with
 * JavaScript on, cookies accepted and network images allowed. Page and browser-chrome events go to
 * OfficialWeiboWebViewClient and OfficialWeiboChromeClient.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.rennetro.pos.util.ResourceUtil;

/**
 * 官方微博页面
 * 
 */
public class OfficialWeiboActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "weibo_webview"));
		WebView webView = (WebView) findViewById(ResourceUtil.getResourceId(this, "id", "webview"));
		webView.setWebChromeClient(new OfficialWeiboChromeClient(this));
		webView.setWebViewClient(new OfficialWeiboWebViewClient(this));
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setJavaScriptEnabled(true);
		// CookieManager is a process-wide singleton, so accepting cookies here applies to every
		// WebView in the app.
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		webView.loadUrl(getResources().getString(ResourceUtil.getResourceId(this, "string", "weibo_url")));
	}

}
