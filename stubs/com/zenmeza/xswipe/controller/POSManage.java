/*
 * Stand-in for the Xpos audio-jack swipe head's SDK (com.zenmeza.xswipe.controller.POSManage),
 * which no registry serves, together with the swipe head itself. The head (8-byte serial as 16
 * hex, battery level) and the card swiped on it (PAN, track 2, expiry) are given through setDevice
 * and setCard, which a test or the launcher calls. Change_KEY takes TDK + PIK + MAK hex, each a
 * 16- or 32-hex key with its 8-hex check value (the key encrypting 8 zero bytes), which is checked.
 * The swiped track 2 ('=' as D, padded with F) is encrypted under TDK; GetPinBlock decrypts the
 * app's PIN field (06 00 + one byte a digit + 0F padding, DES under 8 zero bytes) and returns the
 * ANSI X9.8 format 0 block under PIK; GetMAC is the CBC-MAC (ANSI X9.9, zero IV and padding) under
 * MAK. The head keeps its keys until another head is set. Results: 0 OK, ERR_NO_DEVICE, ERR_KEY
 * (keys missing or bad), ERR_NO_CARD.
 */
package com.zenmeza.xswipe.controller;

import android.content.Context;

import com.zenmeza.xswipe.utils.L;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class POSManage {

	public static final int ERR_NO_DEVICE = 10001;
	public static final int ERR_KEY = 10002;
	public static final int ERR_NO_CARD = 10003;

	private static POSManage instance;
	private static String deviceSerial;
	private static int deviceBattery;
	private static String cardPan, cardTrack2;
	private static byte[] trackKey, pinKey, macKey;

	private XSwipeListener listener;
	private boolean debug;
	private String swipedPan;
	private volatile boolean swiping;

	public static void setDevice(String serialHex, int battery) {
		deviceSerial = serialHex;
		deviceBattery = battery;
		trackKey = pinKey = macKey = null;
	}

	public static void setCard(String pan, String track2, String expiry) {
		cardPan = pan;
		cardTrack2 = track2 != null ? track2 : pan + "=" + expiry;
	}

	public static synchronized POSManage getInstance() {
		if (instance == null) {
			instance = new POSManage();
		}
		return instance;
	}

	public void setListener(Context context, XSwipeListener listener) {
		this.listener = listener;
	}

	public void setDebugMode(boolean debug) {
		this.debug = debug;
	}

	public int getDeviceInfo(int[] status, String[] battery, byte[] serial, byte[] keyIndex) {
		L.d("POSManage", "getDeviceInfo");
		if (deviceSerial == null) {
			return ERR_NO_DEVICE;
		}
		byte[] sn = fromHex(deviceSerial);
		System.arraycopy(sn, 0, serial, 0, Math.min(sn.length, serial.length));
		status[0] = deviceBattery;
		battery[0] = String.valueOf(deviceBattery);
		return 0;
	}

	public int Change_KEY(String keys) {
		L.d("POSManage", "Change_KEY");
		if (deviceSerial == null) {
			return ERR_NO_DEVICE;
		}
		int part = keys.length() >= 104 ? 40 : 24;
		try {
			trackKey = key(keys.substring(0, part));
			pinKey = key(keys.substring(part, 2 * part));
			macKey = key(keys.substring(2 * part));
			return 0;
		} catch (RuntimeException ex) {
			trackKey = pinKey = macKey = null;
			return ERR_KEY;
		}
	}

	/** Starts a swipe; lens[0] gets the battery level. The card arrives through the listener. */
	public int requestSwipeCard(byte[] buffer, int[] lens) {
		L.d("POSManage", "requestSwipeCard");
		if (deviceSerial == null) {
			return ERR_NO_DEVICE;
		}
		if (trackKey == null) {
			return ERR_KEY;
		}
		lens[0] = deviceBattery;
		swiping = true;
		final String pan = cardPan, track2 = cardTrack2;
		new Thread() {
			public void run() {
				if (!swiping || listener == null) {
					return;
				}
				swiping = false;
				if (track2 == null) {
					listener.onTimeout();
					return;
				}
				swipedPan = pan;
				StringBuilder data = new StringBuilder(track2.replace('=', 'D'));
				while (data.length() % 16 != 0) {
					data.append('F');
				}
				listener.onSwipeCard(hex(crypt(trackKey, fromHex(data.toString()), "ECB")), pan);
			}
		}.start();
		return 0;
	}

	public int GetMAC(String hexData, String[] mac) {
		L.d("POSManage", "GetMAC");
		if (macKey == null) {
			return ERR_KEY;
		}
		byte[] data = fromHex(hexData);
		byte[] padded = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, padded, 0, data.length);
		byte[] chain = crypt(macKey, padded, "CBC");
		mac[0] = hex(chain).substring(chain.length * 2 - 16);
		return 0;
	}

	public int GetPinBlock(byte[] pinField, String[] pinBlock) {
		L.d("POSManage", "GetPinBlock");
		if (pinKey == null) {
			return ERR_KEY;
		}
		if (swipedPan == null) {
			return ERR_NO_CARD;
		}
		byte[] field = DES.decrypt(new byte[8], pinField);
		StringBuilder pin = new StringBuilder();
		for (int i = 2; i < field.length && field[i] != 0x0F; i++) {
			pin.append((char) ('0' + field[i]));
		}
		StringBuilder block = new StringBuilder("0" + pin.length() + pin);
		while (block.length() < 16) {
			block.append('F');
		}
		byte[] clear = fromHex(block.toString());
		byte[] panBlock = fromHex("0000" + swipedPan.substring(swipedPan.length() - 13, swipedPan.length() - 1));
		for (int i = 0; i < 8; i++) {
			clear[i] ^= panBlock[i];
		}
		pinBlock[0] = hex(crypt(pinKey, clear, "ECB"));
		return 0;
	}

	public void SwiperCardCancel() {
		swiping = false;
	}

	public void Destroy() {
		swiping = false;
		listener = null;
		swipedPan = null;
	}

	private static byte[] key(String hexKey) {
		int keyLength = hexKey.length() >= 32 ? 32 : 16;
		byte[] key = fromHex(hexKey.substring(0, keyLength));
		String check = hex(crypt(key, new byte[8], "ECB")).substring(0, 8);
		if (!check.equalsIgnoreCase(hexKey.substring(keyLength, keyLength + 8))) {
			throw new IllegalArgumentException("check value mismatch");
		}
		return key;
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
