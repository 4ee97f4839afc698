/*
 * Splash screen. onCreate sets up the AppConfig location client, resets the coordinates, stores
 * the app name and posts WelcomeRunnable after 500 ms. onResume refreshes networkAvailable and
 * posts the runnable again, and onPause removes it, so it runs only after 500 ms without
 * interruption in the foreground. navigateNext opens GuideActivity while the "first" preference is
 * true, otherwise LoginActivity, and finishes the splash.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.listener.LocationUpdateListener;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;

public class WelcomeActivity extends Activity {
	
	Handler delayHandler = new WelcomeMessageHandler(this);

	private Runnable welcomeRunnable;

	public static boolean networkAvailable;

	public final void navigateNext() {
		SharedPreferences setting = getSharedPreferences("hbjf", 0);
		// "first" defaults to true when the key is missing; this class never writes it.
		boolean first = setting.getBoolean("first", true);
		Intent intent = new Intent();
		if (first) {
			intent.setClass(this, GuideActivity.class);
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		startActivity(intent);
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "welcome"));

		// -----------baidu
		AppConfig.locationListener = new LocationUpdateListener();
		AppConfig.locationClient = new com.baidu.location.e(getApplicationContext());
		com.baidu.location.k option = new com.baidu.location.k();
		option.a();
		option.b();
		option.c();
		
		// Coordinates reset to "0.0" on every launch.
		AppConfig.latitude = "0.0";
		AppConfig.longitude = "0.0";

		AppConfig.locationClient.a(option);
		AppConfig.locationClient.b(AppConfig.locationListener);
		AppConfig.locationClient.b();
		AppConfig.locationClient.c();
		
		AppConfig.appName = getString(ResourceUtil.getResourceId(getApplication(), "string", "app_name"));

		getString(ResourceUtil.getResourceId(this, "string", "isCheckVersion"));
		
		delayHandler.postDelayed(welcomeRunnable = new WelcomeRunnable(this), 500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		networkAvailable = NetworkUtil.isNetworkConnected(this);

		// onCreate has already posted once, so removing before reposting keeps at most one pending
		// run and restarts the 500 ms delay.
		delayHandler.removeCallbacks(welcomeRunnable);
		delayHandler.postDelayed(welcomeRunnable, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		delayHandler.removeCallbacks(welcomeRunnable);
	}

}
