package com.a.a.c;

/**
 * How a channel turns bits into tones: F2FTYPE restarts the tone at every bit, FSKTYPE keeps the
 * phase running across bits.
 */
public enum ToneType {
	F2FTYPE, FSKTYPE
}
