/*
 * Shows the merchant info menu and opens the limit-raise, rate help and edit screens from one
 * reused Intent, switching the target with setClass. AppConfig.realNameStatus blocks editing and
 * sets a pending label, and AppConfig.merType picks which limit form opens. A successful edit
 * closes this screen with RESULT_OK, and MyMidaipayActivity passes that result on in turn.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.ResourceUtil;

public class MyInfoActivity extends Activity {
	private TextView modifyStatusText;
	private Intent targetIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "layout_myinfo_activity"));
		modifyStatusText = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "modifyStatus"));
	    // A realNameStatus of "5" or "6" marks the info as under review.
	    if(AppConfig.realNameStatus.equals("5") || AppConfig.realNameStatus.equals("6")) {
	    	modifyStatusText.setText("正在审核中");
	    }
	    targetIntent = new Intent();
	}

	@Override
	protected void onResume() {
		// Repeated here so that a status which turned "5" or "6" while another screen was open is
		// shown on return. The label is never reset when the status leaves those values.
		if(AppConfig.realNameStatus.equals("5") || AppConfig.realNameStatus.equals("6")) {
	    	modifyStatusText.setText("正在审核中");
	    }
		super.onResume();
	}
	
	/**
	 * Only shows a toast. No screen is opened.
	 */
	public void openT1(View view) {
		Toast.makeText(MyInfoActivity.this, "正在开发中", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 提额
	 * @param view
	 */
	public void promoteLimit(View view) {
		// merType "1" opens the personal form and "3" opens the vendor form. For any other
		// value nothing is opened.
		if(AppConfig.merType.equals("1")) {
			targetIntent.setClass(this, PromotePersonLimitActivity.class);
		} else if(AppConfig.merType.equals("3")) {
			targetIntent.setClass(this, PromoteVendorLimitActivity.class);
		} else {
			return;
		}
		startActivity(targetIntent);
	}
	
	/**
	 * 打开RateHelpActivity
	 * @param view
	 */
	public void rate(View view) {
		targetIntent.setClass(this, RateHelpActivity.class);
		startActivity(targetIntent);
	}
	
	/**
	 * 修改资料
	 * @param view
	 */
	public void modifyInfo(View view) {
	    if(AppConfig.realNameStatus.equals("5") || AppConfig.realNameStatus.equals("6")) {
	    	Toast.makeText(MyInfoActivity.this, "资料正在审核中", Toast.LENGTH_LONG).show();
	    } else {
	    	targetIntent.setClass(this, ModifyInfoActivity.class);
	    	// Started with request code 1, which onActivityResult matches.
	    	startActivityForResult(targetIntent, 1);
	    }
	    
	}
	
	/**
	 * 返回
	 * @param view
	 */
	public void back(View view) {
		finish();
	}
	
	@Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK from the edit screen, this screen also ends with RESULT_OK.
        // MyMidaipayActivity treats that as its request 100 reply and closes too.
        if (requestCode == 1 && resultCode == RESULT_OK) {
        	setResult(RESULT_OK);
        	finish();
        }
    }
	
}
