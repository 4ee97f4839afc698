/*
 * Background writer that sends queued byte arrays to the controller's GATT characteristic, and
 * only on API level 18 or later, where those classes exist. Callers add arrays to pendingWrites
 * and notify writeLock. The thread takes the arrays in order and either writes each one in a
 * single call or splits it into chunks, running while the controller's threadsRunning flag is set.
 */
package com.bbpos.connection;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class BleWriteThread extends Thread {

    private ProtocolVersion controller;
    List pendingWrites;

    private BleWriteThread(ProtocolVersion protocol) {
    	this.pendingWrites = Collections.synchronizedList(new ArrayList());
    	this.controller = protocol;
    }

    BleWriteThread(ProtocolVersion protocol, byte unused) {
    	this(protocol);
    }

    @Override
    public final void run() {
        if (Build.VERSION.SDK_INT >= 18) {
	        while (this.controller.threadsRunning) {
	            synchronized (ProtocolVersion.writeLock) {
	                // Waits while the queue is empty. A notify on writeLock or threadsRunning
	                // turning false ends the wait, and the flag is checked again below so that a
	                // shutdown does not remove from an empty list.
	                while ((this.pendingWrites.size() <= 0 ) && this.controller.threadsRunning) {
	                    try {
	                    	ProtocolVersion.writeLock.wait();
	                    } catch (InterruptedException ie) {
	                    	
	                    }
	                }
	            }
	            
	            if (this.controller.threadsRunning) {
	            	byte[] data = (byte[]) this.pendingWrites.remove(0);
	            	
	            	// In single-write mode the whole array goes out in one write, and the thread
	            	// then blocks on writeLock until something notifies it, which keeps one write
	            	// outstanding at a time.
	            	if (this.controller.singleWrite) {
    	    			this.controller.characteristic.setValue(data);
    	    			this.controller.gatt.writeCharacteristic(this.controller.characteristic);
    	    			
	            		// wait for the lock to be notified before the next write
            			synchronized (ProtocolVersion.writeLock) {
    	                    try {
    	                    	ProtocolVersion.writeLock.wait();
    	                    } catch (InterruptedException ie) {
    	                    	
    	                    }
    	                }
	            	} else {
	    	    		// Otherwise the array is sent in 18-byte pieces with a 2 ms pause between
	    	    		// them; for example, 40 bytes go out as 18, 18 and 4.
	    	    		for (int i = 0; i < data.length; i += 18) {
	    	    			byte[] first128 = new byte[Math.min(18, data.length - i)];
	    	    			System.arraycopy(data, i, first128, 0, first128.length);
	    	    			this.controller.characteristic.setValue(first128);
	    	    			this.controller.gatt.writeCharacteristic(this.controller.characteristic);
	    	    			
	    	    			try {
	    	    				Thread.sleep(2);
	    	    			} catch (InterruptedException e) {
	    	    				
	    	    			}
	    	    		}
	            	}
	            }
	        }
    	}
    }  
}
