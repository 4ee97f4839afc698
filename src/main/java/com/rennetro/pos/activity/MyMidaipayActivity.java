/*
 * Account menu that shows AppConfig.balanceText and sends each tap to a screen or action chosen by
 * the tapped view's numeric tag. Tag 1 opens MyInfoActivity for a result, and when that chain ends
 * in RESULT_OK this screen also finishes with RESULT_OK. Tags 5 and 6 run the version check and
 * the clear-cache confirmation, whose button taps go to separate listener classes that receive
 * this activity.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.task.CheckVersionTask;
import com.rennetro.pos.util.AppUpdater;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;

public class MyMidaipayActivity extends Activity {
	private Intent intent;
	private TextView accountText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourceId(this, "layout", "layout_minipay_activity"));
        accountText = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "accountTxt"));
        accountText.setText(AppConfig.balanceText);
        intent = new Intent();
    }
    
    /**
     * 根据按钮的tag跳转到对应页面
     * @param view 
     */
	public void click(View view) {
		// Each clickable view needs a tag that parses as an int. A non-numeric tag throws
		// NumberFormatException, and a missing tag throws NullPointerException. Tags outside 1 to
		// 8 fall to default and do nothing; for example, tag "4" opens MyDevicesActivity.
		int code = Integer.parseInt(view.getTag().toString());
		switch(code) {
		case 1:
			intent = new Intent(MyMidaipayActivity.this, MyInfoActivity.class);
			startActivityForResult(intent, 100);
			break;
		case 2:
			intent = new Intent(MyMidaipayActivity.this, ResignTicketListActivity.class);
			startActivity(intent);
			break;
		case 3:
			intent = new Intent(MyMidaipayActivity.this, ChangePwdActivity2.class);
			intent.putExtra("fromChangePwdActivity1", false);
			startActivity(intent);
			break;
		case 4:
			intent = new Intent(MyMidaipayActivity.this, MyDevicesActivity.class);
			startActivity(intent);
			break;
		case 5:
			checkVersion(view);
			break;
		case 6:
			clearCache(view);
			break;
		case 7:
			intent = new Intent(MyMidaipayActivity.this, SubmitFeedbackActivity.class);
			startActivity(intent);
			break;
		case 8:
			intent = new Intent(MyMidaipayActivity.this, AboutActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
    }
    
    /**
     * 返回
     * @param view
     */
    public void back(View view) {
        finish();
    }

    public void checkVersion(View view) {
    	// The isCheckVersion string resource switches the check, and only the exact text "true"
    	// enables it.
    	String isCheckVersionStr = getString(ResourceUtil.getResourceId(this, "string", "isCheckVersion"));
        //需要检测版本时，检测最新版本
        if(isCheckVersionStr.equals("true")) {
	        AppUpdater updater = new AppUpdater(this, "MoreSettingActivity");
	        String currentVersion = updater.getCurrentVersion();
	        // When offline, no task starts and nothing is shown.
	        if(NetworkUtil.isNetworkConnected(this)) {
	        	CheckVersionTask task = new CheckVersionTask(this, currentVersion+"", updater);
	        	task.execute();
	        }
        }
        //否则直接提示已是最新版本
        else {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("版本提示");
			builder.setMessage("当前版本已是最新");
			builder.setPositiveButton("确定", new MyMidaipayDismissListener(this));
			builder.show();
        }
    }
    
    /**
     * 清除缓存
     * @param view
     */
    public void clearCache(View view) {
    	// Nothing is cleared in this method. The positive button hands the work to
    	// MyMidaipayClearCacheListener.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确认清除缓存？清除之后需要退出重新登录");
		builder.setPositiveButton("确定", new MyMidaipayClearCacheListener(this));
		builder.setNegativeButton("取消", new MyMidaipayCancelListener(this));
		builder.show();    	
    }
    
    /** 处理并转发返回码 */  
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the MyInfoActivity launch from tag 1.
        if (requestCode == 100 && resultCode == RESULT_OK) {
        	setResult(RESULT_OK);
        	finish();
        }
    }
}
