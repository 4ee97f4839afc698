package com.ixvitix.core.stream;

/**
 * Calls owner.available() every 10 ms while a read waits. Exceptions are ignored, so polling
 * continues until running turns false.
 */
final class ReadPollThread extends Thread
{

	final AudioReader owner;
	
    ReadPollThread( AudioReader inputstreamimpl )
    {
        super();
    	 owner = inputstreamimpl;
    }

    @Override
    public final void run()
    {
        while(owner.running)
        {
        	try{
        		if(owner.reading){
        			owner.available();//检查可读数据
        		}
        		sleep(10L);
        	}catch(Exception ex){
        		
        	}
        }
    }
}
