/*
 * Collects a six-character password for the card number passed in the "cardNo" extra and keeps the
 * system soft keyboard from opening on the password field. Touches on that field go to
 * InputPwdTouchListener. Submitting a valid entry returns it to the caller as the "pwd" extra with
 * RESULT_OK. Back finishes without a result, first cancelling the card swipe through
 * AppConfig.posManager when the reader type is "Xpos".
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.ResourceUtil;

import java.lang.reflect.Method;

/**
 * 软键盘输入密码的页面
 */

public class InputPwdActivity extends Activity implements View.OnClickListener {

	EditText pwdInput;
	private String pwd;
	private TextView cardNoText;
	private String cardNo;
	private Button submitButton;
	Context context;
	Activity activity;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResId(this, "layout", "input_pwd"));
		context = this;
		activity = this;
		pwdInput = (EditText) findViewById(ResourceUtil.getResId(this, "id", "pwdTxt"));
		cardNoText = (TextView) findViewById(ResourceUtil.getResId(this, "id", "cardNoTxt"));
		submitButton = (Button) findViewById(ResourceUtil.getResId(this, "id", "submitButton"));
		cardNo = getIntent().getExtras().getString("cardNo");
		cardNoText.setText(cardNo);

		System.out.println("sdk_int**********" + Build.VERSION.SDK_INT);
		// 禁止打开系统自带的键盘输入方法
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// On API 10 and below, TYPE_NULL turns off keyboard input for the field. Newer versions
		// call a method found by reflection instead, so a build without that method only logs the
		// exception.
		if (Build.VERSION.SDK_INT <= 10) {
			pwdInput.setInputType(InputType.TYPE_NULL);
		} else {
			try {
				Method method;
				method = pwdInput.getClass().getMethod("setShowSoftInputOnFocus", boolean.class);
				method.setAccessible(true);
				method.invoke(pwdInput, false);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// A second method name is tried in its own try block, so failing to find the first
				// does not skip this one.
				Method method = pwdInput.getClass().getMethod("setSoftInputShownOnFocus", boolean.class);
				method.setAccessible(true);
				method.invoke(pwdInput, false);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		pwdInput.setOnTouchListener(new InputPwdTouchListener(this));
		submitButton.setOnClickListener(this);
	}

	public void back(View v) {
		if (AppConfig.readerType.equals("Xpos")) {
			AppConfig.posManager.SwiperCardCancel();
		}
		finish();
	}

	/**
	 * 按钮点击事件监听器
	 */
	@Override
	public void onClick(View v) {
		pwd = pwdInput.getText().toString();
		// An empty entry gets the "enter password" prompt.
		if (pwd.equals("") || pwd == null) {
			Toast.makeText(InputPwdActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else if ((pwd.length() != 6) && (pwd.length() > 0)) {
			Toast.makeText(InputPwdActivity.this, "请输入六位密码", Toast.LENGTH_SHORT).show();
		} else {
			// The caller reads the password from the result Intent under the "pwd" key.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("pwd", pwd);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
