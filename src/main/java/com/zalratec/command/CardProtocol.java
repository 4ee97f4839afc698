/*
 * Parses frames read from the card reader into CommandResult objects. parseResponse splits the
 * header into a two-byte length, a sequence byte, a two-byte command code, a result byte and a
 * two-byte data length, then copies the data section. Callers pass that data on to parseTrackData,
 * parseDeviceInfo or attachMac, depending on the command sent. A four-byte trailing MAC is checked
 * through verifyMac only when key is set. Short or inconsistent lengths make the parsers stop
 * early and return what they have filled so far, or set RESULT_FAIL.
 */
package com.zalratec.command;

import com.lorrerex.audio.decode.ByteUtil;
import com.lormeza.util.Logger;

import java.util.Arrays;

public class CardProtocol {
    private Logger log = Logger.getLogger(CardProtocol.class);
    /**
     * Key for the frame MAC check. While it is null, verifyMac accepts every frame and
     * parseResponse does not read the trailing MAC.
     */
    private byte[] key = null;

    /**
     * Codes stored in CommandResult.resultCode. BluetoothReader uses RESULT_NO_RESPONSE when no
     * reply arrives.
     */
    public static byte RESULT_NO_RESPONSE = 1;
    public static byte RESULT_FAIL = -1;

    public static byte RESULT_USER_EXIT = 10;
    public static byte RESULT_TIMEOUT = -9;

