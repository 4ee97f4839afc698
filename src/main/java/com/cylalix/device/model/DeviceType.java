package com.cylalix.device.model;

import com.cylalix.codec.HexUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The reader's command set. getCommand gives the 5-byte APDU header CLA INS P1 P2 Lc as hex;
 * callers copy it and overwrite P1, P2 and Lc where the command needs it.
 */
public class DeviceType {

	private final Map<String, String> commands = new HashMap<String, String>();
	private byte[] deviceParams = null;

	public DeviceType() {
		// card read: Lc covers amount, time, mode and 0x64
		commands.put("SWIPE_CARD", "805000000E");
		// PIN entered on the reader's keypad
		commands.put("INPUT_PIN", "8052000000");
		// PIN block from the phone, encrypted by the reader
		commands.put("GETPIN_WITHPINBLOCK", "8054000008");
		commands.put("INPUT_AUDIOPIN", "8056000008");
		// Lc 00 in the long form: two length bytes follow
		commands.put("CALCULATEMAC", "8058000000");
		commands.put("CONFIRM_TRANSACTION", "805A000000");
		// P1 names the key, P2 and Lc are set by the caller
		commands.put("UPDATE_TDK", "805C01010C");
		commands.put("UPDATE_PIK", "805C02010C");
		commands.put("UPDATE_MAK", "805C03010C");
		commands.put("DISCONN_DEVICE", "805E000000");
		// P2 names the item asked for
		commands.put("QUERY_DEVICESN", "8070000100");
		commands.put("QUERY_DEVICEPN", "8070000200");
		commands.put("QUERY_DEVICESUBAPPPARAMS", "8070000300");
	}

	/**
	 * @param name command name, e.g. "SWIPE_CARD"
	 * @return the header as hex, or null for a name the reader does not know
	 */
	public String getCommand(String name) {
		return commands.get(name);
	}

	/**
	 * Keeps the sub-application parameters read from the reader (RID, key numbers, key index,
	 * key version, exponent length, algorithm): 24 hex characters.
	 *
	 * @return false when o is not a 24-character hex string
	 */
	public boolean setDeviceParams(Object o) {
		if (!(o instanceof String) || ((String) o).length() != 24) {
			return false;
		}
		try {
			deviceParams = HexUtil.fromHex((String) o);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
