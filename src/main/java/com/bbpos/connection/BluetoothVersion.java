package com.bbpos.connection;

public enum BluetoothVersion {
	NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL
}
