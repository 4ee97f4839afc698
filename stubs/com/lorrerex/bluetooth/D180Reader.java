/*
 * Stand-in for the D180 Bluetooth card reader's SDK (com.lorrerex.bluetooth.D180Reader; the app also
 * reached it as com.c.a.b_2), which no registry serves, together with the reader itself.
 * The reader at an address (terminal and PSAM numbers) and the card swiped on it (PAN, track 2,
 * PIN, expiry) are given through setDevice and setCard, which a test or the launcher calls.
 * Work keys come as the hex the app loads: a DES (16 hex) or double-length 3DES (32 hex) key,
 * optionally followed by its 8-hex check value (the key encrypting 8 zero bytes), which is checked.
 * Track 2 ('=' as D, padded with F) is encrypted under the track key, the PIN block is ANSI X9.8
 * format 0 under the PIN key and the MAC is the CBC-MAC (ANSI X9.9, zero IV and zero padding)
 * under the MAC key, all with javax.crypto; hex results are upper case.
 */
package com.lorrerex.bluetooth;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class D180Reader {

	private static D180Reader instance;
	private static String deviceAddress, terminalNumber, psamNumber;
	private static String cardPan, cardTrack2, cardPin;
	private static String connectedAddress;

	private byte[] pinKey, macKey, trackKey;
	private String swipedPan;

	public static void setDevice(String address, String terminalNo, String psamNo) {
		deviceAddress = address;
		terminalNumber = terminalNo;
		psamNumber = psamNo;
	}

	/** The card the next swipe reads; expiry is the YYMM that track 2 carries after '='. */
	public static void setCard(String pan, String track2, String pin, String expiry) {
		cardPan = pan;
		cardTrack2 = track2 != null ? track2 : pan + "=" + expiry;
		cardPin = pin;
	}

	public static synchronized D180Reader getInstance(Context context) {
		if (instance == null) {
			instance = new D180Reader();
		}
		return instance;
	}

	public static void connect(String address) throws ReaderException {
		if (address == null || !address.equals(deviceAddress)) {
			throw new ReaderException("no D180 reader at " + address);
		}
		connectedAddress = address;
	}

	public String readTerminalNumber() throws ReaderException {
		linked();
		return terminalNumber;
	}

	public String readPsamNumber() throws ReaderException {
		linked();
		return psamNumber;
	}

	public String getTerminalNo() throws ReaderException {
		return readTerminalNumber();
	}

	public String getPsamCardNo() throws ReaderException {
		return readPsamNumber();
	}

	public void loadWorkKey(String pik, String mak, String tdk) throws ReaderException {
		linked();
		pinKey = key(pik);
		macKey = key(mak);
		trackKey = key(tdk);
	}

	/** Waits for the swipe of amount (12 digits, cents) and returns track 2 encrypted under the track key. */
	public String readTrack(String amount) throws ReaderException {
		linked();
		if (trackKey == null) {
			throw new ReaderException("no work keys");
		}
		if (cardTrack2 == null) {
			throw new ReaderException("swipe timed out");
		}
		swipedPan = cardPan;
		StringBuilder data = new StringBuilder(cardTrack2.replace('=', 'D'));
		while (data.length() % 16 != 0) {
			data.append('F');
		}
		return hex(crypt(trackKey, fromHex(data.toString()), "ECB"));
	}

	/** The PIN typed on the reader for the swiped card, as an ANSI X9.8 format 0 block under the PIN key. */
	public String getPinBlock() throws ReaderException {
		linked();
		if (swipedPan == null || cardPin == null || pinKey == null) {
			throw new ReaderException("no card or PIN");
		}
		StringBuilder pin = new StringBuilder("0" + cardPin.length() + cardPin);
		while (pin.length() < 16) {
			pin.append('F');
		}
		String pan = "0000" + swipedPan.substring(swipedPan.length() - 13, swipedPan.length() - 1);
		byte[] block = fromHex(pin.toString());
		byte[] panBlock = fromHex(pan);
		for (int i = 0; i < 8; i++) {
			block[i] ^= panBlock[i];
		}
		return hex(crypt(pinKey, block, "ECB"));
	}

	public String calculateMac(String hexData) throws ReaderException {
		linked();
		if (macKey == null) {
			throw new ReaderException("no work keys");
		}
		byte[] data = fromHex(hexData);
		byte[] padded = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, padded, 0, data.length);
		byte[] chain = crypt(macKey, padded, "CBC");
		byte[] mac = new byte[8];
		System.arraycopy(chain, chain.length - 8, mac, 0, 8);
		return hex(mac);
	}

	private static void linked() throws ReaderException {
		if (connectedAddress == null || !connectedAddress.equals(deviceAddress)) {
			throw new ReaderException("D180 reader not connected");
		}
	}

	private static byte[] key(String hexKey) throws ReaderException {
		int keyLength = hexKey.length() >= 32 ? 32 : 16;
		byte[] key = fromHex(hexKey.substring(0, keyLength));
		if (hexKey.length() >= keyLength + 8) {
			String check = hex(crypt(key, new byte[8], "ECB")).substring(0, 8);
			if (!check.equalsIgnoreCase(hexKey.substring(keyLength, keyLength + 8))) {
				throw new ReaderException("work key check value mismatch");
			}
		}
		return key;
	}

	private static byte[] crypt(byte[] key, byte[] data, String mode) {
		try {
			Cipher cipher;
			if (key.length == 8) {
				cipher = Cipher.getInstance("DES/" + mode + "/NoPadding");
				init(cipher, new SecretKeySpec(key, "DES"), mode);
			} else {
				byte[] k3 = new byte[24];
				System.arraycopy(key, 0, k3, 0, 16);
				System.arraycopy(key, 0, k3, 16, 8);
				cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
				init(cipher, new SecretKeySpec(k3, "DESede"), mode);
			}
			return cipher.doFinal(data);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void init(Cipher cipher, SecretKeySpec key, String mode) throws Exception {
		if (mode.equals("CBC")) {
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
		} else {
			cipher.init(Cipher.ENCRYPT_MODE, key);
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
