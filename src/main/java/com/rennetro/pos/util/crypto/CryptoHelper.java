package com.rennetro.pos.util.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The gateway cipher: DES (ECB, PKCS5 padding) of the UTF-8 text, written as upper-case hex.
 */
public final class CryptoHelper {

    private static final String DES_KEY = "rennetro";

    public static String encrypt(String plain) {
        try {
            byte[] desBytes = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8"));
            StringBuilder desStr = new StringBuilder();
            for (byte b : desBytes) {
                desStr.append(String.format("%02X", b & 0xff));
            }
            return desStr.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String desStr) {
        try {
            String hex = desStr.trim();
            byte[] desBytes = new byte[hex.length() / 2];
            for (int i = 0; i < desBytes.length; i++) {
                desBytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(desBytes), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes("UTF-8"))));
        return cipher;
    }
}
