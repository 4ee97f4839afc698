/*
 * Displays the popup_window layout as a standalone screen, with no handlers or state of its own.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rennetro.pos.util.ResourceUtil;

public class PopupWindowActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourceId(this, "layout", "popup_window"));
    }
}
