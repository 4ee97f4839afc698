/*
 * Static screen that shows its layout; back simply finishes it.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.rennetro.pos.util.ResourceUtil;

public class ReceiveTimeActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getIdentifier(ReceiveTimeActivity.this, "layout", "layout_receive_time_activity"));   
	}

	public void back(View view) {
		finish();
	}
}
