/*
 * Stand-in for the WeChat SDK's SendMessageToWX.Req (obfuscated as com.tencent.mm.sdk.a.j):
 * a = transaction, b = message, c_3 = scene (0 chat, 1 timeline).
 */
package com.tencent.mm.sdk.a;

public class j {

	public String a;
	public p b;
	public int c_3;
}
