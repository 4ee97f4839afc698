/*
 * Runs command–response exchanges over a connected Bluetooth socket using two helper threads.
 * SocketReadThread appends each raw chunk read from the socket to receiveQueue and notifies on it.
 * CommReadThread calls receiveFrame to assemble those chunks into frames that start with a 10-byte
 * header, and puts each positive result on responseQueue. sendCommand clears both queues, writes
 * the command in blocks, then polls CcidProtocol.pollResponse until it returns a positive length
 * or responseTimeout runs out. The queues and the timeout are static, so every instance shares
 * them.
 */
package com.cylalix.bluetooth.comm;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetooth.codec.CcidProtocol;
import com.cylalix.bluetooth.codec.HexUtil;
import com.cylalix.bluetooth.codec.ResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

public final class BluetoothCommThread
  extends Thread
{
  public static volatile long responseTimeout = 3000L;
  private static LinkedList<byte[]> pendingQueue = new LinkedList();
  /**
   * Raw chunks in arrival order; its monitor also carries the wait/notify between the two reader
   * threads.
   */
  static LinkedBlockingQueue receiveQueue = new LinkedBlockingQueue();
  public static LinkedBlockingQueue responseQueue = new LinkedBlockingQueue();
  static long receivePollInterval = 10L;
  private boolean alive = true;
  /**
   * Loop condition of both reader threads; a reader failure or close() clears it.
   */
  boolean connected = false;
  private BluetoothSocket mmSocket;
  /**
   * Start of the timeout window: set when waiting for a reply begins and reset by each wait frame;
   * receiveFrame gives up 3 s after it.
   */
  private volatile long lastActivityTime;
  private InputStream mmInStream;
  private OutputStream mmOutStream;
  
  public BluetoothCommThread(BluetoothSocket paramBluetoothSocket)
  {
    this.mmSocket = paramBluetoothSocket;
    // The reader threads start only when both streams were obtained; otherwise connected stays
    // false.
    try
    {
      this.mmInStream = this.mmSocket.getInputStream();
      this.mmOutStream = this.mmSocket.getOutputStream();
      this.connected = true;
      new CommReadThread(this).start();
      new SocketReadThread(this).start();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }
  
  /**
   * Returns -1 if a write fails, otherwise waitForResponse's result. Clearing the queues first
   * keeps leftovers of an earlier exchange from being read as this reply.
   */
  private synchronized int sendCommand(byte[] paramArrayOfByte1, int paramInt, byte[] paramArrayOfByte2)
  {
      receiveQueue.clear();
      responseQueue.clear();
      Log.d("CommThread", "sendData:" + HexUtil.toHexString(paramArrayOfByte1, paramInt));
      if (writeChunks(paramArrayOfByte1, paramInt) < 0) {
        return -1;
      }
      return waitForResponse(paramArrayOfByte2);
    }
  
  private int waitForResponse(byte[] paramArrayOfByte)
  {
    int result = -3;
    int i;
    
    this.lastActivityTime = SystemClock.elapsedRealtime();
      // Loops without sleeping; only a result above 0 ends it early, otherwise -3 is returned once
      // responseTimeout ms have passed.
      while(SystemClock.elapsedRealtime() - this.lastActivityTime <= responseTimeout){
    	  i = CcidProtocol.pollResponse(paramArrayOfByte);
    	  if (i > 0) {
  	        return i;
  	      }
      }
      return result;
  }
  
  // Writes the data to the socket in blocks of at most 106 bytes
  private int writeChunks(byte[] paramArrayOfByte, int size)
  {
	// For size 250, two 106-byte blocks are written and flushed, then the last 38; size 0 writes
	// nothing and returns 0.
	int i=0;
    int length=0;
    try
    {
      for (; size >= 106; this.mmOutStream.flush())
      {
    	this.mmOutStream.write(paramArrayOfByte, i, 106);
    	i+=106;
    	size-=106;
      }
      if (size > 0)
      {
        this.mmOutStream.write(paramArrayOfByte, i, size);
        this.mmOutStream.flush();
      }
      // 0 when every write succeeded; -1 when a write failed.
      return length;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      length = -1;
    }
    return length;
  }
  
  public final void close()
  {
    // Clearing connected ends both reader loops after their current pass; closing the socket also
    // makes a blocked read fail, which stops SocketReadThread.
    this.connected = false;
    if (this.mmSocket != null)
    {
      try
      {
        if (this.mmSocket != null) {
          this.mmSocket.close();
        }
        this.mmSocket = null;
        Log.d("CommThread", "bluetooth socket closed!");
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
  }
  
  @Override
  protected final void finalize()
    throws Throwable
  {
    try
    {
      close();
      return;
    }
    finally
    {
      super.finalize();
    }
  }
  
  public final synchronized int sendCommandWithTimeout(byte[] paramArrayOfByte1, int paramInt, byte[] paramArrayOfByte2, long paramLong)
  {
    // Both methods lock this instance, so the nested call re-enters the same lock.
    responseTimeout = paramLong;
    return sendCommand(paramArrayOfByte1, paramInt, paramArrayOfByte2);
  }
  
  /**
   * Returns the payload length with the header removed, 10 for a stop frame kept whole, -1 when
   * more bytes arrived than the header announced, or -3 on timeout.
   */
  final int receiveFrame(byte[] paramArrayOfByte) {
	int index=0;
    Long startTime;
    synchronized (receiveQueue)
    {
      // Blocks with no time limit until SocketReadThread queues a chunk.
      if (receiveQueue.size() == 0)
      {    
          try
          {
            receiveQueue.wait();
          }
          catch (InterruptedException localInterruptedException1)
          {
            localInterruptedException1.printStackTrace();
          }
        }
    }

    	startTime = SystemClock.elapsedRealtime();
    	while(SystemClock.elapsedRealtime()-startTime<=3000L){
    		index=drainReceiveQueue(paramArrayOfByte, index);
    	    
    		// 10-byte frames with 0x80 at bytes 0 and 7 are wait frames; drop them and restart the timeout
    		while (index>=10 &&(paramArrayOfByte[0] == -128 )
    				&& paramArrayOfByte[7] == -128)
    	    {
    	    	Log.d("CommThread", "处理等待帧!");
    	    	index -= 10;
    	        System.arraycopy(paramArrayOfByte, 10, paramArrayOfByte, 0, index);
    	        lastActivityTime = SystemClock.elapsedRealtime();
    	    }
    		
    		if(index<10){
    			continue;
    		}else{
    			if (index == 10 && (paramArrayOfByte[0] == -128 )
    					&& paramArrayOfByte[7] == -128)
    		    {
    		    	Log.d("CommThread", "comeWaitData:" + HexUtil.toHexString(paramArrayOfByte, index));
    		    	Log.d("CommThread", "处理等待帧!");
    		    	index =10; 
    		    	return index;
    		    }
    			// Byte 0 equal to 0x81 marks a stop frame, which is returned with its 10 bytes
    			// intact.
    			if (index == 10 && paramArrayOfByte[0] == -127)
    		    {
    		    	Log.d("CommThread", "comeStopData:" + HexUtil.toHexString(paramArrayOfByte, index));
    		    	Log.d("CommThread", "处理停止帧!");
    		    	index =10; 
    		    	return index;
    		    }
    			// Example: parseLength gives 20 and 16 bytes are in, so received is 6 and
    			// dataRemain is 14; one more 14-byte chunk makes index 30 and dataRemain 0.
    			int dataRemain,received,dataLength=ResponseParser.parseLength(paramArrayOfByte);
    			received=index-10;
    			dataRemain=dataLength-received;
    			Log.d("CommThread", "responseDL:" + dataLength + "   dataRemain:" + dataRemain+"  index:"+index);
    			while (dataRemain>0){
    				synchronized (receiveQueue)
    			    {
    			    	 try
    			         {
    			    		 if (receiveQueue.size() == 0)
    			    		 { 
    			    			 receiveQueue.wait(3000L);
    			    		 }
    			           }
    			           catch (InterruptedException localInterruptedException1)
    			           {
    			             localInterruptedException1.printStackTrace();
    			           }
    			    }
    				index=drainReceiveQueue(paramArrayOfByte, index);
    				received=index-10;
    				dataRemain=dataLength-received;
    				Log.d("CommThread", "responseDL:" + dataLength + "   dataRemain:" + dataRemain+"  index:"+index);
    				// Measured from lastActivityTime rather than startTime, so a wait frame seen
    				// earlier extends the limit.
    				if(SystemClock.elapsedRealtime()-lastActivityTime>=3000L){
    					Log.d("CommThread", "接收数据3S超时");
    					return  -3;
    				}
    				
    			}
    			if(dataRemain<0){
					Log.e("CommThread", "Calculate dataRemain error!");
					return -1;
				}
    			
				// Strip the 10-byte header and keep only the payload
				Log.d("CommThread", "comeData:" + HexUtil.toHexString(paramArrayOfByte, index));
				System.arraycopy(paramArrayOfByte, 10, paramArrayOfByte, 0, index-10);
				index=index-10;
	            Log.d("CommThread", "RecvData3: " + HexUtil.toHexString(paramArrayOfByte, index) + " Len: " + index);
				return index;
    		}
    		
    	}
    return  -3;
  }
    
  /**
   * Appends whole queued chunks in order from offset sum and returns the new fill level. A chunk
   * that would overflow the buffer stays at the head, so with 2000 of 2048 bytes filled, a
   * 100-byte chunk remains queued and 2000 is returned.
   */
  private static int drainReceiveQueue(byte[] paramArrayOfByte, int sum)
  {
	   synchronized (receiveQueue)
	    {
	      while (receiveQueue.size() > 0)
	      {
	        byte[] peekArray = (byte[])receiveQueue.peek();
	        if ((peekArray == null) || (sum + peekArray.length > paramArrayOfByte.length)) {
	          break;
	        }
	        System.arraycopy(peekArray, 0, paramArrayOfByte, sum, peekArray.length);
	        sum += peekArray.length;
	        receiveQueue.remove();
	      }
	    }
	    return sum;
  }
  
  /**
   * Blocks in read and returns the byte count, or 0 when read returns -1 at end of stream. An
   * IOException is rethrown unchecked so SocketReadThread's catch sees it.
   */
  public final int readFromStream(byte[] paramArrayOfByte)
  {
	  int j,i=0;
	  
	  try {
		j=this.mmInStream.read(paramArrayOfByte);
		if (j > 0)
		{
			Log.d("CommThread", "receive:" + HexUtil.toHexString(paramArrayOfByte, j));
		    i = j;
		}
	} catch (IOException e) {
		throw sneakyThrow(e);
	}

    return i;
  }
  
  @Override
  public final void run()
  {
  }
  
  // Rethrows a checked exception without declaring it, so read failures reach the reader thread
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
