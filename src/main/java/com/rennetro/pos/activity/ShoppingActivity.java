/*
 * Shows the web page named by the "url" extra, reusing the "faq" layout with its title bar hidden.
 * JavaScript is enabled, and ShoppingWebViewClient is attached so that links are handled inside
 * the WebView. The back key steps through the WebView history before it leaves the screen.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.rennetro.pos.util.ResourceUtil;

public class ShoppingActivity extends Activity {

	private WebView webView;
	private String url;
	private RelativeLayout titleLayout;

	ProgressDialog loadingDialog;

	@Override
	public void onBackPressed() {
		// 覆盖此方法后，webview可以后退
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getResourceId(this, "layout", "faq"));

		titleLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id",
				"title_layout"));
		titleLayout.setVisibility(View.GONE);

		// 通过上一个activity获取要打开的网址
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras with a "url" string.
		url = bundle.getString("url");

		webView = (WebView) findViewById(ResourceUtil.getResourceId(this, "id", "webview"));
		webView.getSettings().setJavaScriptEnabled(true);

		// 加载需要显示的网页
		webView.loadUrl(url);

		// 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
		webView.setWebViewClient(new ShoppingWebViewClient(this));

	}
}
