/*
 * Handles sign-in by phone number and password. onCreate fills the fields and the remember box
 * from the "hbjf" preferences. login checks the network and the input, then runs LoginTask.
 * savePosType, which is public and not called in this class, saves the phone number and, if
 * remembered, the password. It then maps the device name it receives to a reader type code and
 * calls enterMain, which copies those settings into AppConfig, saves the session and opens
 * TableHostMainActivity for a result. When that screen returns, the process is ended, so the app
 * exits instead of coming back to login.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.AppManager;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.task.LoginTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.Validator;

public class LoginActivity extends Activity {
	/**
	 * Static, so it refers to the password field of the most recently created LoginActivity.
	 */
	public static EditText passwordInput;
	private EditText phoneInput;
	private String phoneNumber;
	private String password;
	private SharedPreferences sp;
	private CheckBox rememberPwdBox;
	private final int timeoutMillis = 4000 * 100;
	private Handler handler = new LoginMessageHandler(this);

	/**
	 * Value of the isCheckVersion string resource, read in onCreate.
	 */
	public String checkVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResId(this, "layout", "login"));
		// The app name is kept globally and appears in the unsupported-device toast in
		// savePosType.
		AppConfig.appName = getString(ResourceUtil.getResId(getApplication(), "string", "app_name"));
		checkVersion = getString(ResourceUtil.getResId(this, "string", "isCheckVersion"));
		phoneInput = (EditText) findViewById(ResourceUtil.getResId(this, "id", "phoneno"));
		passwordInput = (EditText) findViewById(ResourceUtil.getResId(this, "id", "password"));
		rememberPwdBox = (CheckBox) findViewById(ResourceUtil.getResId(this, "id", "rembPwdCB"));
		SharedPreferences preferences = getSharedPreferences("hbjf", MODE_PRIVATE);
		String number = preferences.getString("PHONENUMBER", "");
		String pwd = preferences.getString("PWD", "");
		// On first launch the defaults give empty fields and an unchecked remember box.
		Boolean isChecke = preferences.getBoolean("ISCHECKED", false);
		if ((number != null) || (number != "")) {
			phoneInput.setText(number);
		}
		if ((pwd != null) || (pwd != "")) {
			passwordInput.setText(pwd);
		}
		rememberPwdBox.setChecked(isChecke);
		// Screen size in pixels is cached in AppConfig for other screens.
		AppConfig.screenWidth = getResources().getDisplayMetrics().widthPixels;
		AppConfig.screenHeight = getResources().getDisplayMetrics().heightPixels;
		AppManager appManager = AppManager.getInstance();
		TextView tv = (TextView) findViewById(ResourceUtil.getResId(this, "id", "help"));
		appManager.addActivity(this);
		tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		TextView tv1 = (TextView) findViewById(ResourceUtil.getResId(this, "id", "register"));
		tv1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	/**
	 * 点击登录按钮
	 */
	public void login(View v) {
		phoneNumber = phoneInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		// Checks run in order: network, empty phone number, phone format via Validator, then empty
		// password. LoginTask starts only when every check passes.
		if (NetworkUtil.isNetworkConnected(this)) {
			if (phoneNumber == null || phoneNumber.equals("")) {
				Toast.makeText(LoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
			} else if (!Validator.isValidPhone(phoneNumber)) {
				Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
			} else if (password == null || password.equals("")) {
				Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				new LoginTask(this, phoneNumber, password).execute();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("请检查网络设置");
			builder.setCancelable(false);
			// The dialog cannot be dismissed without its button, which is handled by
			// WirelessSettingsClickListener.
			builder.setPositiveButton("确定", new WirelessSettingsClickListener(this));
			builder.show();
		}
	}

	private void enterMain() {
		// sp is assigned only in savePosType, so enterMain must run after it. posType and
		// readerType both get the saved code, or null if none is stored.
		AppConfig.posType = AppConfig.readerType = sp.getString("posType", null);
		// "ISbuue" defaults to true when it has never been saved.
		AppConfig.autoReconnect = sp.getBoolean("ISbuue", true);
		SessionManager.getInstance(this).saveLogin(this, phoneNumber, password);
		// Request code 100 is the one onActivityResult handles.
		startActivityForResult(new Intent(this, TableHostMainActivity.class), 100);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// Whatever the main screen returns, login finishes and the process is killed, so leaving
		// the main screen exits the app.
		case 100:
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			break;
		}
	}

	/**
	 * 点击忘记密码。
	 */
	public void help(View v) {
		Intent intent = new Intent(this, ChangePwdActivity1.class);
		// Passes false under "fromChangePwdActivity1" when ChangePwdActivity1 is opened from the
		// forgot-password link.
		intent.putExtra("fromChangePwdActivity1", false);
		startActivity(intent);
	}

	/**
	 * 点击注册账号。
	 */
	public void register(View v) {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A single Back press, not a key repeat, kills the process. The super call below is
		// reached only if that returns.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 退出程序
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}

	public void clearPheNo(View v) {
		phoneNumber = phoneInput.getText().toString();
		// The field is reset only when it holds text.
		if (!phoneNumber.equals("")) {
			phoneNumber = "";
			phoneInput.setText(phoneNumber);
		}
	}

	public void clearPwd(View v) {
		password = passwordInput.getText().toString();
		if (!password.equals("")) {
			password = "";
			passwordInput.setText(password);
		}
	}


	public final void savePosType(String posType) {
		sp = getSharedPreferences("hbjf", MODE_PRIVATE);
		sp.edit().putString("PHONENUMBER", phoneNumber).commit();
		// When remember is unchecked, the stored password is blanked, so the next onCreate shows
		// an empty password field.
		if (rememberPwdBox.isChecked()) {
			sp.edit().putBoolean("ISCHECKED", true).commit();
			sp.edit().putString("PWD", password).commit();
		} else {
			sp.edit().putBoolean("ISCHECKED", false).commit();
			sp.edit().putString("PWD", "").commit();
		}
		// A null name stores "None". The two recognised device names store "TYMPos" or "TYPos" and
		// set ISbuue to true. Any other name shows a toast and skips enterMain, so the user stays
		// on login with the phone number and remember settings already saved.
		if (posType == null) {
			sp.edit().putString("posType", "None").commit();
			enterMain();
		} else if (posType.equals("海贝天喻刷卡器")) {
			sp.edit().putBoolean("ISbuue", true).commit();
			sp.edit().putString("posType", "TYMPos").commit();
			enterMain();
		} else if (posType.equals("海贝天喻刷卡头")) {
			sp.edit().putBoolean("ISbuue", true).commit();
			sp.edit().putString("posType", "TYPos").commit();
			enterMain();
		} else {
			// Passing 1 as the duration gives the same value as Toast.LENGTH_LONG.
			Toast.makeText(this, "抱歉," + AppConfig.appName + "不支持此账户所绑定的设备", 1).show();
		}

	}


}
