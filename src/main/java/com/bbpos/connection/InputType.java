package com.bbpos.connection;

public enum InputType {
	KEYPAD
}
