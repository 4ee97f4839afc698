package com.rennetro.pos.util;

import android.content.Context;
import android.view.View;

/**
 * Looks resources up by type and name.
 */
public class ResourceUtil {

	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getResId(Context context, String type, String name) {
		return getResourceId(context, type, name);
	}

	public static int getIdentifier(Context context, String type, String name) {
		return getResourceId(context, type, name);
	}

	public static String getResourceString(Context context, String type, String name) {
		return context.getString(getResourceId(context, type, name));
	}

	public static void setBackground(Context context, int resId, View view) {
		view.setBackgroundDrawable(context.getResources().getDrawable(resId));
	}
}
