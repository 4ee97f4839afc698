package com.bbpos.connection;

public enum OperationResult {
	SUCCESS, FAIL
}
