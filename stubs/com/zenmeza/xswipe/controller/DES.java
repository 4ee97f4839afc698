/*
 * Stand-in for the Xpos swipe SDK's DES helper (com.zenmeza.xswipe.controller.DES), which no
 * registry serves: single DES, ECB, no padding (data a multiple of 8 bytes), with javax.crypto.
 */
package com.zenmeza.xswipe.controller;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DES {

	public static byte[] encrypt(byte[] key, byte[] data) {
		return run(Cipher.ENCRYPT_MODE, key, data);
	}

	static byte[] decrypt(byte[] key, byte[] data) {
		return run(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] run(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
			return cipher.doFinal(data);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}
