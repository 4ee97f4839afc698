/*
 * A producer thread that blocks reading the socket, copies each read into an exact-size array and
 * appends it to receiveQueue. The add and the notifyAll happen while it holds the queue's monitor,
 * which wakes receiveFrame in CommReadThread. Any exception, including a read failure, clears
 * connected and ends this thread.
 */
package com.cylalix.bluetooth.comm;

import java.util.concurrent.LinkedBlockingQueue;

final class SocketReadThread
  extends Thread
{
  final BluetoothCommThread comm;
  
  SocketReadThread(BluetoothCommThread paramBluetoothCommThread)
  {
    this.comm = paramBluetoothCommThread;
    setName("receiveThread");
  }
  
  @Override
  public final void run()
  {
	  while(this.comm.connected)
      {
        byte[] peekArray = new byte[2048];
        try
        {
          int receiveCount = this.comm.readFromStream(peekArray);
          LinkedBlockingQueue receiveQueue = BluetoothCommThread.receiveQueue;
          synchronized (receiveQueue)
          {
            if (receiveCount < 0) {
              throw new IllegalArgumentException();
            }
            byte[] dbuff = new byte[receiveCount];
            System.arraycopy(peekArray, 0, dbuff, 0, Math.min(receiveCount, 2048));
            BluetoothCommThread.receiveQueue.add(dbuff);
            BluetoothCommThread.receiveQueue.notifyAll();
          }
          try
          {
            // The pause comes from the shared receivePollInterval, 10 ms by default.
            sleep(BluetoothCommThread.receivePollInterval);
          }
          catch (InterruptedException interrupted)
          {
            interrupted.printStackTrace();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          this.comm.connected = false;
          return;
        }
      }
  }
}
