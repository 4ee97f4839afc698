/*
 * Keeps one PinpadManager over CardReader for the process. getInstance creates the DeviceType once
 * from DeviceFactory and builds the manager with the first caller's context. The static isValid
 * forwards parameters to that same DeviceType, so getInstance must run before isValid.
 */
package com.cylalix.pinpad;

import android.content.Context;

import com.cylalix.sdk.device.DeviceFactory;
import com.cylalix.sdk.device.DeviceModel;
import com.cylalix.device.model.DeviceType;
import com.cylalix.d.reader.CardReader;

public final class PinpadManager extends CardReader {
    private static PinpadManager instance = null;
    private static DeviceType sdk = null;

    private PinpadManager(DeviceType deviceType, Context context) {
        super(deviceType, context);
    }

    public static PinpadManager getInstance(Context context) {
        if (sdk == null) {
            sdk = DeviceFactory.create(DeviceModel.PINPAD);
        }
        if (instance == null) {
            instance = new PinpadManager(sdk, context);
        }

        return instance;
    }

    public static boolean isValid(Object o)
    {
        return sdk.setDeviceParams(o);
    }
}
