/*
 * Full-screen help popup shown from a screen's help button. The constructor inflates the
 * alert_dialog layout, wires its four buttons to this listener and derives a page type from the
 * host activity's class name, which sets the history button's look and later picks the FAQ
 * category and the history flag. Every click closes the popup and resets the trigger button's icon
 * before opening the FAQ, history or feedback screen, or asking before dialing the support number.
 * Layouts, ids, drawables and strings are looked up by name through ResourceUtil.
 */
package com.rennetro.pos.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.rennetro.pos.activity.FaqActivity;
import com.rennetro.pos.activity.HistoryActivity;
import com.rennetro.pos.activity.SubmitFeedbackActivity;

public final class HelpPopupWindow extends PopupWindow implements
		View.OnClickListener {
	View popupView;
	private Button historyButton;
	private Button helpButton;
	private Button pheButton;
	private Button feedbackButton;
	private String faqType, faqSmallType;

	/**
	 * 1 to 4 for the four recognised screens; stays 0 for any other activity, in which case the
	 * FAQ extras are sent as null.
	 */
	private int pageType;

	Activity activity;
	Button triggerButton;

	public HelpPopupWindow(Activity context, Button btn) {
		super(context);
		this.activity = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = inflater.inflate(
				ResourceUtil.getResId(activity, "layout", "alert_dialog"),
				null);
		String name = context.getComponentName().toString();
		int x = name.lastIndexOf('.');
		// ComponentName.toString() has the form ComponentInfo{package/class}; taking the text
		// after the last dot and dropping the closing brace yields the simple class name, e.g.
		// ComponentInfo{com.a/com.a.TransferActivity} gives TransferActivity.
		String pageName = name.substring(x + 1, name.length() - 1);
		triggerButton = btn;
		historyButton = (Button) popupView.findViewById(ResourceUtil.getResId(
				activity, "id", "historyBtn"));
		helpButton = (Button) popupView.findViewById(ResourceUtil.getResId(
				activity, "id", "helpBtn"));
		pheButton = (Button) popupView.findViewById(ResourceUtil.getResId(
				activity, "id", "pheBtn"));
		feedbackButton = (Button) popupView.findViewById(ResourceUtil
				.getResId(activity, "id", "fbackBtn"));
		historyButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		pheButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);

		if (pageName.equals("MyAccountActivity")) {
			pageType = 1;
			historyButton.setBackgroundResource(ResourceUtil.getResId(activity,
					"drawable", "btn_tcash_history_bg"));

		} else if (pageName.equals("RepayCreditCardActivity")) {
			pageType = 2;
			historyButton.setBackgroundResource(ResourceUtil.getResId(activity,
					"drawable", "btn_repay_history_bg"));
		} else if (pageName.equals("PhoneRechargeAcitivity")) {
			pageType = 3;
			historyButton.setBackgroundResource(ResourceUtil.getResId(activity,
					"drawable", "btn_pcharge_history_bg"));
		} else if (pageName.equals("TransferActivity")) {
			pageType = 4;
			historyButton.setBackgroundResource(ResourceUtil.getResId(activity,
					"drawable", "btn_transfer_history_bg"));
		}

		setContentView(popupView);
		setAnimationStyle(ResourceUtil.getResId(activity, "style",
				"PopupAnimation"));
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// ARGB 0xb0000000 is a translucent black backdrop over the activity.
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
		update();

		// Taps on the backdrop close the popup.
		popupView.setOnTouchListener(new PopupTouchListener2(this));

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The popup closes and the trigger icon resets first, whichever button was pressed.
		this.dismiss();
		triggerButton.setBackgroundResource(ResourceUtil.getResId(activity,
				"drawable", "icon_down"));
		if (id == ResourceUtil.getResId(activity, "id", "helpBtn")) {
			// Maps the page type to the FAQ category pair sent to FaqActivity.
			if (pageType == 1) {
				faqType = "6";
				faqSmallType = "0";
			} else if (pageType == 2) {
				faqType = "4";
				faqSmallType = "3";
			} else if (pageType == 3) {
				faqType = "4";
				faqSmallType = "1";
			} else if (pageType == 4) {
				faqType = "4";
				faqSmallType = "2";
			}
			Intent i = new Intent();
			i.setClass(activity, FaqActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", faqType);
			bundle.putString("smalltype", faqSmallType);
			bundle.putString("code", "300626");
			i.putExtras(bundle);
			activity.startActivity(i);
		} else if (id == ResourceUtil.getResId(activity, "id", "historyBtn")) {
			Intent intent = new Intent();
			intent.setClass(activity, HistoryActivity.class);
			Bundle b = new Bundle();
			// HistoryActivity gets the page type as its flag extra.
			b.putInt("flag", pageType);
			intent.putExtras(b);
			activity.startActivity(intent);
		} else if (id == ResourceUtil.getResId(activity, "id", "fbackBtn")) {
			Intent intent = new Intent();
			intent.setClass(activity, SubmitFeedbackActivity.class);
			activity.startActivity(intent);
		} else if (id == ResourceUtil.getResId(activity, "id", "pheBtn")) {
			// The number comes from the aboutValue2 string resource and is also shown in the
			// prompt; dialing only starts if the user confirms through DialPhoneListener.
			Intent dialIntent = new Intent(
					Intent.ACTION_DIAL,
					Uri.parse("tel:"
							+ activity.getResources().getString(
									ResourceUtil.getResId(activity, "string",
											"aboutValue2"))));
			String msg = "拨打"
					+ activity.getResources().getString(
							ResourceUtil.getResId(activity, "string",
									"aboutValue2"));
			new AlertDialog.Builder(activity).setMessage(msg)
					.setPositiveButton("确定", new DialPhoneListener(this, dialIntent))
					.setNegativeButton("取消", null).create().show();
		}

	}
}
