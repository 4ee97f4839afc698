package com.zalratec.command;

/**
 * The outcome of waiting for a command's acknowledgement: a status code of the driver that waited
 * and the reply received, if any.
 */
final class AckResult {
	int status;
	byte[] data;
}
