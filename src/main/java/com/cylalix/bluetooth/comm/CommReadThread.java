/*
 * A consumer thread that turns queued socket chunks into frames. It calls receiveFrame again and
 * again with a fresh 2048-byte buffer, copies each positive result into an exact-size array on
 * responseQueue and drops negative results. Any exception clears connected, which ends both reader
 * loops.
 */
package com.cylalix.bluetooth.comm;

final class CommReadThread
  extends Thread
{
  final BluetoothCommThread comm;
  
  CommReadThread(BluetoothCommThread paramBluetoothCommThread)
  {
    this.comm = paramBluetoothCommThread;
    setName("CCIDThread");
  }
  
  @Override
  public final void run()
  {
    while (this.comm.connected)
    {
      byte[] peekArray = new byte[2048];
      try
      {
        int frameLength = this.comm.receiveFrame(peekArray);
        if (frameLength > 0)
        {
          if (frameLength < 0) {
            throw new IllegalArgumentException();
          }
          byte[] dbuf = new byte[frameLength];
          System.arraycopy(peekArray, 0, dbuf, 0, Math.min(frameLength, 2048));
          BluetoothCommThread.responseQueue.add(dbuf);
        }
        try
        {
          sleep(10L);
        }
        catch (InterruptedException interrupted)
        {
          interrupted.printStackTrace();
        }
        continue;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        this.comm.connected = false;
      }
    }
  }
}
