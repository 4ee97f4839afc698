/*
 * Carries a hashtable and hands it to WisePadController.notifyTable when run, so the call can be
 * passed around as a Runnable.
 */
package com.bbpos.connection;

import java.util.Hashtable;

final class ResultRunnable implements Runnable {
	private final Hashtable table;
	
	ResultRunnable(Hashtable table) {
		this.table = table;
	}

	@Override
	public final void run() {
		WisePadController.notifyTable(table);
	}
}
