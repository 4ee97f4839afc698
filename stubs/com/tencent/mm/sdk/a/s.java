/*
 * Stand-in for the WeChat SDK's WXTextObject (obfuscated as com.tencent.mm.sdk.a.s): a = text.
 */
package com.tencent.mm.sdk.a;

public class s {

	public String a;
}
