/*
 * Stand-in for the old Weibo SDK's Oauth2AccessToken (obfuscated as com.weibo.sdk.android.a_2):
 * the token sign-in returned and the time it expires.
 */
package com.weibo.sdk.android;

public class a_2 {

	private final String token;
	private final long expiresTime;

	public a_2(String token, String expiresIn) {
		this.token = token;
		this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
	}

	public String getToken() {
		return token;
	}
}
