/*
 * Encrypts data with single DES in ECB mode without padding, returning null on any failure.
 */
package zenmeza.qpos.packet;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import zenmeza.qpos.log.Logger;

final class DesCipher
{
    public static byte[] encrypt(final byte[] key, final byte[] data) {
        byte[] encrypted;
        try {
            final SecureRandom secureRandom = new SecureRandom();
            // DESKeySpec uses the first 8 bytes of key and rejects a shorter key.
            final DESKeySpec desKeySpec = new DESKeySpec(key);
            final SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
            // Data must be a multiple of 8 bytes, e.g. 16 in gives 16 out; other lengths yield
            // null.
            final Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, secretKey, secureRandom);
            encrypted = cipher.doFinal(data);
        }
        catch (Exception ex) {
            Logger.log("DES\u7b97\u6cd5\uff0c\u52a0\u5bc6\u6570\u636e\u51fa\u9519\uff01");
            encrypted = null;
        }
        return encrypted;
    }
}
