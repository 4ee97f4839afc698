/*
 * Stand-in for the old Weibo SDK's SsoHandler (obfuscated as com.weibo.sdk.android.b.a_2), which no
 * registry serves. authorize (a(listener)) asks the Weibo app's sign-in screen for a token with
 * startActivityForResult; authorizeCallBack (a(int,int,Intent)) reports that screen's answer through
 * the listener: the result extras (access_token, expires_in) on success, an "error" extra as a
 * Weibo error, a cancel otherwise.
 */
package com.weibo.sdk.android.b;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.weibo.sdk.android.e;
import com.weibo.sdk.android.g;
import com.weibo.sdk.android.k;
import com.weibo.sdk.android.l;

public class a_2 {

	public static final int REQUEST_CODE = 32973;

	private final Activity activity;
	private final e weibo;
	private g listener;

	public a_2(Activity activity, e weibo) {
		this.activity = activity;
		this.weibo = weibo;
	}

	/** authorize */
	public void a(g listener) {
		this.listener = listener;
		Intent intent = new Intent();
		intent.setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity");
		intent.putExtra("appKey", weibo.appKey);
		intent.putExtra("redirectUri", weibo.redirectUrl);
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException ex) {
			listener.a(new k("Weibo sign-in screen not found"));
		}
	}

	/** authorizeCallBack */
	public void a(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			String error = data.getStringExtra("error");
			if (error != null) {
				listener.a(new l(error));
			} else {
				listener.a(data.getExtras());
			}
		} else if (data != null && data.getStringExtra("error") != null) {
			listener.a(new k(data.getStringExtra("error")));
		} else {
			listener.a();
		}
	}
}
