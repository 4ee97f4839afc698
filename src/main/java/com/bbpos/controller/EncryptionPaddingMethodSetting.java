package com.bbpos.controller;

public enum EncryptionPaddingMethodSetting {
	ZERO_PADDING, PKCS7
}
