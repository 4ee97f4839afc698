package com.zalratec.command;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES under the 8-byte session key, for the terminal's frames.
 */
public class CryptoUtil {

	/**
	 * The CBC-MAC of the data (DES, zero IV, zero padding to 8 bytes): the first 4 bytes of the
	 * last block.
	 */
	public static byte[] computeMac(byte[] data, byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
		byte[] blocks = cipher.doFinal(zeroPad(data, 0, data.length));
		byte[] mac = new byte[4];
		System.arraycopy(blocks, blocks.length - 8, mac, 0, 4);
		return mac;
	}

	/**
	 * Encrypts a frame: the bytes after its 2-byte length, zero-padded to 8, under DES/ECB. The
	 * result has the length of the encrypted part in front of it.
	 */
	public static byte[] encrypt(byte[] frame, byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		byte[] encrypted = cipher.doFinal(zeroPad(frame, 2, frame.length - 2));
		byte[] out = new byte[2 + encrypted.length];
		out[0] = (byte) (encrypted.length >> 8);
		out[1] = (byte) encrypted.length;
		System.arraycopy(encrypted, 0, out, 2, encrypted.length);
		return out;
	}

	private static byte[] zeroPad(byte[] data, int off, int len) {
		byte[] padded = new byte[(len + 7) / 8 * 8];
		System.arraycopy(data, off, padded, 0, len);
		return padded;
	}
}
