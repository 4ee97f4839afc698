package com.bbpos.controller;

/**
 * JNI wrapper of the pos library, which runs the reader's framing over the serial port on threads
 * of its own and reports to its data handler. verify() returns 1 when the library is the one this
 * controller was built for.
 */
final class PosLib {
	final PosDataHandler dataHandler;

	PosLib(PosDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	native int verify();

	native void open();

	native void initialize();

	native void configure();

	native void startReader();

	native void startWriter();

	native void close();
}
