/*
 * Shows a fixed page of four rules about temporary limit adjustments, rendered from an HTML string
 * into one TextView, with a back handler that closes the page.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.rennetro.pos.util.ResourceUtil;

public class LimitingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResId(this,"layout", "limiting"));
		
		
		TextView tv = (TextView) findViewById(ResourceUtil.getResId(this,"id", "tv"));
		
		 // Html.fromHtml turns the font, b and br tags into styled spans, so each numbered rule
		 // shows in bold black on its own line.
		 tv.setText(Html.fromHtml("<font color='black'><b>1.临调仅适用于</b></font>"+
		 "<font color='black'><b>信用卡单笔额度。</b></font>"+
		 "<br/>"+
		 "<font color='black'><b>2.申请提高的单笔额度最高为</b></font>"+
		 "<font color='black'><b>原额度的四倍。</b></font>"+
		 "<br/>"+
		 "<font color='black'><b>3.临调交易需要保留交易凭证并发送至audit@mail.example，一供审核。</b></font>"+
						 "<br/>"+
                         "<font color='black'><b>4.临调交易将会延迟</b></font>"+
						 "<font color='black'><b>3个工作日</b></font>"+
		 "<font color='black'><b>清算。</b></font>"));
		
	}

	/**
	 * The (View) parameter matches the signature that an android:onClick layout attribute
	 * requires.
	 */
	public void back(View v) {
		finish();
	}
}
