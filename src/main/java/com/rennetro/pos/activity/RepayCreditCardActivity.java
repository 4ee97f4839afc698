/*
 * Credit-card repayment form. onCreate copies the stored posType from the "hbjf" preferences into
 * AppConfig and shows a full-screen help dialog on the first visit. The sure button runs onClick,
 * which checks the network, the three fields, the phone format and AppConfig.realNameStatus in
 * turn. It then asks for confirmation, and the confirm button is handled by
 * RepayCreditCardDeviceCheckListener. onActivityResult shows the outcome of request 100 and fills
 * in the card number from request 103.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.HelpPopupWindow;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.Validator;

public class RepayCreditCardActivity extends Activity implements OnClickListener{

	private Button sureBtn, upBtn;
	public RelativeLayout titleLayout;
	private EditText cardNoEdit, cashEdit, phoneEdit;

	/**
	 * Read from the three text fields each time sure is tapped.
	 */
	String cardNo, cashSum, phoneNum;
	
	private HelpPopupWindow dropdown;
	boolean inited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getIdentifier(this, "layout", "repay_creditcard"));

		upBtn = (Button) findViewById(ResourceUtil.getIdentifier(this, "id", "upBtn"));
		titleLayout = (RelativeLayout) findViewById(ResourceUtil.getIdentifier(
				RepayCreditCardActivity.this, "id", "titleLayout"));
		dropdown = new HelpPopupWindow(this, upBtn);
		
		SharedPreferences sp = getSharedPreferences("hbjf", MODE_PRIVATE);
		// posType and readerType both receive the same stored value, which is null if it was never
		// saved.
		AppConfig.posType = AppConfig.readerType = sp.getString("posType", null);

		cardNoEdit = (EditText) findViewById(ResourceUtil.getIdentifier(this, "id", "ccardNo"));
		cashEdit = (EditText) findViewById(ResourceUtil.getIdentifier(this, "id", "cashSum"));
		phoneEdit = (EditText) findViewById(ResourceUtil.getIdentifier(this, "id", "pheNumber"));	
		sureBtn = (Button) findViewById(ResourceUtil.getIdentifier(this, "id", "sureBtn"));
		sureBtn.setOnClickListener(this);
		
		boolean firstRepay = sp.getBoolean("RepayFirst", true);
		if(firstRepay) {
			// The flag is cleared before the dialog is shown, so the dialog appears only on the
			// first visit even if it is never dismissed.
			sp.edit().putBoolean("RepayFirst", false).commit();
			final Dialog dialog = new Dialog(this, ResourceUtil.getIdentifier(this, "style", "Dialog_Fullscreen"));//创建自定义样式Dialog		      
			dialog.setContentView(ResourceUtil.getIdentifier(this, "layout", "help_dialog"));
			Button button = (Button) dialog.findViewById(ResourceUtil.getIdentifier(this, "id", "help_dialog_btn"));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {

		// With no network, a non-cancelable dialog routes to RepayWirelessSettingsListener.
		if(NetworkUtil.isNetworkConnected(RepayCreditCardActivity.this)){
			
			cardNo = cardNoEdit.getText().toString();
			cashSum = cashEdit.getText().toString();
			phoneNum = phoneEdit.getText().toString();

			if(cardNo != null && !cardNo.equals("") 
					&& cashSum != null && !cashSum.equals("") 
						&& phoneNum != null && !phoneNum.equals("")){
				if (!Validator.isValidPhone(phoneNum)) {
					Toast.makeText(RepayCreditCardActivity.this, "请输入正确的手机号",
							Toast.LENGTH_LONG).show();
				} else {				
					// "0" means not yet verified, "3" means rejected, and "1" or "2" mean under
					// review; any other value, e.g. "4", goes on to the confirmation dialog.
					if(AppConfig.realNameStatus.equals("0")){
						Toast.makeText(RepayCreditCardActivity.this, "请先实名认证",
								Toast.LENGTH_SHORT).show();
					}else if(AppConfig.realNameStatus.equals("3")){
						Toast.makeText(RepayCreditCardActivity.this,
								"实名认证未通过，请重新实名认证", Toast.LENGTH_SHORT).show();
					}else if(AppConfig.realNameStatus.equals("2") || AppConfig.realNameStatus.equals("1")){
						Toast.makeText(RepayCreditCardActivity.this,
								"实名认证正在审核中", Toast.LENGTH_SHORT).show();
					}else{
						// The confirmation shows the card number and the amount in yuan; cancel
						// just closes it.
						new AlertDialog.Builder(RepayCreditCardActivity.this)
						.setTitle("提示")
						.setMessage(
								"信用卡卡号         " + cardNo + "\n" + "还款金额              " + cashSum
										+ "元")
						.setPositiveButton("确定",
								new RepayCreditCardDeviceCheckListener(
										RepayCreditCardActivity.this))
						.setNegativeButton("取消", null).show();
					}
				}
				
			}else{
				Toast.makeText(RepayCreditCardActivity.this, "请将信息填写完整",
						Toast.LENGTH_SHORT).show();
			}
		
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RepayCreditCardActivity.this);
			builder.setMessage("请检查网络设置");
			builder.setCancelable(false);
			builder.setPositiveButton("确定",
					new RepayWirelessSettingsListener(
							RepayCreditCardActivity.this));
			builder.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK shows a success dialog. Custom result code 101 shows the message sent back
		// under "result" and is closed through RepayCreditCardFinishListener.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			boolean result = data.getBooleanExtra("result", true);
			String logno = data.getStringExtra("LOGNO");
			AlertDialog.Builder builder = new AlertDialog.Builder(RepayCreditCardActivity.this);
			builder.setTitle("提示");
			builder.setMessage("还款成功");
			builder.setCancelable(false);
			builder.setPositiveButton("确定",new RepayCreditCardExitListener(
					RepayCreditCardActivity.this));
			builder.show();
		}else if(requestCode == 100 && resultCode == 101){
			String msg = data.getStringExtra("result");
			AlertDialog.Builder builder = new AlertDialog.Builder(RepayCreditCardActivity.this);
			builder.setTitle("提示");
			builder.setMessage(msg);
			builder.setCancelable(false);
			builder.setPositiveButton("确定",
					new RepayCreditCardFinishListener(
							RepayCreditCardActivity.this));
			builder.show();
		}else if(requestCode == 103 && resultCode == Activity.RESULT_OK) {
			// A card number read by GetCardNoActivity replaces whatever was typed.
			String cardNo = data.getStringExtra("cardNo");
			cardNoEdit.setText(cardNo);
		}

	}
	
	/**
	 * Toggles the help dropdown under the title bar and flips the arrow icon to match.
	 */
	public void openlayout(View view) {
		if(dropdown.isShowing()) {
			view.setBackgroundResource(ResourceUtil.getIdentifier(RepayCreditCardActivity.this, "drawable", "icon_down"));
			dropdown.dismiss();
		}else {
			view.setBackgroundResource(ResourceUtil.getIdentifier(RepayCreditCardActivity.this, "drawable", "icon_up"));
			dropdown.showAsDropDown(titleLayout);
		}
		
	}

	/** Reads the card number on the reader; it comes back under request code 103. */
	public void getCardNo(View view) {
		startActivityForResult(new Intent(this, GetCardNoActivity.class), 103);
	}

	public void back(View view) {
		finish();
	}

}
