/*
 * Stand-in for the WeChat SDK's IWXAPI (obfuscated as com.tencent.mm.sdk.a.e), which no registry
 * serves: a() getWXAppSupportAPI, a(String) registerApp, a(j) sendReq. n.a(ctx, appId) makes one.
 */
package com.tencent.mm.sdk.a;

public interface e {

	int a();

	boolean a(String appId);

	boolean a(j req);
}
