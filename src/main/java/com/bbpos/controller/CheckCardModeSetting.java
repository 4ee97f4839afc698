package com.bbpos.controller;

public enum CheckCardModeSetting {
	SWIPE, INSERT, TAP, SWIPE_OR_INSERT
}
