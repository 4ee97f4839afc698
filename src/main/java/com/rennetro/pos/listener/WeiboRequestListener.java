/*
 * Logs the result of the post made by WeiboShareListener: either the response text or the message
 * of the l exception.
 */
package com.rennetro.pos.listener;

import android.util.Log;

import com.weibo.sdk.android.l;
import com.weibo.sdk.android.net.g;

/**
 * 微博请求监听
 * 
 */
final class WeiboRequestListener implements g {

	final WeiboShareListener parent;
	
	WeiboRequestListener(WeiboShareListener pa){
		this.parent = pa;
	}

	@Override
	public void a(String response) {
		Log.e("AuthDialogListener", "weibo request complete"+response);
	}

	@Override
	public void a(l e) {
		Log.e("AuthDialogListener", e.getMessage());
	}
	
}
