/*
 * Registration screen. getVerCode checks the phone number, shows the loading dialog, starts the
 * countdown and runs VerCodeTask with "register". submit requires the agreement box, all five
 * fields, a valid referrer phone that differs from the user's own, and matching passwords. It then
 * serialises the fields to JSON for RegisterTask. resetVerCodeButton cancels the countdown and
 * restores the code button.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.rennetro.pos.task.RegisterTask;
import com.rennetro.pos.task.VerCodeTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.Validator;

import java.util.LinkedHashMap;

public class RegisterActivity extends Activity {
	private EditText phoneEdit, verCodeEdit, pwdEdit, confirmPwdEdit, refPheEdit;
	private String phone, verCode, password, confirmPwd, referrerPhone, registerParams;
	Button verCodeBtn;
	private CheckBox agreeCheck;

	/**
	 * Created in onCreate and replaced with a fresh instance on each reset, so the next getVerCode
	 * always has a timer to start.
	 */
	private RegisterCountdownTimer verCodeTimer;
	public ProgressDialog loadingDialog;
	private String defaultOperator = "199001";
	
	/**
	 * Does nothing while verCodeTimer is null; otherwise it also makes the button clickable again
	 * with its original label and background.
	 */
	public final void resetVerCodeButton() {

		if (verCodeTimer != null) {
			verCodeTimer.cancel();
			verCodeTimer = null;
			verCodeTimer = new RegisterCountdownTimer(RegisterActivity.this);
			verCodeBtn.setText("获取验证码");
			verCodeBtn.setBackgroundResource(ResourceUtil.getIdentifier(
					RegisterActivity.this, "drawable",
					"btn_vercode_bg"));
			verCodeBtn.setClickable(true);
		}
	}


	public void back(View view) {
		finish();
	}
	
	public void getVerCode(View view) {

		phone = phoneEdit.getText().toString();
		// An empty field and a badly formed number get different toasts; only a valid number
		// starts the timer and the task.
		if (phone.equals("")) {
			Toast.makeText(RegisterActivity.this, "请输入手机号",
					Toast.LENGTH_LONG).show();
		} else {
			if (Validator.isValidPhone(phone)) {
				loadingDialog.show();
				verCodeTimer.start();
				new VerCodeTask(RegisterActivity.this, phone, "register").execute();
			} else {
				Toast.makeText(RegisterActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
			}

		}
	}

	public void showPopView(View view) {
		// Opening the agreement ticks the checkbox, so viewing it counts as agreeing.
		agreeCheck.setChecked(true);
		Intent intent = new Intent();
		intent.setClass(RegisterActivity.this,
				PopupWindowActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getIdentifier(RegisterActivity.this, "layout",
				"register"));
		
		// 获取控件
		phoneEdit = (EditText) findViewById(ResourceUtil.getIdentifier(
				RegisterActivity.this, "id", "phoneNumber"));

		verCodeEdit = (EditText) findViewById(ResourceUtil.getIdentifier(
				RegisterActivity.this, "id", "verCode"));

		pwdEdit = (EditText) findViewById(ResourceUtil.getIdentifier(
				RegisterActivity.this, "id", "password"));

		confirmPwdEdit = (EditText) findViewById(ResourceUtil.getIdentifier(
				RegisterActivity.this, "id", "confirmPwd"));
		refPheEdit = (EditText) findViewById(ResourceUtil.getIdentifier(
				RegisterActivity.this, "id", "refPheTxt"));
		verCodeBtn = (Button) findViewById(ResourceUtil.getIdentifier(RegisterActivity.this,
				"id", "getVerCode"));
		agreeCheck = (CheckBox) findViewById(ResourceUtil.getIdentifier(
				RegisterActivity.this, "id", "agreeCheckeBox"));

		verCodeTimer = new RegisterCountdownTimer(RegisterActivity.this);

		loadingDialog = new ProgressDialog(RegisterActivity.this);
		loadingDialog.setMessage("请稍候...");
		// Not cancelable, so the back key cannot dismiss it while a task runs.
		loadingDialog.setCancelable(false);

		Window dialogWindow = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.alpha = 0.5f; // 透明度
		lp.dimAmount = 1f;// 黑暗度
		dialogWindow.setAttributes(lp);
	}

	public void problem_click(View view) {
		Intent intent = new Intent();
		intent.setClass(RegisterActivity.this, FaqActivity.class);
		Bundle bundle = new Bundle();
		// Fixed extras that tell FaqActivity which entry to show.
		bundle.putString("type", "1");
		bundle.putString("smalltype", "0");
		bundle.putString("code", "300626");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void submit(View view) {
		if(!agreeCheck.isChecked()) {
			Toast.makeText(RegisterActivity.this, "请您同意用户注册协议", Toast.LENGTH_SHORT)
					.show();
		}else {
			verCode = verCodeEdit.getText().toString();
			password = pwdEdit.getText().toString();
			phone = phoneEdit.getText().toString();
			confirmPwd = confirmPwdEdit.getText().toString();
			referrerPhone = refPheEdit.getText().toString();
			
			// The referrer phone is required as well; any empty field stops the submission here.
			if (verCode.equals("") || password.equals("") || phone.equals("") || confirmPwd.equals("") || referrerPhone.equals("")) {
				Toast.makeText(RegisterActivity.this, "请将信息填写完整",
						Toast.LENGTH_LONG).show();
			} else {
				if (Validator.isValidPhone(referrerPhone)) {
					// Checked before the password match, e.g. phone equal to referrer shows this
					// toast even when the passwords differ.
					if (phone.equals(referrerPhone)) {
						Toast.makeText(RegisterActivity.this, "本人不能作为推荐人",
								Toast.LENGTH_LONG).show();
					}else {
						if (password.equals(confirmPwd)) {
							loadingDialog.show();
							// LinkedHashMap keeps insertion order, so the JSON keys come out in
							// this order.
							LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
							params.put("PHONENUMBER", phone);
							params.put("MSGCODE", verCode);
							params.put("PASSWORD", password);
							params.put("CPASSWORD", confirmPwd);
							params.put("EXTEND1", referrerPhone);
							registerParams = NetworkUtil.toJsonString(params);
							new RegisterTask(RegisterActivity.this, registerParams)
									.execute();
						} else {
							Toast.makeText(RegisterActivity.this, "两次密码输入不相同",
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(RegisterActivity.this, "请输入正确的推荐人手机号",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
