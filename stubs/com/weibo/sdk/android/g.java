/*
 * Stand-in for the old Weibo SDK's WeiboAuthListener (obfuscated as com.weibo.sdk.android.g):
 * a(Bundle) complete, a(l) Weibo error, a() cancel, a(k) dialog error.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface g {

	void a(Bundle values);

	void a(l exception);

	void a();

	void a(k error);
}
