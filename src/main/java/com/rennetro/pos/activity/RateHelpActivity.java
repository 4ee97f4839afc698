/*
 * Help screen whose receiveTime handler opens ReceiveTimeActivity; back closes it.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rennetro.pos.util.ResourceUtil;

public class RateHelpActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getIdentifier(RateHelpActivity.this, "layout", "layout_rate_help_activity"));   
	}
	
	public void back(View view) {
		finish();
	}
	
	/**
	 * Leaves this screen on the stack, so back from ReceiveTimeActivity returns here.
	 */
	public void receiveTime(View view) {
		Intent i = new Intent(RateHelpActivity.this, ReceiveTimeActivity.class);
		startActivity(i);
	}

}
