/*
 * Stand-in for the JHL Bluetooth mPOS SDK (com.jhl.jhlblueconn.BluetoothCommmanager), which no
 * registry serves, together with the mPOS itself. The mPOS at an address (terminal number) and the
 * card used on it (PAN, track 2, PIN, expiry) are given through setDevice and setCard, which a test
 * or the launcher calls. a(listener, ctx) makes the manager, b() scans, connect/open(addr) links
 * (only while the BluetoothConnController service runs), c() closes, release() drops it.
 * sendWorkKey takes PIK | MAK | TDK, three equal parts, each a DES or 3DES key followed by its
 * 4-byte check value (the key encrypting 8 zero bytes), and replies "00" or "01" (bad check).
 * readCard returns the PAN, track 2 ('=' as D, padded with F) encrypted under TDK and the PIN
 * typed on the mPOS as an ANSI X9.8 format 0 block under PIK; calculateMac is the CBC-MAC (ANSI
 * X9.9, zero IV and padding) under MAK. The mPOS keeps its work keys until another device is set,
 * whichever manager object links to it. Replies go to the listener from a worker thread.
 */
package com.jhl.jhlblueconn;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BluetoothCommmanager {

	private static BluetoothCommmanager instance;
	private static String deviceAddress, terminalNumber;
	private static String cardPan, cardTrack2, cardPin;
	private static byte[] pinKey, macKey, trackKey;

	private final BluetoothStateListener listener;
	private volatile String linkedAddress;

	public static void setDevice(String address, String terminalNo) {
		deviceAddress = address;
		terminalNumber = terminalNo;
		pinKey = macKey = trackKey = null;
	}

	public static void setCard(String pan, String track2, String pin, String expiry) {
		cardPan = pan;
		cardTrack2 = track2 != null ? track2 : pan + "=" + expiry;
		cardPin = pin;
	}

	private BluetoothCommmanager(BluetoothStateListener listener) {
		this.listener = listener;
	}

	public static synchronized BluetoothCommmanager a(BluetoothStateListener listener, Context context) {
		instance = new BluetoothCommmanager(listener);
		return instance;
	}

	static synchronized void linkLost() {
		if (instance != null) {
			instance.linkedAddress = null;
		}
	}

	/** scan */
	public void b() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isDiscovering()) {
			adapter.startDiscovery();
		}
	}

	public void connect(final String address) {
		if (BluetoothConnController.running && address != null && address.equals(deviceAddress)) {
			linkedAddress = address;
			reply(new Runnable() { public void run() { listener.onConnected(terminalNumber); } });
		} else {
			reply(new Runnable() { public void run() { listener.onConnectFailed(); } });
		}
	}

	public void open(String address) {
		connect(address);
	}

	/** close */
	public void c() {
		linkedAddress = null;
	}

	public void release() {
		c();
		synchronized (BluetoothCommmanager.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	public void sendWorkKey(int length, byte[] keys) {
		if (linkedAddress == null) {
			reply(new Runnable() { public void run() { listener.onConnectFailed(); } });
			return;
		}
		int part = length / 3;
		byte[][] parsed = new byte[3][];
		String code = "00";
		for (int i = 0; i < 3; i++) {
			byte[] key = new byte[part - 4];
			System.arraycopy(keys, i * part, key, 0, key.length);
			byte[] check = crypt(key, new byte[8], "ECB");
			for (int j = 0; j < 4; j++) {
				if (check[j] != keys[i * part + key.length + j]) {
					code = "01";
				}
			}
			parsed[i] = key;
		}
		if (code.equals("00")) {
			pinKey = parsed[0];
			macKey = parsed[1];
			trackKey = parsed[2];
		}
		final String result = code;
		reply(new Runnable() { public void run() { listener.onWorkKeyResult(result); } });
	}

	/** Asks for a card for amount (12 digits, cents) and the PIN typed for it. */
	public void readCard(String amount) {
		final String pan = cardPan, track2 = cardTrack2, pin = cardPin;
		if (linkedAddress == null || trackKey == null || track2 == null || pin == null) {
			reply(new Runnable() { public void run() { listener.onTimeout(); } });
			return;
		}
		StringBuilder data = new StringBuilder(track2.replace('=', 'D'));
		while (data.length() % 16 != 0) {
			data.append('F');
		}
		final String encTrack = hex(crypt(trackKey, fromHex(data.toString()), "ECB"));
		StringBuilder field = new StringBuilder("0" + pin.length() + pin);
		while (field.length() < 16) {
			field.append('F');
		}
		byte[] block = fromHex(field.toString());
		byte[] panBlock = fromHex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panBlock[i];
		}
		final String pinBlock = hex(crypt(pinKey, block, "ECB"));
		reply(new Runnable() { public void run() { listener.onCardRead(pan, encTrack, pinBlock); } });
	}

	public void calculateMac(byte[] data) {
		if (linkedAddress == null || macKey == null) {
			reply(new Runnable() { public void run() { listener.onTimeout(); } });
			return;
		}
		byte[] padded = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, padded, 0, data.length);
		byte[] chain = crypt(macKey, padded, "CBC");
		final String mac = hex(chain).substring(chain.length * 2 - 16);
		reply(new Runnable() { public void run() { listener.onMac(mac); } });
	}

	private static void reply(Runnable answer) {
		new Thread(answer).start();
	}

	private static byte[] crypt(byte[] key, byte[] data, String mode) {
		try {
			String alg = key.length == 8 ? "DES" : "DESede";
			byte[] k = key;
			if (key.length == 16) {
				k = new byte[24];
				System.arraycopy(key, 0, k, 0, 16);
				System.arraycopy(key, 0, k, 16, 8);
			}
			Cipher cipher = Cipher.getInstance(alg + "/" + mode + "/NoPadding");
			if (mode.equals("CBC")) {
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, alg), new IvParameterSpec(new byte[8]));
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, alg));
			}
			return cipher.doFinal(data);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] fromHex(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
