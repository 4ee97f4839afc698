package com.rennetro.pos.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * 登录后的主界面：首页、工具、我的和设置各占一个标签。
 */
public class TableHostMainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("main").setIndicator("首页")
				.setContent(new Intent(this, MainActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tools").setIndicator("工具")
				.setContent(new Intent(this, ToolsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("vendor").setIndicator("我的")
				.setContent(new Intent(this, VendorActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("midaipay").setIndicator("账户")
				.setContent(new Intent(this, MyMidaipayActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("manage").setIndicator("管理")
				.setContent(new Intent(this, ManageActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("setting").setIndicator("设置")
				.setContent(new Intent(this, MoreSettingActivity.class)));
	}
}
