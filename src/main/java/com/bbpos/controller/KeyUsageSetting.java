package com.bbpos.controller;

public enum KeyUsageSetting {
	TEK, TAK, TPK
}
