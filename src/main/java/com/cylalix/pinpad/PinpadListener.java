/*
 * Callbacks through which PinpadApi reports check, open, MAC, card-read and key-flag results.
 */
package com.cylalix.pinpad;

import java.util.HashMap;

public interface PinpadListener
{
    void onChecked(boolean state);

    void onOpened(boolean deviceInfo);

    void onMac(byte[] mac);

    void onResult(HashMap resultData);

    void onFlags(boolean[] flags);
}
