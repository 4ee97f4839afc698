/*
 * Stand-in for the Baidu location SDK's LocationClient (obfuscated as com.baidu.location.e), which no
 * registry serves. It reports the location it is given through setLocation (a test or the launcher
 * calls it) to the listeners registered with b(listener), on the main thread, when started or asked.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class e {

	private static BDLocation given;

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private k option;
	private boolean started;

	/** The position this device is at; null when it has no fix. */
	public static void setLocation(double latitude, double longitude) {
		given = new BDLocation(latitude, longitude);
	}

	public e(Context context) {
		this.context = context;
	}

	/** setLocOption */
	public void a(k option) {
		this.option = option;
	}

	/** registerLocationListener */
	public void b(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** start */
	public void b() {
		started = true;
		c();
	}

	/** requestLocation: delivers the current fix, if there is one, to every listener. */
	public int c() {
		final BDLocation location = given;
		if (!started || location == null) {
			return 1;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
		return 0;
	}
}
