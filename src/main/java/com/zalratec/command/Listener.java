package com.zalratec.command;

import com.lormeza.util.Logger;

/**
 * Callbacks of the terminal drivers (TerminalController, CardCommander, BluetoothReader).
 */
public interface Listener {

	/** The headset jack reports a reader (a plug with a microphone). */
	void onDevicePlug();

	void onDeviceUnPlug();

	void onDeviceUnPlugWithKsn(String ksn);

	/** detectDevice found a working terminal. */
	void onDevicePresent();

	void onDeviceUnPresent();

	/** The terminal acknowledged a card read and waits for the card and PIN. */
	void onWaitingOper();

	/** No acknowledgement came for a card read. */
	void onNoAck();

	void onTimeout();

	/** A reply was empty or failed its check. */
	void onCheckCRCErr();

	/** Encrypting a command or checking a reply's MAC failed. */
	void onKeyError();

	/** The audio link could not be opened. */
	void onConnectErr();

	/**
	 * A message for the user. By default it is logged; a listener with a screen shows it.
	 */
	default void showMessage(String message) {
		Logger.getLogger(Listener.class).info(message);
	}
}
