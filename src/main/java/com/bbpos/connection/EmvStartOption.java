package com.bbpos.connection;

public enum EmvStartOption {
	START, START_WITH_FORCE_ONLINE
}
