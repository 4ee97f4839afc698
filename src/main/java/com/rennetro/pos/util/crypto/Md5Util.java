/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 uppercase hexadecimal
 * characters.
 */
package com.rennetro.pos.util.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5Util.
 */
public final class Md5Util {

    public static String md5Hex(final String string) {
        MessageDigest alg = null;
        byte[] digest = null;
        try {
            alg = MessageDigest.getInstance("MD5");
            alg.update(string.getBytes("utf-8"));
            digest = alg.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String hashString = "";
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xff turns a signed byte into 0..255, e.g. byte -1 becomes 255 and hex
            // "ff"; single-digit values such as 0x0a give "a" and are padded to "0a" below,
            // keeping two characters per byte.
            String temp = Integer.toHexString(0xff & digest[i]);
            if (temp.length() == 1) {
                hashString += "0" + temp;
            } else {
                hashString += temp;
            }
        }
        return hashString.toUpperCase();
    }
}
