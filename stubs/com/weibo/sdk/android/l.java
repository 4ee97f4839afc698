/*
 * Stand-in for the old Weibo SDK's WeiboException (obfuscated as com.weibo.sdk.android.l).
 */
package com.weibo.sdk.android;

public class l extends Exception {

	public l(String message) {
		super(message);
	}
}
