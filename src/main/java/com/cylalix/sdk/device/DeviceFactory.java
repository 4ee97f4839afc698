package com.cylalix.sdk.device;

import com.cylalix.device.model.DeviceType;

/**
 * Builds the command set for a reader model.
 */
public final class DeviceFactory {

    private DeviceFactory() {
    }

    public static DeviceType create(DeviceModel model) {
        switch (model) {
            case PINPAD:
            default:
                return new DeviceType();
        }
    }
}
