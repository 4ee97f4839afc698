/*
 * Stand-in for the WeChat SDK's WXAPIFactory (obfuscated as com.tencent.mm.sdk.a.n), which no
 * registry serves. The API it makes talks to the WeChat app (package com.tencent.mm) if it is
 * installed: the supported API level is that app's version code, and a request is sent to it as
 * an intent carrying the app id, transaction, scene and the text message.
 */
package com.tencent.mm.sdk.a;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class n {

	static final String WECHAT = "com.tencent.mm";

	/** createWXAPI */
	public static e a(final Context context, final String appId) {
		return new e() {
			private String registered;

			public int a() {
				try {
					return context.getPackageManager().getPackageInfo(WECHAT, 0).versionCode;
				} catch (PackageManager.NameNotFoundException ex) {
					return 0;
				}
			}

			public boolean a(String id) {
				if (a() == 0 || !id.equals(appId)) {
					return false;
				}
				registered = id;
				return true;
			}

			public boolean a(j req) {
				if (registered == null || req.b == null) {
					return false;
				}
				Intent intent = new Intent("com.tencent.mm.sdk.SEND_MESSAGE");
				intent.setPackage(WECHAT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("appId", registered);
				intent.putExtra("transaction", req.a);
				intent.putExtra("scene", req.c_3);
				intent.putExtra("title", req.b.b);
				intent.putExtra("description", req.b.c_3);
				if (req.b.e != null) {
					intent.putExtra("text", req.b.e.a);
				}
				context.startActivity(intent);
				return true;
			}
		};
	}
}