    // 用帧尾4字节校验帧内容，未设置密钥时不校验
    private static boolean verifyMac(byte abyte0[], byte key[]) {
        boolean flag1;

        flag1 = false;

        if(key == null)
        {
            return true;
        } else
        {
            // A checked frame needs at least the 2-byte length prefix and the 4-byte MAC.
            if (abyte0.length < 6)
            {
                return false;
            }
            byte abyte1[] = new byte[4];
            System.arraycopy(abyte0, abyte0.length - 4, abyte1, 0, 4);
            // The MAC covers everything after the length prefix except the last 4 bytes. For
            // example, a 12-byte frame checks bytes 2..7 against bytes 8..11.
            byte abyte2[] = new byte[abyte0.length - 6];
            System.arraycopy(abyte0, 2, abyte2, 0, abyte0.length - 6);
            try
            {
                // Any exception from computeMac leaves flag1 false, so the frame counts as
                // failing.
                flag1 = Arrays.equals(abyte1, CryptoUtil.computeMac(abyte2, key)) ? true : false;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return flag1;
        }
    }

    /**
     * Reads the result byte at offset 5 of a length-prefixed frame, so the array must hold at
     * least 6 bytes.
     */
    public static byte getStatus(byte abyte0[]) {
        return abyte0[5];
    }

    //处理二三磁道数据
    private void parseTrackBlocks(byte[] abyte0, CommandResult entity) {
        // Splits a clear track block at 0xFF bytes. The bytes before the first 0xFF form the first
        // block, a run of 0xFF is skipped, and the bytes up to the next 0xFF form the second.
        // Example: 01 02 03 FF 04 05 gives a first block of 01 02 03 and a second of 04 05.
        int int1 = 0;
        int off = 0;
        int int3 = 0;
        byte abyte1[] = null;
        byte abyte2[] = null;

        while (int3 < abyte0.length && abyte0[int3] != -1)
            int3 ++;
        int bcol = int3 + off;

        //二磁道数据
        abyte1 = new byte[bcol];
        System.arraycopy(abyte0, 0, abyte1, 0, bcol);

        while (int3 < abyte0.length && abyte0[int3] == -1)
            int3 ++;
        bcol = int3;
        while (int3 < abyte0.length && abyte0[int3] != -1)
            int3 ++;
        int1 = bcol;

        int len = int3 - int1;
        if(len == 0)
        {
            abyte2 = null;
        } else
        {
            abyte2 = new byte[len];
            System.arraycopy(abyte0, bcol, abyte2, 0, len);
        }

        // A first block of 21 bytes or more is stored as track 3, a shorter one as track 2. A
        // non-empty second block is stored as track 3 and replaces a long first block. In the
        // example above, track2 = 01 02 03 and track3 = 04 05.
        if (abyte1.length >= 21) {
            //三磁道数据
            entity.track3 = abyte1;
            log.debug( "三磁道数据：" + entity.track3.length);
        } else {
            //二磁道数据
            entity.track2 = abyte1;
            log.debug( "二磁道数据：" + entity.track2.length);
        }
        if (abyte2 != null) {
            entity.track3 = abyte2;
            log.debug("三磁道数据：" + entity.track3.length);
        }
    }

    /**
     * Used after a MAC request, where the whole data section is the MAC.
     */
    public final CommandResult attachMac(CommandResult entity) {
        if(entity.data != null)
        {
            entity.mac = entity.data;
            Logger logger = log;
            logger.debug("返回的MAC:" + ByteUtil.toHexString(entity.mac, entity.mac.length));
        }
        return entity;
    }

    public final CommandResult parseResponse(byte[] abyte0) {
        byte abyte1[] = null;

        CommandResult entity = new CommandResult();
        // Eight bytes is the smallest header: length (2), sequence (1), command code (2), result
        // (1) and data length (2).
        if (abyte0.length < 8)
        {
            entity.resultCode = RESULT_FAIL;
            return entity;
        }
        entity.sequence = abyte0[2];
        byte abyte2[] = new byte[2];
        System.arraycopy(abyte0, 3, abyte2, 0, 2);
        entity.commandCode = abyte2;
        entity.resultCode = abyte0[5];

        //数据长度
        int len = ByteUtil.toUnsigned(abyte0[6]) * 256 + ByteUtil.toUnsigned(abyte0[7]);
        byte abyte3[] = null;
        if (len == 0)
        {
            abyte3 = null;
        } else if (8 + len > abyte0.length)
        {
            entity.resultCode = RESULT_FAIL;
            return entity;
        } else
        {
            //数据
            abyte3 = new byte[len];
            System.arraycopy(abyte0, 8, abyte3, 0, len);
        }
        entity.data = abyte3;
        if (this.key != null)
        {
            abyte1 = new byte[4];
            // The length prefix counts the bytes after it, so the prefix value minus 2 is the
            // offset of the last four bytes. For example, prefix 10 in a 12-byte frame gives
            // offset 8, so bytes 8..11 are read.
            int i = ByteUtil.toUnsigned(abyte0[0]) * 256 + ByteUtil.toUnsigned(abyte0[1]) - 2;
            if (i < 0 || i + 4 > abyte0.length)
            {
                entity.resultCode = RESULT_FAIL;
                return entity;
            }
            System.arraycopy(abyte0, i, abyte1, 0, 4);
        }
        entity.responseMac = abyte1;
        //操作码校验
        String code = ByteUtil.toHex(entity.commandCode);
        // A failed MAC sets result code -2. Command code 0200 is exempt and is accepted without a
        // valid MAC.
        if (!verifyMac(abyte0, key) && !code.equals("0200"))
        {
            log.debug("校验不对返回 FE");
            entity.resultCode = -2;
        }
        return entity;
    }

    //解析刷卡返回的数据
    public final CommandResult parseTrackData(byte[] abyte0, CommandResult entity) {
        // Layout: a flag byte, then fields in a fixed order, each led by a one-byte unsigned
        // length. The fields are the encrypted card number (only if flag bit 0x08 is set), the
        // clear track block if bit 0x20 is set or else the encrypted track, then password, PSAM
        // number, terminal number and MAC. A length that runs past the end stops parsing, and the
        // fields filled so far are returned.
        int end = 2;
        if(abyte0 != null)
        {
            int l = abyte0.length;
            if(l == 0)
                return entity;
            //abyte0[0] 位标志
            int i2 = abyte0[0];
            //i2 & 8
            if((i2 & 8) == 8)
            {   //卡号密文数据长度
                if(l < 2)
                    return entity;
                int k1 = ByteUtil.toUnsigned(abyte0[1]);
                if(k1 + 2 > l)
                    return entity;

                // If bit 0x08 is set but the length is zero, end stays 2, so the zero length byte
                // is still skipped. Example: 08 02 AA BB gives encryptedCardNo AA BB, and the next
                // field starts at index 4.
                if(k1 != 0)
                {   //卡号密文数据
                    entity.encryptedCardNo = new byte[k1];
                    System.arraycopy(abyte0, 2, entity.encryptedCardNo, 0, k1);
                    end = 2 + k1;
                    Logger logger = log;
                    logger.debug("卡号密文：" + ByteUtil.toHexString(entity.encryptedCardNo, k1));
                }
            } else
            {
                // Without the card number field, the next length byte is at index 1.
                end = 1;
            }
            //i2 & 32
            if((i2 & 0x20) == 32)
            {   //磁道数据块长度
                if(end >= l)
                    return entity;
                int j = ByteUtil.toUnsigned(abyte0[end]);
                // ++end moves past the length byte before the bounds check, so end then points at
                // the field's first byte.
                if(++end + j > l)
                    return entity;
                if(j != 0)
                {   //磁道数据块
                    byte abyte1[] = new byte[j];
                    System.arraycopy(abyte0, end, abyte1, 0, j);
                    end += j;
                    parseTrackBlocks(abyte1, entity);
                }
            } else
            {   //磁道密文数据长度
                if(end >= l)
                    return entity;
                int k = ByteUtil.toUnsigned(abyte0[end]);
                if(++end + k > l)
                    return entity;

                if(k != 0)
                {   //磁道密文数据块
                    entity.encryptedTrack = new byte[k];
                    System.arraycopy(abyte0, end, entity.encryptedTrack, 0, k);
                    end += k;
                    Logger logger2 = log;
                    logger2.debug("磁道密文：" + ByteUtil.toHexString(entity.encryptedTrack, k));
                }
            }

            //密码长度
            if(end >= l)
                return entity;
            int i1 = ByteUtil.toUnsigned(abyte0[end]);
            if(++end + i1 > l)
                return entity;
            if(i1 != 0)
            {   //密码数据块
                entity.password = new byte[i1];
                System.arraycopy(abyte0, end, entity.password, 0, i1);
                end += i1;
                Logger logger3 = log;
                logger3.debug("密码：" + i1);
            }
            //PSAM卡号长度
            if(end >= l)
                return entity;
            int j1 = ByteUtil.toUnsigned(abyte0[end]);
            if(++end + j1 > l)
                return entity;
            if(j1 != 0)
            {   //PSAM卡号
                entity.psamNo = new byte[j1];
                System.arraycopy(abyte0, end, entity.psamNo, 0, j1);
                end += j1;
                Logger logger4 = log;
                logger4.debug("PSAM卡号：" + ByteUtil.toHexString(entity.psamNo, j1));
            }
            //终端序列号长度
            if(end >= l)
                return entity;
            int k1 = ByteUtil.toUnsigned(abyte0[end]);
            if(++end + k1 > l)
                return entity;
            if(k1 != 0)
            {   //终端序列号
                entity.terminalNo = new byte[k1];
                System.arraycopy(abyte0, end, entity.terminalNo, 0, k1);
                end += k1;
                Logger logger5 = log;
                logger5.debug("终端序列号：" + ByteUtil.toHexString(entity.terminalNo, k1));
            }
            //MAC数据长度
            if(end >= l)
                return entity;
            int l1 = ByteUtil.toUnsigned(abyte0[end]);
            // The MAC must end exactly at the last byte. If bytes are left over, or too few
            // remain, no MAC is stored.
            if(++end + l1 != l)
                return entity;
            if(l1 != 0)
            {   //MAC数据
                entity.mac = new byte[l1];
                System.arraycopy(abyte0, end, entity.mac, 0, l1);
                Logger logger6 = log;
                StringBuilder s1 = new StringBuilder("MAC：");
                logger6.debug(s1.append(ByteUtil.toHexString(entity.mac, l1)).toString());
            }
        }
        return entity;
    }

    /**
     * Fixed layout: an 8-byte PSAM number, a 10-byte terminal ID, then a one-byte version length
     * followed by the version text.
     */
    public final CommandResult parseDeviceInfo(CommandResult entity) {

        if (entity.data != null) {
            //PSAM Card ID（8 byte）
            if (entity.data.length < 8) {
                // Fewer than 8 bytes clears both IDs, and 8 to 17 bytes keeps only the PSAM
                // number. In both cases, and for exactly 18 bytes, the version is cleared below.
                entity.psamNo = null;
                entity.terminalNo = null;
            } else {
                //PSAM卡号
                entity.psamNo = new byte[8];
                System.arraycopy(entity.data, 0, entity.psamNo, 0, 8);
                Logger logger = log;
                logger.debug("PSAM卡号=" + ByteUtil.toHexString(entity.psamNo, 8));

                //Device ID（10 byte）
                if (entity.data.length < 18) {
                    entity.terminalNo = null;
                } else {
                    //终端ID
                    entity.terminalNo = new byte[10];
                    System.arraycopy(entity.data, 8, entity.terminalNo, 0, 10);
                    Logger logger2 = log;
                    logger2.debug("   终端ID=" + ByteUtil.toHexString(entity.terminalNo, 10));

                    //version（N byte）
                    if (entity.data.length > 18) {
                        //版本信息长度
                        int l = ByteUtil.toUnsigned(entity.data[18]);
                        // Example: 24 bytes with byte 18 = 5 gives version bytes 19..23. A zero or
                        // overlong version length leaves version unset here.
                        if (l != 0 && 19 + l <= entity.data.length) {
                            //版本信息
                            entity.version = new byte[l];
                            System.arraycopy(entity.data, 19, entity.version, 0, l);
                            Logger logger4 = log;
                            StringBuilder s1 = new StringBuilder("    版本信息=");
                            logger4.debug(s1.append(ByteUtil.toText(entity.version, entity.version.length)).toString());
                        }
                        // Returns early, so the null assignment below applies only when no version
                        // section exists.
                        return entity;
                    }
                }
            }
            entity.version = null;
        }
        return entity;
    }
}
