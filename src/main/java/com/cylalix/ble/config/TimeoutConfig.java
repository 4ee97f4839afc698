/*
 * Process-wide timeout settings kept in static fields: response timeout starts at 5000 and connect
 * timeout at 12000, the setters accept any value without checks, and enabled starts true.
 */
package com.cylalix.ble.config;

public final class TimeoutConfig {

    private static long responseTimeout = 5000;//默认5秒
    private static long connectTimeout = 12000;
    private static boolean enabled = true;

    public static long getResponseTimeout() {
        return responseTimeout;
    }

    public static void setResponseTimeout(long responseTimeout) {
        TimeoutConfig.responseTimeout = responseTimeout;
    }

    public static void setConnectTimeout(long connectTimeout) {
        TimeoutConfig.connectTimeout = connectTimeout;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static long getConnectTimeout() {
        return connectTimeout;
    }
}
