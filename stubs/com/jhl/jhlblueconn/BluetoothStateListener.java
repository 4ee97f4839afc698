/*
 * Stand-in for the JHL Bluetooth mPOS SDK's listener (the app's PosDeviceListener implements it):
 * BluetoothCommmanager reports here the terminal number once connected, a failed connect, the
 * reply to a work-key load ("00" OK), a read card (PAN, track 2 encrypted under the track key,
 * PIN block), a computed MAC, and a swipe that timed out.
 */
package com.jhl.jhlblueconn;

public interface BluetoothStateListener {

	void onConnected(String terminalNo);

	void onConnectFailed();

	void onWorkKeyResult(String code);

	void onCardRead(String pan, String encTrack, String pinBlock);

	void onMac(String mac);

	void onTimeout();
}
