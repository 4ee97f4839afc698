package com.cylalix.core.api;

/**
 * One reader backend (Bluetooth, audio jack, USB, BLE). DeviceManager holds exactly one and
 * forwards every call to it.
 */
public interface Device {

    /**
     * Sends apduLen bytes of apdu and copies the reply into recvBuffer.
     *
     * @return the reply length, or a negative error code
     */
    int transmit(byte[] apdu, int apduLen, byte[] recvBuffer, long time);

    /**
     * Prepares the backend. ctx is the Android Context; objs are backend specific.
     *
     * @return a Boolean telling whether the backend is ready
     */
    Object init(Object ctx, Object... objs);

    boolean connect(Object target);

    boolean disconnect();

    boolean cancel();
}
