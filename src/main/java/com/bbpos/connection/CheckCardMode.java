package com.bbpos.connection;

public enum CheckCardMode {
	SWIPE, INSERT, TAP, SWIPE_OR_INSERT
}
