package com.bbpos.connection;

import java.util.Hashtable;

/**
 * Bytes sent for each currency character: its character code, big-endian.
 */
final class CurrencyCharacterTable {
	static final Hashtable bytesByCharacter = new Hashtable();
	static {
		bytesByCharacter.put(CurrencyCharacter.DOLLAR, new byte[] { 0x00, 0x24 });
		bytesByCharacter.put(CurrencyCharacter.EURO, new byte[] { 0x20, (byte) 0xAC });
		bytesByCharacter.put(CurrencyCharacter.POUND, new byte[] { 0x00, (byte) 0xA3 });
		bytesByCharacter.put(CurrencyCharacter.YEN, new byte[] { 0x00, (byte) 0xA5 });
		bytesByCharacter.put(CurrencyCharacter.YUAN, new byte[] { 0x5143 >> 8, 0x5143 & 0xFF });
	}
}
