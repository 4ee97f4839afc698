package com.bbpos.connection;

public enum BatteryStatus {
	LOW, CRITICALLY_LOW
}
