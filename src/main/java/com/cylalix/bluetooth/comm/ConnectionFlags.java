/*
 * Holds one flag; while it is true, BluetoothConnector skips its fallback ways.
 */
package com.cylalix.bluetooth.comm;

public final class ConnectionFlags
{
  private static boolean ready = false;
  
  public static boolean isReady()
  {
    return ready;
  }
}
