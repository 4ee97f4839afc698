package com.bbpos.connection;

public enum CurrencyCharacter {
	DOLLAR, EURO, POUND, YEN, YUAN
}
