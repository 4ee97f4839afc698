/*
 * Runs the verification-code button of ChangePwdActivity1 through a 60-second countdown that ticks
 * each second. While it runs, the button can't be clicked and shows the seconds left; when it
 * finishes, the original label, background and clickability come back.
 */
package com.rennetro.pos.activity;

import android.os.CountDownTimer;

import com.rennetro.pos.util.ResourceUtil;

final class ChangePwdCountDownTimer extends CountDownTimer
{
	final ChangePwdActivity1 changePwdActivity;

	public ChangePwdCountDownTimer(ChangePwdActivity1 changePwdActivity)
	{
		super(60000L, 1000L);
		this.changePwdActivity = changePwdActivity;
	}

	@Override
	public final void onFinish()
	{
		this.changePwdActivity.getVerCodeButton.setText("获取验证码");
		this.changePwdActivity.getVerCodeButton.setBackgroundResource(ResourceUtil.getResourceId(this.changePwdActivity, "drawable", "btn_vercode_bg"));
		this.changePwdActivity.getVerCodeButton.setClickable(true);
	}

	@Override
	public final void onTick(long paramLong)
	{
		this.changePwdActivity.getVerCodeButton.setClickable(false);
		this.changePwdActivity.getVerCodeButton.setBackgroundResource(ResourceUtil.getResourceId(this.changePwdActivity, "drawable", "btn_sign_cancel"));
		// Integer division gives whole seconds, so 42300 ms left shows 42.
		this.changePwdActivity.getVerCodeButton.setText(paramLong / 1000L + "秒后重新获取");
	}
}
