/*
 * Stand-in for the old Weibo SDK's RequestListener (obfuscated as com.weibo.sdk.android.net.g):
 * a(String) gets the server's reply, a(l) the failure.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.l;

public interface g {

	void a(String response);

	void a(l exception);
}
