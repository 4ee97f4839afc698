package com.bbpos.connection;

public enum EncryptionPaddingMethod {
	ZERO_PADDING, PKCS7
}
