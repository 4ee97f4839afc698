/*
 * Runs the device's record loop on its own thread if the owning reader is running when started.
 */
package com.ixvitix.core.stream;

final class MonitorThread extends Thread
{
	final AudioReader owner;
	
    MonitorThread( AudioReader inputstream )
    {
        super();
    	owner = inputstream;
    }
    
    @Override
    public final void run()
    {
        if( owner.running )
            owner.device.runRecord();
    }
}
