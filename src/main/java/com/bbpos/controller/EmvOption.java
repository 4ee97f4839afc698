package com.bbpos.controller;

public enum EmvOption {
	START, START_WITH_FORCE_ONLINE
}
