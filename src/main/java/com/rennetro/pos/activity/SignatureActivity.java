/*
 * Collects a customer signature for the amount in the "cash" extra. ok saves the SignatureView
 * drawing to a file and opens ShowSignatureActivity with request code 100, passing the ticket map
 * and the path. The static signing flag blocks a second save while that preview is open.
 * onActivityResult closes this screen with the preview's data when "signatured" is true; otherwise
 * it clears the pad and resets signing. setupViews reads the extras and binds the views, and it
 * runs again on every configuration change.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.sinature.SignatureView;
import com.rennetro.pos.util.ResourceUtil;

import java.io.Serializable;
import java.util.Map;

public class SignatureActivity extends Activity {
	SignatureView signatureView;
	private String cash;
	private Map ticketMap;
	/**
	 * Static, so it is shared by every instance; it is reset in onCreate, in cancel and whenever
	 * the preview returns without a signature.
	 */
	public static boolean signing;
	public static TextView signMsgView;
	private Handler handler = new SignatureMessageHandler(this);

	private void setupViews() {
		cash = getIntent().getStringExtra("cash");
		ticketMap = (Map) getIntent().getSerializableExtra("map");
		((TextView) findViewById(ResourceUtil.getResourceId(this, "id", "cash")))
				.setText("您本次消费: " + cash + "元");
		signatureView = (SignatureView) findViewById(ResourceUtil.getResourceId(this, "id",
				"signature"));

		// The listener receives this activity and is notified after layout passes of the signature
		// view's tree.
		signatureView.getViewTreeObserver().addOnGlobalLayoutListener(
				new SignatureLayoutListener(this));
	}

	public void back(View v) {
		finish();
	}

	public void cancel(View v) {
		signing = false;
		signatureView.clear();
	}

	public void ok(View v) {
		// Ignores repeated taps while a save and preview are already under way.
		if (!signing) {
			signing = true;
			String signaturePath = signatureView.saveSignature();
			// A null path means the image could not be saved; the user gets a toast and no preview
			// opens.
			if (signaturePath != null) {
				Intent intent = new Intent(this, ShowSignatureActivity.class);
				intent.putExtra("map", (Serializable) ticketMap);
				intent.putExtra("path", signaturePath);
				this.startActivityForResult(intent, 100);
			} else {
				Toast.makeText(this, "生成签名图片失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 100: RESULT_OK with signatured true passes the data up and finishes;
		// RESULT_OK without it, or RESULT_CANCELED, clears the pad for another try. Other request
		// codes are ignored.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			if (data.getBooleanExtra("signatured", false)) {
				System.out.println("onActivityResult  signatured false");
				String msg = data.getStringExtra("msg");
				setResult(Activity.RESULT_OK, data);
				finish();
			} else {
				signing = false;
				signatureView.clear();
			}
		} else if (requestCode == 100 && resultCode == Activity.RESULT_CANCELED) {
			signing = false;
			signatureView.clear();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The views are rebound and the extras reread after a configuration change, without the
		// layout being set again.
		setupViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getResourceId(this, "layout",
				"signature"));
		signMsgView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id",
				"signMsg"));
		signing = false;
		setupViews();
	}
}
