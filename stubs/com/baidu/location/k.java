/*
 * Stand-in for the Baidu location SDK's LocationClientOption (obfuscated as com.baidu.location.k).
 * The app switches on three options with the zero-argument calls a(), b() and c(); what each means
 * cannot be read from the caller, so the stand-in only records that they were switched on.
 */
package com.baidu.location;

public final class k {

	final boolean[] switched = new boolean[3];

	public void a() {
		switched[0] = true;
	}

	public void b() {
		switched[1] = true;
	}

	public void c() {
		switched[2] = true;
	}
}
