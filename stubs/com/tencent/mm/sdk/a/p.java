/*
 * Stand-in for the WeChat SDK's WXMediaMessage (obfuscated as com.tencent.mm.sdk.a.p):
 * e = the media object (text here), b = title, c_3 = description.
 */
package com.tencent.mm.sdk.a;

public class p {

	public s e;
	public String b;
	public String c_3;
}
