/*
 * Handles the outcome of a Weibo authorization. On success, a(Bundle) builds a token from
 * access_token and expires_in and posts a fixed text through the API object, with a
 * WeiboRequestListener to receive the result. It shows the share_success toast right after issuing
 * the call, before any response is logged. The other three callbacks only log.
 */
package com.rennetro.pos.listener;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.rennetro.pos.util.ResourceUtil;
import com.weibo.sdk.android.k;
import com.weibo.sdk.android.l;

/**
 * 微博分享监听
 * 
 */
public final class WeiboShareListener implements com.weibo.sdk.android.g{

	private Context context;
	
	public WeiboShareListener(Context context){
		this.context =context;
	}

	@Override
	public void a(Bundle values) {
		// Both values are read as strings; Bundle.getString yields null for a missing key.
		String token = values.getString("access_token");
		String expires_in = values.getString("expires_in");
		
		com.weibo.sdk.android.a_2 weiboToken = new com.weibo.sdk.android.a_2(token,expires_in);
		com.weibo.sdk.android.a.a_2 weiboAPI = new com.weibo.sdk.android.a.a_2(weiboToken);
		String message = "我在用测试，见证移动互联网刷卡时代的到来";
		weiboAPI.a(message, "90.00", "90.00", new WeiboRequestListener(this));
		Toast.makeText(this.context,ResourceUtil.getResourceString(this.context.getApplicationContext(),"string", "share_success"),Toast.LENGTH_SHORT).show();
		Log.e("ToolsActivity", "weibo share success");
	}

	@Override
	public void a(l exception) {
		Log.e("AuthDialogListener", exception.getMessage());
	}

	@Override
	public void a() {
		Log.e("AuthDialogListener", "weibo cancel?");
	}

	@Override
	public void a(k error) {
		Log.e("AuthDialogListener", error.getMessage());
	}
	
}
