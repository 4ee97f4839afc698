package com.cylalix.audio.agent;

import android.content.Context;
import android.util.Log;

import com.cylalix.audio.core.util.AgentUtil;
import com.cylalix.audio.core.util.AudioUtils;
import com.cylalix.audio.driver.sdk.DovilaSdkInterface;
import com.cylalix.core.api.Device;

/**
 * Audio-jack reader driven straight through the default Dovila driver, without AudioManager2's
 * per-phone configurations and agents. Chosen by DeviceManager for "ICBC_DRIVER".
 */
public class IcbcAudioDevice implements Device {
    private static final String logTag = "IcbcAudioDevice";
    private Context context;

    @Override
    public synchronized int transmit(byte[] apdu, int apduLen, byte[] recvBuffer, long time) {
        DovilaSdkInterface.setTimeout((int) time);
        return DovilaSdkInterface.transCommand(apdu, apduLen, recvBuffer);
    }

    @Override
    public Object init(Object ctx, Object... objs) {
        context = (Context) ctx;
        AudioUtils.setVolumeToMax(context);
        DovilaSdkInterface.closeDevice();
        boolean ready = DovilaSdkInterface.setTimeout(3000);
        ready &= DovilaSdkInterface.setCmdPrefix(true);
        return Boolean.valueOf(ready);
    }

    /**
     * Starts audio and asks the reader for its PN. Connected when a PN comes back and, if pn is
     * given, it is that PN.
     */
    @Override
    public synchronized boolean connect(Object pn) {
        AudioUtils.setVolumeToMax(context);
        String productNumber = AgentUtil.readProductNumber();
        Log.d(logTag, "PN:" + productNumber);
        boolean connected = productNumber.length() > 0
                && (pn == null || pn.toString().length() == 0 || productNumber.equals(pn.toString()));
        if (!connected) {
            DovilaSdkInterface.release();
        }
        return connected;
    }

    @Override
    public synchronized boolean disconnect() {
        DovilaSdkInterface.release();
        return true;
    }

    /**
     * Restarts audio to break off the exchange, then checks that the reader answers the alive
     * command.
     */
    @Override
    public boolean cancel() {
        try {
            DovilaSdkInterface.setTimeout(0);
            Thread.sleep(200L);
            DovilaSdkInterface.release();
            Thread.sleep(500L);
            DovilaSdkInterface.resetDevice();
            Thread.sleep(300L);
            byte[] response = new byte[300];
            byte[] command = {-16, -65, 0, 0, 0};
            DovilaSdkInterface.setTimeout(300);
            return DovilaSdkInterface.transCommand(command, command.length, response) >= 2;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            DovilaSdkInterface.setTimeout(3000);
        }
    }
}
