/*
 * Stand-in for the D180 reader SDK's exception (com.lorrerex.bluetooth.ReaderException; the app
 * also named it com.c.a.a_2, DeviceException and CardReaderException): a D180Reader call failed.
 */
package com.lorrerex.bluetooth;

public class ReaderException extends Exception {

	public ReaderException(String message) {
		super(message);
	}
}
