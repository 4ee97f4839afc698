/*
 * Collects a deposit whose card number, amount, phone and receiver come from the app's string
 * resources, so they are fixed when the app is built. onCreate copies the saved "posType"
 * preference into AppConfig, registers a headset and audio receiver, and shows the receiver and
 * amount. Tapping the confirm button first checks the network, then AppConfig.realNameStatus. Only
 * a status other than "0", "1", "2" and "3" opens an amount confirmation, whose OK goes to
 * CollectDepositDetectListener. A result for request 100 then shows either a fixed success dialog
 * or the message returned by the called screen.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;

public class CollectDepositeActivity extends Activity implements
		View.OnClickListener {

	String cardNo;
	String amount;
	String depositPhone;
	boolean collected = false;
	private TextView amountView;
	private TextView receiverView;
	private Button sureButton;

	public void back(View view) {
		finish();

	}

	/**
	 * Built with this activity at construction time and registered in onCreate for noisy-audio and
	 * headset-plug broadcasts.
	 */
	private BroadcastReceiver headsetReceiver = new HeadsetReceiver(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode****" + requestCode);
		System.out.println("resultCode****" + resultCode);
		// Only request code 100 is handled. RESULT_OK shows a fixed success message, while result
		// code 101 shows the "result" string extra as the message. Any other combination is
		// ignored.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			boolean result = data.getBooleanExtra("result", true);
			String logno = data.getStringExtra("LOGNO");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("收取成功");
			builder.setCancelable(false);
			builder.setPositiveButton("确定",
					new CollectDepositFinishListener(this));
			builder.show();
		} else if (requestCode == 100 && resultCode == 101) {
			// 返回
			String result = data.getStringExtra("result");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage(result);
			builder.setCancelable(false);
			builder.setPositiveButton("确定",
					new CollectDepositCloseListener(this));
			builder.show();

		}

	}

	@Override
	public void onClick(View arg0) {
		// Without a connection, only a dialog appears; its OK button is handled by
		// CollectDepositWirelessListener.
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("请检查网络设置");
			builder.setCancelable(false);
			builder.setPositiveButton("确定",
					new CollectDepositWirelessListener(this));
			builder.show();
		} else {

			// Status "0" asks the user to verify their real name first, "3" says verification
			// failed, and "1" or "2" say it is under review. Any other value goes on to the
			// confirmation.
			if (AppConfig.realNameStatus.equals("0")) {
				Toast.makeText(this, "请先实名认证", Toast.LENGTH_SHORT).show();
			} else if (AppConfig.realNameStatus.equals("3")) {
				Toast.makeText(this, "实名认证未通过，请重新实名认证", Toast.LENGTH_SHORT)
						.show();
			} else if (AppConfig.realNameStatus.equals("2")
					|| AppConfig.realNameStatus.equals("1")) {
				Toast.makeText(this, "实名认证正在审核中", Toast.LENGTH_SHORT).show();
			} else {
				// The cancel button has a null listener, so it only dismisses the dialog.
				new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("收款金额为" + amount + "元")
						.setPositiveButton("确定",
								new CollectDepositDetectListener(this))
						.setNegativeButton("取消", null).show();
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getResourceId(this, "layout",
				"collect_deposite"));

		SharedPreferences preferences = getSharedPreferences("hbjf", 0);
		// The chained assignment stores the same value in both fields; that value is null if the
		// key was never saved.
		AppConfig.posType = AppConfig.readerType = preferences.getString("posType", null);

		// A failed registration is swallowed, and the screen carries on without headset events.
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			registerReceiver(headsetReceiver, filter);
		} catch (Exception e) {

		}

		cardNo = getString(ResourceUtil.getResourceId(getApplication(),
				"string", "depCardNo"));
		amount = getString(ResourceUtil.getResourceId(getApplication(),
				"string", "depAmount"));
		depositPhone = getString(ResourceUtil.getResourceId(getApplication(),
				"string", "depPhone"));

		amountView = (TextView) findViewById(ResourceUtil.getResourceId(this,
				"id", "amount"));
		receiverView = (TextView) findViewById(ResourceUtil.getResourceId(this,
				"id", "receiver"));
		receiverView.setText(getString(ResourceUtil.getResourceId(
				getApplication(), "string", "depReceiver")));
		// Shows the resource amount followed by the yuan sign; the confirmation dialog reuses the
		// same string.
		amountView.setText(amount + "元");

		sureButton = (Button) findViewById(ResourceUtil.getResourceId(this,
				"id", "sureBtn"));
		sureButton.setOnClickListener(this);

	}

}
