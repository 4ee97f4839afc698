/*
 * Shows the outcome of a card transaction, driven by the boolean "result" extra: either a success
 * image, caption and amount, or a failure image with the "msg" extra as detail. On success, with a
 * matching AppConfig.swipeFrom, logNo and date are read from the LOGNO and TTXNDT extras. The
 * single button's caption, set in onCreate, is what onClick branches on. The captions written
 * there must therefore match the strings compared in onClick exactly. Only the "完成" caption leads
 * on, to ShowTicketActivity with logNo and date.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.ResourceUtil;

public class ResultOfDealActivity extends Activity implements OnClickListener {
	private Button button;
	private String logNo;
	private String date;

	public void back(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		// The cast assumes the clicked view is a Button; onCreate registers this listener only on
		// the button.
		Button tmp = (Button) v;
		// Behaviour follows the visible caption, so changing a caption in onCreate changes what a
		// click does; any other caption makes the click do nothing.
		if (tmp.getText().toString().equals("完成")) {
			Intent intent = new Intent();
			intent.setClass(this, ShowTicketActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("logNo", logNo);
			bundle.putString("date", date);
			intent.putExtras(bundle);
			startActivity(intent);
			// Finishing after the launch takes this screen off the back stack, so leaving the
			// ticket screen does not return here.
			finish();
		} else if (tmp.getText().toString().equals("返回")) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(ResourceUtil.getResourceId(this, "layout",
				"result_of_deal"));
		button = (Button) findViewById(ResourceUtil.getResourceId(this, "id",
				"button"));
		button.setOnClickListener(this);

		// A missing extra reads as false and is shown as a failure.
		boolean result = getIntent().getBooleanExtra("result", false);
		if (result) {
			// On success with any other swipeFrom, the image, texts and button keep their layout
			// defaults, and logNo and date stay null.
			if (AppConfig.swipeFrom.equals("SwipeCardActivity")
					|| AppConfig.swipeFrom.equals("SuperAuthActivity2")) {
				logNo = getIntent().getStringExtra("LOGNO").toString();
				date = getIntent().getStringExtra("TTXNDT").toString();

				((ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "img")))
						.setImageResource(ResourceUtil.getResourceId(this, "drawable",
								"success"));
				((TextView) findViewById(ResourceUtil.getResourceId(this, "id", "text")))
						.setText("交易成功!");
				((TextView) findViewById(ResourceUtil.getResourceId(this, "id", "detail")))
						.setText("交易金额:" + getIntent().getStringExtra("cash")
								+ "元");

				// This appName value gets the close-only caption, so the ticket screen is never
				// opened from here.
				if (AppConfig.appName.equals("手机宝"))
					button.setText("返回");
				else
					button.setText("完成");
			}
		} else {
			((ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "img")))
					.setImageResource(ResourceUtil.getResourceId(this, "drawable",
							"failed"));
			((TextView) findViewById(ResourceUtil.getResourceId(this, "id", "text")))
					.setText("交易失败!");
			((TextView) findViewById(ResourceUtil.getResourceId(this, "id", "detail")))
					.setText(getIntent().getStringExtra("msg"));

			// A failed transaction always gets the close-only caption.
			button.setText("返回");
		}
	}
}
