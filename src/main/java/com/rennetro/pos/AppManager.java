package com.rennetro.pos;

import java.util.Iterator;
import java.util.Stack;

import android.app.Activity;

/**
 * The stack of the app's open activities.
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activities = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		for (Iterator<Activity> it = activities.iterator(); it.hasNext();) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		activities.add(activity);
	}
}
