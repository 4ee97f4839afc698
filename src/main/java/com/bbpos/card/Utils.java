package com.bbpos.card;

/**
 * Settings of the audio reader: the power byte that opens every EMV start, and whether the phone's
 * volume is reset as soon as the reader is plugged.
 */
final class Utils {
	static int enableSharpPower = 0x01;
	static boolean enableSpeedUpBootTime = false;
}
