/*
 * Stand-in for the old Weibo SDK's WeiboDialogError (obfuscated as com.weibo.sdk.android.k): the
 * sign-in screen could not be shown or reported an error.
 */
package com.weibo.sdk.android;

public class k extends Exception {

	public k(String message) {
		super(message);
	}
}
