package com.bbpos.connection;

public enum PinTextResult {
	ENTERED, BYPASS, CANCEL, TIMEOUT, WRONG_LENGTH
}
