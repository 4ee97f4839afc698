/*
 * Phone top-up form. The user enters a number, picks an amount from a fixed list and confirms in a
 * dialog whose button hands off to PhoneRechargeDeviceCheckListener. onClick checks the network,
 * then the number, then AppConfig.realNameStatus, and stops at the first failure with a toast or
 * dialog. A help dialog appears on the first visit, guarded by a SharedPreferences flag, and the
 * arrow button toggles a drop-down help popup. onActivityResult turns request code 100 replies
 * into a success or error dialog.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.HelpPopupWindow;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.Validator;

/**
 * 手机充值
 */
public class PhoneRechargeAcitivity extends Activity implements View.OnClickListener {
	private EditText phoneNumberEdit; //手机号码
	TextView cashSumText; 	//充值金额
	private Button upButton,sureButton; 	//箭头按钮 确认按钮
	String cashSum; //选择的充值金额
	String phoneNumber; //输入的手机号
	
	public RelativeLayout titleLayout;
	private HelpPopupWindow popupWindow; 
	boolean isProcessing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "phone_recharge"));
		phoneNumberEdit = (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "phoneNumber"));
		cashSumText = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "cashSum"));		
		sureButton = (Button) findViewById(ResourceUtil.getResourceId(this, "id", "sureBtn"));		
		upButton = (Button) findViewById(ResourceUtil.getResourceId(this, "id", "upBtn"));		
		sureButton.setOnClickListener(this);
		
		titleLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "titleLayout"));
		popupWindow = new HelpPopupWindow(this,upButton);
		// The flag defaults to true, so the first visit shows the help. It is written false with
		// commit before the dialog shows, so leaving without closing the dialog still counts as
		// seen.
		SharedPreferences prefs = this.getSharedPreferences("hbjf", Context.MODE_PRIVATE);
		boolean showHelpDialog = prefs.getBoolean("PhoneChargeFirst", true);
		
		if (showHelpDialog) {
			prefs.edit().putBoolean("PhoneChargeFirst", false).commit();
			// PhoneRechargeCloseListener is given both this activity and the dialog d.
			final Dialog d = new Dialog(this, ResourceUtil.getResourceId(this, "style", "Dialog_Fullscreen"));
			d.setContentView(ResourceUtil.getResourceId(this, "layout", "help_dialog"));
			((Button) d.findViewById(ResourceUtil.getResourceId(this, "id", "help_dialog_btn"))).setOnClickListener(new PhoneRechargeCloseListener(this, d));

			d.show();
		}
		
	}

	/**
	 * 帮助小箭头 弹出/收回
	 * @param view
	 */
	public void openlayout(View view) {
		// The arrow icon is switched to match the new state: down when the popup closes, up when
		// it opens below titleLayout.
		if (popupWindow.isShowing()) {
			view.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "icon_down"));
			popupWindow.dismiss();
		} else {
			view.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "icon_up"));
			popupWindow.showAsDropDown(titleLayout);
		}
	}

	/**
	 * 选择金额
	 * @param view
	 */
	public void chooseCashSum(View view) {
		// The labels carry the currency suffix. A checked index of -1 means no row is preselected,
		// and PhoneRechargeItemPickListener receives the same array.
		final CharSequence[] items = { "50元", "100元", "200元", "300元" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("充值金额");
		builder.setSingleChoiceItems(items, -1,
				new PhoneRechargeItemPickListener(this, items));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 返回
	 * @param view
	 */
	public void back(View view) {
		finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches read extras from data, so a request 100 reply with either result code must
		// carry an Intent. RESULT_OK always shows a fixed success text, while 101 shows the text
		// stored under the "result" extra.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			boolean status = data.getBooleanExtra("result", true);
			String resMessage = data.getStringExtra("LOGNO");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("充值成功");
			// The dialog is not cancelable, so it closes only through its button and that button's
			// listener always runs.
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new PhoneRechargeExitListener(this));
			builder.show();
		} else if (requestCode == 100 && resultCode == 101) {
			String resMessage = data.getStringExtra("result");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage(resMessage);
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new PhoneRechargeFinishListener(this));
			builder.show();
		}
	}

	@Override
	public void onClick(View v) {
		// The network check comes first. When offline, the form is not read at all, and the
		// dialog's button goes to PhoneRechargeWirelessSettingsListener.
		if (NetworkUtil.isNetworkConnected(this)) {
			cashSum = cashSumText.getText().toString(); 
			phoneNumber = phoneNumberEdit.getText().toString();

			// The empty check runs first and then Validator.isValidPhone. Only a number that
			// passes both reaches the real-name checks.
			if (phoneNumber.equals("")) {
				Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();

			} else if (!Validator.isValidPhone(phoneNumber)) {
				Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
			} else {
				// realNameStatus "0" means not verified, "3" means rejected, and "1" or "2" means
				// under review. Any other value goes on to the confirmation dialog.
				if (AppConfig.realNameStatus.equals("0"))
					Toast.makeText(this, "请先实名认证", Toast.LENGTH_SHORT).show();
				else if (AppConfig.realNameStatus.equals("3"))
					Toast.makeText(this, "实名认证未通过，请重新实名认证",
							Toast.LENGTH_SHORT).show();
				else if (AppConfig.realNameStatus.equals("2")
						|| AppConfig.realNameStatus.equals("1")) {
					Toast.makeText(this, "实名认证正在审核中", Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The message shows the number and the amount text as currently displayed in
					// cashSumText. The negative button has no listener, so it only closes the
					// dialog.
					builder.setTitle("提示").setMessage(
							"手机号         " + phoneNumber + "\n充值金额               "
									+ cashSum).setPositiveButton("确定",new PhoneRechargeDeviceCheckListener(this))
							.setNegativeButton("取消", null).show();
				}
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("请检查网络设置");
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new PhoneRechargeWirelessSettingsListener(this));
			builder.show();
		}
	}

}
