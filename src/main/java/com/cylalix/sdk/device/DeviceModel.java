package com.cylalix.sdk.device;

/**
 * Reader models DeviceFactory can build a command set for.
 */
public enum DeviceModel {
    /** Card reader with PIN pad. */
    PINPAD
}
