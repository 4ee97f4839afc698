/*
 * Shows the layout named "balance", which ResourceUtil resolves by name when the screen is
 * created.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.rennetro.pos.util.ResourceUtil;

public class BalanceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResId(this, "layout", "balance"));
	}
	
	public void query(View view) {
		
	}

}
