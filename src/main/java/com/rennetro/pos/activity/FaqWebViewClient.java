/*
 * Shows a half-transparent "please wait" dialog on FaqActivity while each WebView page loads. The
 * dialog is kept in the activity's progressDialog field and dismissed when the page finishes. It
 * can't be cancelled by touch, but the back key still closes it through FaqKeyListener.
 */
package com.rennetro.pos.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class FaqWebViewClient extends WebViewClient
{
	final FaqActivity faqActivity;

	FaqWebViewClient(FaqActivity faqActivity)
	{
		this.faqActivity = faqActivity;
	}

	@Override
	public final void onPageFinished(WebView paramWebView, String paramString)
	{
		// Needs onPageStarted to have created the dialog first, because the field is read here
		// without a null check.
		faqActivity.progressDialog.dismiss();
		super.onPageFinished(paramWebView, paramString);
	}

	@Override
	public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
	{
		// Each page start dismisses the dialog the field holds, then makes a new one;
		// onPageFinished dismisses the one the field holds at that time.
		if (faqActivity.progressDialog != null)
		{
			faqActivity.progressDialog.dismiss();
		}
		faqActivity.progressDialog = new ProgressDialog(faqActivity);
		faqActivity.progressDialog.setMessage("请稍候...");
		faqActivity.progressDialog.setCancelable(false);
		Window window = faqActivity.progressDialog.getWindow();
		WindowManager.LayoutParams localLayoutParams = window.getAttributes();
		// An alpha of 0.5 makes the whole dialog window half transparent.
		localLayoutParams.alpha = 0.5F;
		window.setAttributes(localLayoutParams);
		this.faqActivity.progressDialog.setOnKeyListener(new FaqKeyListener(this));
		faqActivity.progressDialog.show();
		super.onPageStarted(paramWebView, paramString, paramBitmap);
	}
}
