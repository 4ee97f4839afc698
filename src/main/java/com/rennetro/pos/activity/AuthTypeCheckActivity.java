/*
 * Lets the user choose one of two authentication types, stores the choice as "1" (personAuth) or
 * "3" (vendorAuth), then opens AuthInfoActivity1 and closes itself so Back skips this screen.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rennetro.pos.AppConfig;

/**
 * Chooses the authentication type. The same value goes into AppConfig.merType, which is later
 * sent as MERTYPE, and into MerchantInfo.merType.
 */
public class AuthTypeCheckActivity extends Activity {

	/**
	 * Created once in onCreate and reused by both choices, each of which only sets the target
	 * class.
	 */
	private Intent targetIntent;
	
	
	public void back(View view){
		this.finish();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.rennetro.pos.util.ResourceUtil.getResId(this, "layout", "layout_auth_type_check_activity"));
		targetIntent = new Intent();
	}
	
	
	public void personAuth(View view){
		targetIntent.setClass(this, AuthInfoActivity1.class);
		AppConfig.merType = "1";
		MerchantInfo.merType = "1";
		startActivity(targetIntent);
		this.finish();
	}
	
	public void vendorAuth(View view){
		targetIntent.setClass(this, AuthInfoActivity1.class);
		AppConfig.merType = "3";
		MerchantInfo.merType = "3";
		startActivity(targetIntent);
		this.finish();
	}

}
