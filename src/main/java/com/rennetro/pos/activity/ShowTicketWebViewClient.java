/*
 * Shows a half-transparent, non-cancelable loading dialog while a ticket page loads and dismisses
 * it when loading finishes. The dialog is kept in the activity's loadingDialog field, which both
 * callbacks share.
 */
package com.rennetro.pos.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ShowTicketWebViewClient extends WebViewClient {
	
	final ShowTicketActivity activity;

	ShowTicketWebViewClient(final ShowTicketActivity activity)
	{
		this.activity = activity;
	}
	
    @Override
    public final void onPageFinished(final WebView view, final String url) {
    	// Relies on onPageStarted having created loadingDialog first; there is no null check here.
    	this.activity.loadingDialog.dismiss();
    	super.onPageFinished(view,url);
    }

    @Override
    public final void onPageStarted(final WebView view,final String url,final Bitmap favicon){
    	// A dialog from a previous start is dismissed before the new one replaces it, so only one
    	// shows at a time.
    	if (this.activity.loadingDialog != null) {
    		this.activity.loadingDialog.dismiss();
    	}
    	this.activity.loadingDialog = new ProgressDialog(this.activity);
    	this.activity.loadingDialog.setMessage("请稍候...");
    	// Not cancelable, so the back-key listener set below is the way to close it.
    	this.activity.loadingDialog.setCancelable(false);

    	final Window window = this.activity.loadingDialog.getWindow();
		final WindowManager.LayoutParams lp = window.getAttributes();
        // Alpha 0.5 makes the dialog window half transparent.
        lp.alpha = 0.5f;
        window.setAttributes(lp);
        this.activity.loadingDialog.setOnKeyListener(new ShowTicketKeyListener(this));
        this.activity.loadingDialog.show();
    	super.onPageStarted(view,url,favicon);
    }
}
