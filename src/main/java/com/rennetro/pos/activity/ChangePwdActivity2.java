/*
 * Change-password screen with two modes, chosen by the boolean intent extra
 * "fromChangePwdActivity1". When it is true, the old-password field and its label are hidden and
 * the phone number comes from the "PHONENUMBER" extra. Otherwise the phone number comes from
 * SessionManager and the old password is required. submit checks the fields in order (old
 * password, new password, confirmation match, new differs from old) and shows the first failure as
 * a toast. If all checks pass, it runs ChangePasswordTask with an empty code and the old-password
 * text.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.task.ChangePasswordTask;
import com.rennetro.pos.util.ResourceUtil;

public class ChangePwdActivity2 extends Activity {
	private String phoneNumber;
	/**
	 * Set once in onCreate; when true, submit skips the old-password presence check.
	 */
	private boolean fromChangePwd1;

	public void back(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "changepwd2"));
		fromChangePwd1 = getIntent().getBooleanExtra("fromChangePwdActivity1",
				false);

		if (fromChangePwd1) {
			EditText editText = (EditText) findViewById(ResourceUtil
					.getResourceId(this, "id", "oldpwd"));
			editText.setVisibility(View.GONE);
			TextView textView = (TextView) findViewById(ResourceUtil
					.getResourceId(this, "id", "pwdTv"));
			textView.setVisibility(View.GONE);
			((EditText) editText).setEnabled(false);
			phoneNumber = getIntent().getStringExtra("PHONENUMBER");
		} else {
			// The instance returned here is discarded; the phone number is then read through the
			// static getter.
			SessionManager.getInstance(this);
			phoneNumber = SessionManager.getPhoneNumber();
		}

	}

	public void submit(View view) {
		EditText oldPassword = (EditText) findViewById(ResourceUtil
				.getResourceId(this, "id", "oldpwd"));
		// The old password is required only outside fromChangePwd1 mode. It is trimmed first, so a
		// field holding only spaces counts as empty.
		if (fromChangePwd1
				|| (oldPassword.getText() != null && !""
						.equals(oldPassword.getText().toString().trim()))) {

			EditText password = (EditText) findViewById(ResourceUtil
					.getResourceId(this, "id", "newpwd"));
			if (password.getText() == null
					|| "".equals(password.getText().toString().trim())) {
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();

			} else {
				EditText password2 = (EditText) findViewById(ResourceUtil
						.getResourceId(this, "id", "newpwd2"));
				int len1 = password.getText().toString().trim().length();
				int len2 = password2.getText().toString().trim().length();

				// The match check compares untrimmed text, while emptiness was checked on trimmed
				// text, so "abc " and "abc" are rejected as different.
				if (!password.getText().toString()
						.equals(password2.getText().toString())) {
					Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT)
							.show();

				} else {

					// In fromChangePwd1 mode the old field is hidden and disabled, but its text is
					// still read and compared here.
					if (password.getText().toString()
							.equals(oldPassword.getText().toString())) {
						Toast.makeText(this, "新密码不能与当前密码相同",
								Toast.LENGTH_SHORT).show();
					} else {
						// Passes an empty code, and the old-password text in both modes.
						new ChangePasswordTask(this, phoneNumber, password
								.getText().toString(), "", oldPassword
								.getText().toString()).execute();
					}
				}
			}
		} else {
			Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
		}
	}

}
