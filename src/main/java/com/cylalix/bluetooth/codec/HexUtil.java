/*
 * Renders byte arrays as hex strings for log output and response matching.
 */
package com.cylalix.bluetooth.codec;

public final class HexUtil {
	
	public static String version = "2.0";
	public static String fullVersion = "2.0R1018";
	private static final byte[] hexDigits = "0123456789ABCDEF".getBytes();
	private static boolean enabled = true;
	
	/**
	 * Output is lowercase with two digits per byte and no separators, so {0x0A, 0xFF} gives
	 * "0aff". Returns null, not an empty string, for a null or empty buffer or a length of 0 or
	 * less.
	 */
	public static String toHexString(byte[] buffer,int length){
		String hexString = null;
		StringBuilder sbString = new StringBuilder("");
		if((buffer != null)&&(buffer.length>0)&&(length > 0)){
			for(int i=0;i<length;i++){
				int b = buffer[i]&0xFF;
				String hex = Integer.toHexString(b);
				if(hex.length()<2){
					sbString.append(0);
				}
				sbString.append(hex);
			}
			hexString = sbString.toString();
		}
		return hexString;	
	}

	public static String byteToHex(byte[] buffer, int index) {
		return toHexString(new byte[] { buffer[index] }, 1);
	}
}
