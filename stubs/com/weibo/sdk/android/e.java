/*
 * Stand-in for the old Weibo SDK's Weibo object (obfuscated as com.weibo.sdk.android.e), which no
 * registry serves: it holds the app key and redirect address that sign-in (b.a_2) sends.
 */
package com.weibo.sdk.android;

public final class e {

	public final String appKey;
	public final String redirectUrl;

	private e(String appKey, String redirectUrl) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	/** getInstance */
	public static e a(String appKey, String redirectUrl) {
		return new e(appKey, redirectUrl);
	}
}
