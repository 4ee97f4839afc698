/*
 * Password-reset screen that needs no login: the user enters a phone number, asks for a
 * verification code, then submits the code with a new password typed twice. getVerCode checks the
 * phone number, starts the button countdown, shows the progress dialog and runs VerCodeTask with
 * the literal "forget". submit checks that every field is filled and that the two passwords match,
 * then runs ChangePasswordTask with the code and an empty old-password argument.
 * resetVerCodeButton puts the countdown and button back into their idle state. onCreate must run
 * first, because it creates the timer and dialog that the other methods use.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rennetro.pos.task.ChangePasswordTask;
import com.rennetro.pos.task.VerCodeTask;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.Validator;

public class ChangePwdActivity1 extends Activity {

	/**
	 * Shown by getVerCode while the code request runs; onCreate makes it non-cancelable, so the
	 * user cannot dismiss it.
	 */
	public ProgressDialog progressDialog;
	Button getVerCodeButton;

	private String phone;
	private String code;
	private EditText codeInput;
	private EditText phoneInput;
	private EditText passwordInput;
	private EditText confirmInput;
	private String password;
	private String repeatPassword;
	/**
	 * Created in onCreate and replaced with a fresh instance by resetVerCodeButton, so getVerCode
	 * can always call start on a non-null timer.
	 */
	private ChangePwdCountDownTimer verCodeTimer;

	/**
	 * Does nothing while verCodeTimer is null; otherwise cancels the running countdown, installs a
	 * new timer for the next request, and restores the button's original text, background drawable
	 * and clickability.
	 */
	public final void resetVerCodeButton() {
		if (verCodeTimer != null) {
			verCodeTimer.cancel();
			verCodeTimer = null;
			verCodeTimer = new ChangePwdCountDownTimer(this);
			getVerCodeButton.setText("获取验证码");
			getVerCodeButton.setBackgroundResource(ResourceUtil.getResourceId(
					this, "drawable", "btn_vercode_bg"));
			getVerCodeButton.setClickable(true);
		}
	}

	public void back(View view) {
		finish();
	}

	public void getVerCode(View view) {
		// 获取验证码
		phone = phoneInput.getText().toString();
		// An empty field and a malformed number get different messages; only a number that passes
		// Validator.isValidPhone reaches the request.
		if (phone == null || phone.equals("")) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
		} else if (!Validator.isValidPhone(phone)) {
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
		} else {
			// The countdown starts before the task is created, so it begins as soon as the user
			// taps, whatever the request later returns.
			verCodeTimer.start();
			progressDialog.show();
			VerCodeTask task = new VerCodeTask(this, phone, "forget");
			task.execute();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getResourceId(this, "layout",
				"changepwd1"));

		phoneInput = (EditText) findViewById(ResourceUtil.getResourceId(this,
				"id", "phone"));
		codeInput = (EditText) findViewById(ResourceUtil.getResourceId(this,
				"id", "code"));
		passwordInput = (EditText) findViewById(ResourceUtil.getResourceId(
				this, "id", "Password"));
		confirmInput = (EditText) findViewById(ResourceUtil.getResourceId(this,
				"id", "confirmPassword"));

		getVerCodeButton = (Button) findViewById(ResourceUtil.getResourceId(
				this, "id", "getVercodeBtn"));

		verCodeTimer = new ChangePwdCountDownTimer(this);
		progressDialog = new ProgressDialog(ChangePwdActivity1.this);
		progressDialog.setMessage("请稍候...");
		progressDialog.setCancelable(false);

		// Alpha 0.5 makes the dialog window half transparent, and dimAmount 1 fully darkens the
		// screen behind it.
		Window win = progressDialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.alpha = 0.5f;
		lp.dimAmount = 1f;
		win.setAttributes(lp);

	}

	public void submit(View view) {
		code = codeInput.getText().toString();
		phone = phoneInput.getText().toString();
		password = passwordInput.getText().toString();
		repeatPassword = confirmInput.getText().toString();

		// All four fields must be non-empty. Text made only of spaces counts as filled here,
		// because nothing is trimmed.
		if (code == null || code.equals("") || phone == null
				|| phone.equals("") || password == null || password.equals("")
				|| repeatPassword == null || repeatPassword.equals("")) {
			// 空提示
			Toast.makeText(this, "请将信息填写完整", Toast.LENGTH_LONG).show();
		} else {
			if (!password.equals(repeatPassword)) {
				// 两次密码不符
				Toast.makeText(this, "两次输入密码不相同", Toast.LENGTH_SHORT).show();
			} else {
				// Sends the verification code and an empty old password, the reverse of
				// ChangePwdActivity2, which sends an empty code with the old password.
				new ChangePasswordTask(this, phone, password, code, "")
						.execute();
			}
		}

	}

}
