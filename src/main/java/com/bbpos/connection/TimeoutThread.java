/*
 * Waits delaySeconds seconds and then, unless cancelled in the meantime, sets the controller's
 * state to 0, resets the transaction and notifies the listener. A delay of zero or less returns at
 * once without doing any of this. An interrupted sleep ends the wait early, but the cancelled
 * check still runs.
 */
package com.bbpos.connection;

final class TimeoutThread extends Thread {

    private ProtocolVersion controller;
    /**
     * value in seconds
     */
    private int delaySeconds;
    volatile boolean cancelled = false;

    TimeoutThread(ProtocolVersion controller, int delaySeconds) {
        this.controller = controller;
        this.delaySeconds = delaySeconds;
    }

    static void cancel(TimeoutThread thread) {
        thread.cancelled = true;
    }

    @Override
    public final void run() {
        if (delaySeconds > 0) {
            try {
                Thread.sleep(delaySeconds * 1000);
            } catch (InterruptedException ie) {

            }
        } else {
        	return;
        }

        if (!cancelled) {
        	controller.setState(0);
        	controller.resetTransaction();
        	controller.listener.notifyGeneric();
        }
    }
}
