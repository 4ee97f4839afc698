/*
 * Extracts the payload length from a response frame.
 */
package com.cylalix.bluetooth.codec;

import android.util.Log;

public final class ResponseParser {
	
	private final static int MAX_LENGTH = 4;
	private final static int HEAD_SIZE = 1;
	
	// 解析响应的数据长度
	public static int parseLength(byte[] response) {
		
		if(response[0] != (byte)0x80){
			 Log.e("CCID", "Response Data Head is not 0x80!");
			 return -1;
		}
		
		int sum = 0;
		int[] response_length = new int[MAX_LENGTH];
		
		// A header other than 0x80 gives -1. Otherwise bytes 1 to 4 are read as an unsigned value
		// with the low byte first, so 80 05 01 00 00 gives 261.
		for(int i = 0;i < MAX_LENGTH;i++){
			if(response[i+HEAD_SIZE] < 0){
				response_length[i] = response[i+HEAD_SIZE]+256;
			}
			else {
				response_length[i] = (int)response[i+HEAD_SIZE];
			}
			response_length[i] *= (0x01 << (8*i));
			sum += response_length[i];
		}
		return sum;	
	}
}
