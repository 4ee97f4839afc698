package com.rennetro.pos.keyboard;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.rennetro.pos.util.ResourceUtil;

/**
 * 输入密码用的数字键盘，点击的数字写入给定的输入框。
 */
public class KeyboardHelper implements View.OnClickListener {
	private final Activity activity;
	private final EditText editText;
	private final PopupWindow popupWindow;

	public KeyboardHelper(Activity activity, Context context, EditText editText) {
		this.activity = activity;
		this.editText = editText;
		ViewGroup keyboardView = (ViewGroup) LayoutInflater.from(context).inflate(
				ResourceUtil.getResourceId(context, "layout", "keyboard"), null);
		setListener(keyboardView);
		popupWindow = new PopupWindow(keyboardView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void setListener(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setListener((ViewGroup) child);
			} else if (child.getTag() != null) {
				child.setOnClickListener(this);
			}
		}
	}

	public void show() {
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	public void onClick(View v) {
		String key = v.getTag().toString();
		String text = editText.getText().toString();
		if (key.equals("del")) {
			if (text.length() > 0) {
				editText.setText(text.substring(0, text.length() - 1));
			}
		} else if (key.equals("ok")) {
			popupWindow.dismiss();
		} else {
			editText.setText(text + key);
		}
	}
}
