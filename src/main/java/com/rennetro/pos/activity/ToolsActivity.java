package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.rennetro.pos.util.ResourceUtil;

/**
 * 工具界面：每一项打开它的界面（视图的 tag 是下表的序号）。
 */
public class ToolsActivity extends Activity {

	private static final Class<?>[] SCREENS = { PhoneRechargeAcitivity.class, RepayCreditCardActivity.class,
			TransferActivity.class, CollectDepositeActivity.class, ShareActivity.class, OfficialWeiboActivity.class,
			LimitingActivity.class, BalanceActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResId(this, "layout", "tools"));
	}

	public void click(View view) {
		startActivity(new Intent(this, SCREENS[Integer.parseInt(view.getTag().toString())]));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As on the other tabs: one dialog per press of the back key, which it consumes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			new AlertDialog.Builder(this).setMessage("确认退出程序么？")
					.setPositiveButton("确定", new ToolsSuccessListener(this))
					.setNegativeButton("取消", new ToolsDismissListener(this)).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
