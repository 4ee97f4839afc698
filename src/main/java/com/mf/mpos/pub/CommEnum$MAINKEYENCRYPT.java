package com.mf.mpos.pub;

/**
 * 主密钥密文类型
 */
public enum CommEnum$MAINKEYENCRYPT {
    /**
     * 由KEK加密
     */
    KEK(0),
    /**
     * 由主密钥加密
     */
    MAINKEY(1),
    /**
     * 明文下载
     */
    PLAINTEXT(2),
    /**
     * 由特定序号的KEK加密
     */
    KEK_SN(3);

    private int m_encrypt;

    CommEnum$MAINKEYENCRYPT(int encrypt) {
        m_encrypt = encrypt;
    }

    /**
     * This is the ciphertext type byte, from 0 to 3, where PLAINTEXT 2 means the key is sent
     * unencrypted.
     */
    public final byte toByte() {
        return (byte) m_encrypt;
    }
}
