/*
 * Stand-in for the BluetoothConnSettings helper (com.newwmlab.bluetoothconn), which no registry
 * serves: which RFCOMM socket kind a connection uses (plain insecure by default; setSocketKind
 * picks the reflection or the secure one) and what happens just before it connects (discovery is
 * stopped, as a connect during discovery is slow and unreliable).
 */
package com.newwmlab.bluetoothconn;

import android.bluetooth.BluetoothAdapter;

public final class BluetoothConnSettings {

	private static boolean reflection;
	private static boolean secure;

	public static void setSocketKind(boolean useReflection, boolean useSecure) {
		reflection = useReflection;
		secure = useSecure;
	}

	public static boolean useReflectionSocket() {
		return reflection;
	}

	public static boolean useSecureSocket() {
		return secure;
	}

	public static void beforeConnect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
	}
}
