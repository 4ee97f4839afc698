/*
 * Countdown for the verification-code button. Each tick locks the button and shows the seconds
 * left. When it finishes, it restores the original label, the background and clickability.
 */
package com.rennetro.pos.activity;

import android.os.CountDownTimer;

import com.rennetro.pos.util.ResourceUtil;

final class RegisterCountdownTimer extends CountDownTimer {
    final RegisterActivity activity;

    public RegisterCountdownTimer(final RegisterActivity activity) {
        // Runs 60000 ms in total, with a tick every 1000 ms.
        super(60000, 1000);
        this.activity = activity;
    }

    @Override
    public final void onFinish() {
        this.activity.verCodeBtn.setText("获取验证码");
        this.activity.verCodeBtn.setBackgroundResource(ResourceUtil.getResourceId(this.activity, "drawable", "btn_vercode_bg"));
        this.activity.verCodeBtn.setClickable(true);
    }

    @Override
    // 修改时间
    public final void onTick(final long millisUntilFinished) {
        this.activity.verCodeBtn.setClickable(false);
        this.activity.verCodeBtn.setBackgroundResource(ResourceUtil.getResourceId(this.activity, "drawable", "btn_sign_cancel"));
        // Integer division drops the fraction; for example, 42500 ms left shows 42秒后重新获取.
        this.activity.verCodeBtn.setText("" + (millisUntilFinished / 1000) + "秒后重新获取");
    }
}
