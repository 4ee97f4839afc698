/*
 * Process-wide UUID strings that BleGattCallback compares case-insensitively with discovered
 * service and characteristic UUIDs, while the descriptor value is parsed with UUID.fromString. The
 * setters store the strings unchecked, so a malformed value only shows up during service
 * discovery.
 */
package com.cylalix.ble.config;

public final class UuidConfig {

    private static String serviceUuid1 = "";
    /**
     * A service matching either serviceUuid1 or serviceUuid2 is searched for characteristics.
     */
    private static String serviceUuid2 = "";
    private static String readCharacteristicUuid = "";
    private static String writeCharacteristicUuid = "";
    /**
     * Looked up on the notify characteristic; writing it turns on notifications from the device.
     */
    private static String descriptorUuid = "";

    public static String getDescriptorUuid() {
        return descriptorUuid;
    }

    public static void setDescriptorUuid(String descriptorUuid) {
        UuidConfig.descriptorUuid = descriptorUuid;
    }

    public static String getServiceUuid1() {
        return serviceUuid1;
    }

    public static void setServiceUuid1(String serviceUuid1) {
        UuidConfig.serviceUuid1 = serviceUuid1;
    }

    public static String getServiceUuid2() {
        return serviceUuid2;
    }

    public static void setServiceUuid2(String serviceUuid2) {
        UuidConfig.serviceUuid2 = serviceUuid2;
    }

    public static String getReadCharacteristicUuid() {
        return readCharacteristicUuid;
    }

    public static void setReadCharacteristicUuid(String readCharacteristicUuid) {
        UuidConfig.readCharacteristicUuid = readCharacteristicUuid;
    }

    public static String getWriteCharacteristicUuid() {
        return writeCharacteristicUuid;
    }

    public static void setWriteCharacteristicUuid(String writeCharacteristicUuid) {
        UuidConfig.writeCharacteristicUuid = writeCharacteristicUuid;
    }
}
