/*
 * Offers sharing of the fixed shareText through WeChat or Weibo. onCreate obtains the WeChat API
 * object into wxApi and, when wxApi.a() returns less than the fixed threshold, hides the separator
 * and wecircle views. wxcircle and wxfriend build the same text request; wxcircle first fetches a
 * fresh API object and sets req.c_3 to 1, while wxfriend reuses wxApi and sets it to 0. sinaweibo
 * creates a Weibo share helper only when the com.sina.weibo package is installed. onActivityResult
 * forwards results to that helper once it exists.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.rennetro.pos.listener.WeiboShareListener;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;

public class ShareActivity extends Activity {

	private com.weibo.sdk.android.b.a_2 weiboShare;
	private com.tencent.mm.sdk.a.e wxApi;
	private com.weibo.sdk.android.e weiboAuthInfo;

	private String shareText = "我在用测试，见证移动互联网刷卡时代的到来";

	/**
	 * Appending the current millisecond count makes each transaction string differ between calls,
	 * e.g. "text" followed by the digits of System.currentTimeMillis().
	 */
	private static String appendTimestamp(String message) {
		return message + System.currentTimeMillis();
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// weiboShare stays null until sinaweibo has run, so results that arrive before any Weibo
		// share are ignored.
		if (weiboShare != null)
			weiboShare.a(requestCode, resultCode, data);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(ResourceUtil.getResourceId(this, "layout",
				"apprecommend"));

		// 通过WXAPIFactory工厂，获得IWXAPI的实例
		wxApi = com.tencent.mm.sdk.a.n.a(this, "YOUR_WECHAT_APP_ID");

		// Both views are set to GONE, so they take no space in the layout.
		if (wxApi.a() < 553779201) {
			View sperateLine = findViewById(ResourceUtil.getResourceId(this, "id",
					"sperateline"));
			sperateLine.setVisibility(View.GONE);

			View weixinCircle = findViewById(ResourceUtil.getResourceId(this, "id",
					"wecircle"));
			weixinCircle.setVisibility(View.GONE);
		}

	}

	public void sinaweibo(View v) {
		if (NetworkUtil.isPackageInstalled(this, "com.sina.weibo")) {
			// The auth info is built once and reused, while a new share helper is created on every
			// tap.
			if (weiboAuthInfo == null)
				weiboAuthInfo = com.weibo.sdk.android.e.a("YOUR_WEIBO_APP_KEY",
						"http://www.baidu.com");
			weiboShare = new com.weibo.sdk.android.b.a_2(this, weiboAuthInfo);
			weiboShare.a(new WeiboShareListener(this));
		} else {
			Toast.makeText(this, ResourceUtil.getResourceId(this, "string",
					"weibo_notexist_tip"), Toast.LENGTH_SHORT).show();
		}
	}

	public void wxcircle(View v) {
		wxApi = com.tencent.mm.sdk.a.n.a(this, "YOUR_WECHAT_APP_ID");

		// 将应用的appId注册到微信
		wxApi.a("YOUR_WECHAT_APP_ID");

		com.tencent.mm.sdk.a.s textObj = new com.tencent.mm.sdk.a.s();
		textObj.a = shareText;
		// 用文本对象初始化消息对象
		com.tencent.mm.sdk.a.p msg = new com.tencent.mm.sdk.a.p();
		msg.e = textObj;
		msg.b = "Will be ignored";
		msg.c_3 = shareText;
		// 构造一个Req
		com.tencent.mm.sdk.a.j req = new com.tencent.mm.sdk.a.j();
		// transaction字段用于唯一标识一个请求
		req.a = appendTimestamp("text");
		req.b = msg;
		req.c_3 = 1;
		// 调用api接口发送数据到微信
		wxApi.a(req);
	}

	public void wxfriend(View v) {
		// Uses the wxApi assigned in onCreate, or the one last replaced by wxcircle, instead of
		// fetching a new instance.
		wxApi.a("YOUR_WECHAT_APP_ID");

		com.tencent.mm.sdk.a.s textObj = new com.tencent.mm.sdk.a.s();
		textObj.a = shareText;
		// 用文本对象初始化消息对象
		com.tencent.mm.sdk.a.p msg = new com.tencent.mm.sdk.a.p();
		msg.e = textObj;
		msg.b = "Will be ignored";
		msg.c_3 = shareText;
		// 构造一个Req
		com.tencent.mm.sdk.a.j req = new com.tencent.mm.sdk.a.j();
		// transaction字段用于唯一标识一个请求
		req.a = appendTimestamp("text");
		req.b = msg;
		// The only field that differs from the request built in wxcircle: 0 here, 1 there.
		req.c_3 = 0;
		// 调用api接口发送数据到微信
		wxApi.a(req);
	}
}
