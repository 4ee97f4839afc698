/*
 * Shows a swipeable guide in a ViewFlipper and leads on to the login screen. Touches on the
 * flipper are tracked from press to release, and the horizontal distance between the two decides
 * whether to show the next page or the previous one. currentPage keeps swipes within pages 0 to 2.
 * toLogin clears the "first" preference flag before opening LoginActivity.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.rennetro.pos.util.ResourceUtil;

/**
 * 应用的引导界面
 */
public class GuideActivity extends Activity implements View.OnTouchListener {

	private ViewFlipper flipper;
	/**
	 * X position recorded on press. It is compared with the release X to get the swipe distance.
	 */
	private float touchStartX = 0;
	/**
	 * Page index tracked beside the flipper so that swipes stop at either end and do not wrap. It
	 * ranges from 0 to 2.
	 */
	private int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResId(this, "layout", "guide"));
		flipper = (ViewFlipper) findViewById(ResourceUtil.getResId(this, "id", "flipper"));
		flipper.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = event.getX();
			// Returning true for the press keeps this listener receiving the rest of the gesture,
			// including the release.
			return true;
		case MotionEvent.ACTION_UP:
			float touchEndX = event.getX();
			// 作为引用的值可以改为自己想的数值大小
			float ANIMATION_REFERENCE_VALUE = 80.0F;
			// A leftward move of more than 80 pixels goes forward unless already on page 2. For
			// example, x=300 to x=200 gives -100.
			if (touchEndX - touchStartX < -ANIMATION_REFERENCE_VALUE && currentPage < 2) {
				currentPage++;
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, ResourceUtil.getResId(this, "anim", "push_left_in")));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, ResourceUtil.getResId(this, "anim", "push_left_out")));
				flipper.showNext();
			}
			// A rightward move of more than 80 goes back unless on page 0, e.g. 100 to 250 gives
			// +150. Moves of 80 or less in either direction change nothing.
			if (touchEndX - touchStartX > ANIMATION_REFERENCE_VALUE && currentPage > 0) {
				currentPage--;
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, ResourceUtil.getResId(this, "anim", "push_right_in")));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, ResourceUtil.getResId(this, "anim", "push_right_out")));
				flipper.showPrevious();
			}
			break;
		}
		return false;
	}

	/**
	 * 点击进入登录界面。
	 */
	public void toLogin(View v) {
		// Stores false under "first" in the "hbjf" preferences. commit writes synchronously before
		// the screen is left.
		SharedPreferences sp = getSharedPreferences("hbjf", MODE_PRIVATE);
		sp.edit().putBoolean("first", false).commit();
		startActivity(new Intent(this, LoginActivity.class));
		// Finishing removes the guide from the back stack, so Back from login does not return
		// here.
		finish();
	}
}
