/*
 * One-shot retry timer for the controller's pendingCommand. After sleeping one second it does
 * nothing if it was cancelled or if no command is pending. Otherwise it resends the command while
 * retryCount is below 4, which allows four retries, and after that it reports failure and
 * disconnects.
 */
package com.bbpos.connection;

final class ResponseTimeoutThread extends Thread {

	private ProtocolVersion controller;
    volatile boolean cancelled = false;
    
    ResponseTimeoutThread(ProtocolVersion controller) {
    	this.controller = controller;
    }

    static void cancel(ResponseTimeoutThread thread) {
        thread.cancelled = true;
    }
    
	@Override
	public final void run() {
		try {
			Thread.sleep(1000);
		} catch (Exception e) {}

        if (!this.cancelled && this.controller.pendingCommand != null) {
        	if (this.controller.retryCount < 4 && this.controller.pendingCommand != null) {
        		this.controller.retryCount++;
        		this.controller.sendCommand(this.controller.pendingCommand);
        	} else if (this.controller.pendingCommand != null) {
                // Command code 126 reports its failure through notifyBoolean(false); every other
                // command gets a TIMEOUT failure.
                if (this.controller.pendingCommand.getCommand() == 126) {
                	this.controller.listener.notifyBoolean(false);
                } else {
                	this.controller.listener.notifyFailure(ErrorCode.TIMEOUT, "");
                }
        		
        		this.controller.disconnect();
        	}
        }
    }
}
