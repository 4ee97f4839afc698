package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.devicecheck.DectectDeviceActivity;
import com.rennetro.pos.task.FeeRateTask;
import com.rennetro.pos.task.VendorInfoTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;

import java.util.List;
import java.util.Map;

/**
 * 刷卡收款：输入金额，选择费率通道，然后检测刷卡器并刷卡。
 */
public class SwipeCardActivity extends Activity {
	public List payChannels;
	private EditText cashSumInput;
	private String cashSum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "swipe_card"));
		cashSumInput = (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "cashSum"));
		new VendorInfoTask(this, "SwipeCardActivity").execute();
	}

	public void back(View v) {
		finish();
	}

	public void swipe(View v) {
		cashSum = cashSumInput.getText().toString().trim();
		if (cashSum.equals("")) {
			Toast.makeText(this, "请输入收款金额", Toast.LENGTH_SHORT).show();
		} else if (!NetworkUtil.isNetworkConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("请检查网络设置");
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new SwipeCardWirelessSettingsListener(this));
			builder.show();
		} else {
			new FeeRateTask(this).execute();
		}
	}

	/**
	 * FeeRateTask 取回费率通道后调用：列出通道供选择。
	 */
	public void selectPayChannel() {
		String[] names = new String[payChannels.size()];
		String[] ids = new String[payChannels.size()];
		for (int i = 0; i < payChannels.size(); i++) {
			Map channel = (Map) payChannels.get(i);
			names[i] = String.valueOf(channel.get("NAME"));
			ids[i] = String.valueOf(channel.get("ID"));
		}
		new AlertDialog.Builder(this).setTitle("请选择费率")
				.setItems(names, new SwipeCardDeviceSelectListener(this, ids))
				.setNegativeButton("取消", new SwipeCardDismissListener(this)).show();
	}

	/**
	 * 以选中的费率通道开始检测刷卡器。
	 */
	public void startDeviceDetect(String channelId) {
		AppConfig.payChannelId = channelId;
		AppConfig.swipeFrom = "SwipeCardActivity";
		Intent intent = new Intent(this, DectectDeviceActivity.class);
		intent.putExtra("amount", cashSum);
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, ResultOfDealActivity.class);
			intent.putExtras(data);
			intent.putExtra("cash", cashSum);
			startActivity(intent);
		} else if (requestCode == 100 && resultCode == 101) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage(data.getStringExtra("result"))
					.setPositiveButton("确定", new SwipeCardDismissListener(this)).show();
		}
	}
}
