package com.bbpos.connection;

public enum KeyUsage {
	TEK, TAK, TPK
}
