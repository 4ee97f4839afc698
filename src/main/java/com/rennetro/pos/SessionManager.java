package com.rennetro.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The logged-in user: the phone number the requests carry, kept in the app's private preferences.
 */
public class SessionManager {

	private static SessionManager instance;
	private static String phoneNumber;

	private final Context context;
	private final SharedPreferences preferences;

	private SessionManager(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
		phoneNumber = preferences.getString("phoneNumber", null);
	}

	public static synchronized SessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new SessionManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	public static String getPhoneNumber() {
		return phoneNumber;
	}

	/** This phone's id, sent as TERMINALSERIANO at the reader sign-in. */
	public String getTerminalSerialNo() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void saveLogin(Context context, String phone, String password) {
		phoneNumber = phone;
		preferences.edit().putString("phoneNumber", phone).commit();
	}

	public void clearSession() {
		phoneNumber = null;
		preferences.edit().clear().commit();
	}
}
