/*
 * Collects feedback text and shows a live count against the 140-character maxLength. onTextChanged
 * updates tipView on every edit with the characters remaining or over the limit. submit checks the
 * trimmed text again and starts SubmitFeedbackTask only when that text is non-empty and within the
 * limit.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.task.SubmitFeedbackTask;
import com.rennetro.pos.util.ResourceUtil;

public class SubmitFeedbackActivity extends Activity implements TextWatcher {
	public EditText commentInput;
	public EditText phoneInput;
	private TextView tipView;
	private int maxLength = 140;

	public void back(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getResourceId(this, "layout",
				"submit_feedback"));
		commentInput = (EditText) findViewById(ResourceUtil.getResourceId(this, "id",
				"comment"));
		phoneInput = (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "phone"));
		tipView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "tipText"));

		commentInput.addTextChangedListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Counts the untrimmed length, e.g. 150 characters gives -10 and shows 10 over. submit
		// measures the trimmed text, so surrounding spaces can show as over here yet still pass
		// there.
		int result = maxLength - s.toString().length();
		if (result >= 0) {
			tipView.setText("可输入" + result + "个字");
		} else {
			tipView.setText("已超长" + (0 - result) + "个字");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public void submit(View v) {
		String temp = commentInput.getText().toString().trim();
		if (commentInput.getText() == null || "".equals(temp)) {
			Toast.makeText(this, "请填写信息", Toast.LENGTH_SHORT).show();
		} else if (temp.length() > maxLength) {
			Toast.makeText(this, "您的反馈信息已超出最大字数，请修改后再提交",
					Toast.LENGTH_SHORT).show();
		} else {
			// Sends the untrimmed text, even though the checks above used the trimmed form.
			new SubmitFeedbackTask(this, commentInput.getText().toString())
					.execute();
		}
	}

}
