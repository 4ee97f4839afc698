/*
 * Settings screen whose methods are button handlers: about, change password, version check, clear
 * cache, feedback and logout. The dialog buttons pass the activity to small listener classes that
 * do the actual work. onCreate hides blueLayout for some reader types and sets up the switch with
 * a flag stored in the "hbjf" preferences.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.task.CheckVersionTask;
import com.rennetro.pos.util.AppUpdater;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;
import com.switchbuttom.widget.SwitchButton;

public class MoreSettingActivity extends Activity {

	private RelativeLayout blueLayout;
	private Intent intent = new Intent();

	public void aboutaishua(View view) {

		Intent intent = new Intent(MoreSettingActivity.this, AboutActivity.class);
		startActivity(intent);
	}

	public void back(View v) {
		finish();
	}

	public void changepwd(View view) {
		Intent intent = new Intent(MoreSettingActivity.this, ChangePwdActivity2.class);
		// false tells ChangePwdActivity2 that it was not opened from ChangePwdActivity1.
		intent.putExtra("fromChangePwdActivity1", false);
		startActivity(intent);
	}

	/**
	 * The "isCheckVersion" string resource gates the check. When it is "true", the current version
	 * is sent to CheckVersionTask, but only while a network is connected; offline, nothing
	 * happens. Any other value shows the "already latest" dialog without contacting the server.
	 */
	public void checkVersion(View view) {
		String isCheckVersionStr = getString(ResourceUtil.getResourceId(MoreSettingActivity.this, "string", "isCheckVersion"));
		if(isCheckVersionStr.equals("true")){
			AppUpdater appUpdater = new AppUpdater(MoreSettingActivity.this,"MoreSettingActivity");
			String versionCode = appUpdater.getCurrentVersion();
			boolean isNetwork = NetworkUtil.isNetworkConnected(MoreSettingActivity.this);
			if (isNetwork) {
				new CheckVersionTask(MoreSettingActivity.this,versionCode+"",appUpdater).execute();
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(MoreSettingActivity.this);
	        
	        builder.setTitle("版本提示");
	        builder.setMessage("当前版本已是最新");
	        builder.setPositiveButton("确定", new MoreSettingDismissListener(MoreSettingActivity.this));
	        
	        builder.show();
		}
		
	}

	/**
	 * The cache is cleared only from the confirm button's listener; cancel goes to a listener that
	 * takes no action here.
	 */
	public void clearCache(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MoreSettingActivity.this);
		builder.setTitle("提示");
		builder.setMessage("确认清除缓存？");
		builder.setPositiveButton("确定", new MoreSettingClearCacheListener(this));
		builder.setNegativeButton("取消",  new MoreSettingNoopListener(this));
		builder.show();
	}

	/**
	 * Logout happens only through the confirm button's listener.
	 */
	public void exit(View view) {
		new AlertDialog.Builder(this).setMessage("确定要退出?").setPositiveButton("确定",
				new MoreSettingLogoutListener(this)).setNegativeButton("取消", new MoreSettingCancelListener(this))
				.create().show();
	}

	public void feedback(View view) {

		Intent intent = new Intent(MoreSettingActivity.this, SubmitFeedbackActivity.class);
		startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "setting"));
		this.blueLayout = (RelativeLayout)findViewById(ResourceUtil.getResourceId(MoreSettingActivity.this, "id", "blueLayout"));
		// blueLayout is hidden when readerType is null, empty, "None", or one of Vpos, D180, Spos,
		// Xpos and Bpos; any other type keeps the visibility set in the layout.
		if(AppConfig.readerType == null || AppConfig.readerType.equals("None") || AppConfig.readerType.equals("")){
			this.blueLayout.setVisibility(View.GONE);
		}else if(AppConfig.readerType.equals("Vpos") || AppConfig.readerType.equals("D180") 
				|| AppConfig.readerType.equals("Spos") || AppConfig.readerType.equals("Xpos")
				|| AppConfig.readerType.equals("Bpos")){
			this.blueLayout.setVisibility(View.GONE);
		}
		
		SwitchButton sb = (SwitchButton)findViewById(ResourceUtil.getResourceId(MoreSettingActivity.this, "id", "sw"));
		// The flag defaults to true when the key has never been stored; sb then receives it
		// together with a MoreSettingSwitchListener.
		boolean ISbuue = getSharedPreferences("hbjf", MODE_PRIVATE).getBoolean("ISbuue", true);
		sb.a(ISbuue);
		sb.a(new MoreSettingSwitchListener(this));
	}
}
