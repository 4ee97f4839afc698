package com.rennetro.pos;

/**
 * The app's shared state: the values the screens, tasks and reader listeners hand on to each other.
 */
public class AppConfig {

	/** The address every request site names, or the one the system property pos.host points at instead. */
	public static String host(String address) {
		return System.getProperty("pos.host", address);
	}
}
