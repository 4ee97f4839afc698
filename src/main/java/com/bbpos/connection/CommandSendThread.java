/*
 * Takes commands from the controller's commandQueue one at a time and passes each to sendCommand.
 * It sleeps on queueLock until the queue has an entry and the previous command is settled, then
 * removes the head under the queue's own monitor. It stops once threadsRunning is false.
 */
package com.bbpos.connection;

final class CommandSendThread extends Thread {

    private ProtocolVersion controller;

    private CommandSendThread(ProtocolVersion controller) {
    	this.controller = controller;
    }

    CommandSendThread(ProtocolVersion controller, byte unused) {
    	this(controller);
    }

    @Override
    public final void run() {
        while (this.controller.threadsRunning) {
            // A command is held back while an acknowledgement is awaited in secure mode, or while
            // pendingCommand is still set outside secure mode. The condition is checked again
            // after each wake, so a notifier must change these fields before it notifies
            // queueLock.
            while ((this.controller.commandQueue.size() <= 0 || 
        			(this.controller.secureMode && this.controller.waitingAck) || 
        			(!this.controller.secureMode && this.controller.pendingCommand != null))
            		&& this.controller.threadsRunning) {
                synchronized (this.controller.queueLock) {
                    try {
                    	this.controller.queueLock.wait();
                    } catch (InterruptedException ie) {
                    	
                    }
                }
            }
            
            if (this.controller.threadsRunning) {
			    Command command = null;
			    synchronized(this.controller.commandQueue) {
			        command = (Command) this.controller.commandQueue.remove(0);
			    }
		    
				this.controller.sendCommand(command);
            }
        }
    }  
}
