package com.bbpos.controller;

/**
 * JNI wrapper of the serial_port library, which sets the port's line parameters. verify() returns
 * 1 when the library is the one this controller was built for.
 */
final class SerialPortLib {
	native int verify();

	native void open();

	native void close();
}
