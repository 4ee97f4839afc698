/*
 * Outcome of checking one decoded frame: accepted, checksum mismatch, or wrong length.
 */
package com.bbpos.card;

enum FrameStatus {
	SUCCESS, CRC_ERROR, LENGTH_INCORRECT
}
