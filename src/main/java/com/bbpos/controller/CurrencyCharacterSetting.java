package com.bbpos.controller;

public enum CurrencyCharacterSetting {
	DOLLAR, EURO, POUND, YEN, YUAN
}
