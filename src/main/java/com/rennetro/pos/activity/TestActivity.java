package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rennetro.pos.sinature.SignatureView;
import com.rennetro.pos.util.ResourceUtil;

/**
 * 签名板测试界面。
 */
public class TestActivity extends Activity {
	SignatureView signatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "test"));
		signatureView = (SignatureView) findViewById(ResourceUtil.getResourceId(this, "id", "signature"));
		signatureView.getViewTreeObserver().addOnGlobalLayoutListener(new TestLayoutListener(this));
	}
}
