/*
 * Screen for a card transfer. onCreate binds the form by resource name, fills the ID-type spinner
 * and shows a help dialog on first use. onClick checks the network, the required fields, the phone
 * number and, for ID type "01", the ID card, then gates on AppConfig.realNameStatus before a
 * confirmation dialog whose confirm button goes to TransferDetectDeviceListener. onItemSelected
 * keeps idTypeCode and idTypeName in step with the spinner. onActivityResult handles request code
 * 100: RESULT_OK shows success, and result code 101 shows the returned error text.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.HelpPopupWindow;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.Validator;

public class TransferActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private EditText cardNoEdit;
	private EditText cashSumEdit;
	private EditText pheNumberEdit;
	private Button sureButton;
	private EditText inUserNameEdit;
	private EditText outUserNameEdit;
	private EditText idNumberEdit;
	private Spinner idTypeSpinner;
	private ArrayAdapter idTypeAdapter;
	String inUserName;
	String outUserName;
	String idTypeCode;
	String idTypeName;
	String idNumber;
	String cardNo;
	String cashSum;
	String phoneNumber;
	private Button upButton;
	public RelativeLayout titleLayout;
	private HelpPopupWindow popupWindow;
	
	boolean pending=false;
	
	//证件类型
		private String[] idTypeNames = new String[] {
				"身份证","军官证","护照","回乡证","台胞证","警官证","士兵证","其他证件类型"
		};
		/**
		 * Parallel to idTypeNames by index, so both arrays must keep the same length and order;
		 * for example, position 2 maps to code "03" and the last position maps to "99".
		 */
		private String[] idTypeCodes = new String[] {
				"01", "02", "03", "04", "05","06","07","99"
		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "transfer_card"));
		upButton = (Button) findViewById(ResourceUtil.getResourceId(this, "id", "upBtn"));
		titleLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "titleLayout"));
		popupWindow = new HelpPopupWindow(this,upButton);
		
		SharedPreferences setting = getSharedPreferences("hbjf", 0);
       	// Reads posType from the "hbjf" preferences and assigns the same value to both
       	// AppConfig.posType and AppConfig.readerType. The value is null if it was never saved.
       	AppConfig.posType = AppConfig.readerType = setting.getString("posType", null);
		
		cardNoEdit = (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "ccardNo"));
		cashSumEdit = (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "cashSum"));
		pheNumberEdit = (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "pheNumber"));
		sureButton = (Button) findViewById(ResourceUtil.getResourceId(this, "id", "sureBtn"));
		inUserNameEdit= (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "inUserName"));
		outUserNameEdit= (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "outUserName"));
		idNumberEdit = (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "IDNumber"));
		idTypeSpinner = (Spinner) findViewById(ResourceUtil.getResourceId(this, "id", "IDType"));
		// The spinner shows idTypeNames, and onItemSelected uses the selected position to index
		// idTypeCodes.
		idTypeAdapter = new ArrayAdapter(this,
	                android.R.layout.simple_spinner_item, idTypeNames);
	    idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    idTypeSpinner.setAdapter(idTypeAdapter);
	    idTypeSpinner.setOnItemSelectedListener(this);
	    sureButton.setOnClickListener(this);
	    // TransferFirst is set to false before the dialog is shown, so the help dialog appears
	    // only the first time this screen opens; commit writes the change synchronously.
	    boolean first = setting.getBoolean("TransferFirst", true);		
		if (first) {
			setting.edit().putBoolean("TransferFirst", false).commit();
		    Dialog dialog = new Dialog(this, ResourceUtil.getResourceId(this, "style", "Dialog_Fullscreen")); 
		    dialog.setContentView(ResourceUtil.getResourceId(this, "layout", "help_dialog")); 
		    Button btn = (Button) dialog.findViewById(ResourceUtil.getResourceId(this, "id", "help_dialog_btn")); 
		    // TransferDismissListener receives the dialog so its button can close it.
		    btn.setOnClickListener(new TransferDismissListener(this, dialog));
		    dialog.show(); 	
		}
	}

	@Override
	public void onClick(View v) {
		// When offline, the form is not read at all; a dialog that cannot be cancelled offers
		// wireless settings through TransferWirelessSettingsListener.
		if (NetworkUtil.isNetworkConnected(this)) {
				cardNo = cardNoEdit.getText().toString();
				cashSum = cashSumEdit.getText().toString();
				phoneNumber = pheNumberEdit.getText().toString();
				inUserName = inUserNameEdit.getText().toString();
				outUserName = outUserNameEdit.getText().toString();
				idNumber = idNumberEdit.getText().toString();
				// Any empty field stops the submit with a single toast, before any other check
				// runs.
				if(cardNo == null || cardNo.equals("")
						|| cashSum == null || cashSum.equals("")
						|| phoneNumber == null || phoneNumber.equals("")
						|| inUserName == null || inUserName.equals("")
						|| outUserName == null || outUserName.equals("")
						|| idNumber == null || idNumber.equals("")) {
					Toast.makeText(this, "请将信息填写完整", Toast.LENGTH_SHORT).show();
					return;
				}
				if(!Validator.isValidPhone(phoneNumber)){
					// A duration of 1 is the same as Toast.LENGTH_LONG.
					Toast.makeText(this, "请输入正确的手机号", 1).show();
					return;
				}
				// Only ID type "01" is validated, and validateIdCard must return 0 to pass. Every
				// other type accepts any non-empty number.
				if (idTypeCode.equals("01")) {
					if (Validator.validateIdCard(idNumber) != 0) {
						Toast.makeText(this, "请检查身份证号码", 1).show();
						return;
					}
				}
			     // realNameStatus gates the transfer. "0", "3", "2" and "1" each block it with their own
			     // message; any other value opens the confirmation dialog.
			     if (AppConfig.realNameStatus.equals("0")) {
			    	Toast.makeText(this, "请先实名认证", Toast.LENGTH_SHORT).show();
				} else if (AppConfig.realNameStatus.equals("3")) {
					Toast.makeText(this, "实名认证未通过，请重新实名认证", Toast.LENGTH_SHORT).show();
				} else if (AppConfig.realNameStatus.equals("2")||AppConfig.realNameStatus.equals("1")) {
					Toast.makeText(this, "实名认证正在审核中", Toast.LENGTH_SHORT).show();
				} else {
					// The confirmation shows the card number and the amount in 元. Confirm hands
					// off to TransferDetectDeviceListener; cancel only closes the dialog.
					new AlertDialog.Builder(this).setTitle("提示").setMessage("收款银行卡卡号        "+cardNo+"\n转账金额               "+cashSum+"元")
					.setPositiveButton("确定", new TransferDetectDeviceListener(this)).setNegativeButton("取消", null).show();
				}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("请检查网络设置");
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new TransferWirelessSettingsListener(this));
			builder.show();
		}

	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 100 with RESULT_OK shows a success dialog that cannot be cancelled; its
		// button runs TransferFinishListener.
		if(requestCode == 100 && resultCode == RESULT_OK) {
			System.out.println("onActivityResult*********");
			data.getBooleanExtra("result", true);
			data.getStringExtra("LOGNO");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("转账成功");
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new TransferFinishListener(this));
			builder.show();
		} else if(requestCode == 100 && resultCode == 101) {
			// Result code 101 carries the error message in the "result" string extra, which is
			// shown as the dialog text and closed through TransferCloseListener. Any other request
			// or result pair is ignored.
			String error = data.getStringExtra("result");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage(error);
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new TransferCloseListener(this));
			builder.show();
		}
	}

	/**
	 * Finishes the screen; the form contents are not kept.
	 */
	public void back(View v) {
		finish();
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		
		
	}

	@Override
	public void onItemSelected(AdapterView parent, View arg1, int position, long arg3) {
		// The position indexes both parallel arrays, so position 0 gives code "01" together with
		// its name.
		idTypeCode = idTypeCodes[position].toString();
		idTypeName = idTypeNames[position].toString();
		
	}

	/**
	 * 向下按钮
	 * 
	 * @param v
	 */
	public void openlayout(View v) {
		// Toggles the help popup below titleLayout and flips the tapped view's background between
		// icon_up and icon_down to match.
		if (popupWindow.isShowing()) {
			v.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "icon_down"));
			popupWindow.dismiss();
		} else {
	    	v.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "icon_up"));
	    	popupWindow.showAsDropDown(titleLayout);
		}
	}

	// 常见问题
	public void problem_click(View v) {
		Intent intent = new Intent();
		intent.setClass(this, FaqActivity.class);
		Bundle bundle = new Bundle();
		// FaqActivity receives only the "code" extra, set to 300137.
		bundle.putString("code", "300137");
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
