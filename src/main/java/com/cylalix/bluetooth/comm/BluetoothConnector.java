/*
 * Opens an RFCOMM connection to one Bluetooth device, using up to four ways of creating the
 * socket: insecure or secure, each either by the Serial Port Profile UUID or through reflection on
 * a fixed channel. The constructor unpacks the preferred way and the channel from one int into
 * static fields, and call() tries that way first. If it fails and ConnectionFlags.isReady() is
 * false, call() tries the other three in a fixed order and stores the way that worked in
 * connectWay. Each way returns a connected socket or null, so call() returns null when every
 * attempt fails.
 */
package com.cylalix.bluetooth.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class BluetoothConnector
  implements Callable<BluetoothSocket>
{
  /**
   * The standard Serial Port Profile UUID, used by the two UUID ways.
   */
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * Static, so every connector shares it. 1 is insecure UUID, 2 secure UUID, 3 insecure reflection
   * and 4 secure reflection; call() overwrites it with the way that succeeded.
   */
  private static int connectWay = 0;
  /**
   * RFCOMM channel for the reflection ways; it keeps its last accepted value when a new one is
   * rejected.
   */
  private static int channel = 5;
  private BluetoothAdapter adapter;
  private BluetoothDevice device = null;
  private BluetoothSocket socket = null;
  
  public BluetoothConnector(BluetoothDevice paramBluetoothDevice, int paramInt)
  {
    this.adapter = BluetoothAdapter.getDefaultAdapter();
    this.device = paramBluetoothDevice;
    // Low nibble selects the connect way, the remaining bits the RFCOMM channel
    connectWay = 0xF & paramInt;
    // Example: 0x53 gives way 3 and channel 5. For 0x02 the way is 2 and the channel part is 0,
    // which is out of range, so channel keeps its previous value (5 at start).
    paramInt >>= 4;
    if ((paramInt <= 12) && (paramInt > 0))
    {
      channel = paramInt;
    }
    else
    {
      Log.d("ConnectCallable", "信道超出正常范围:" + paramInt + "采用默认信道:" + channel);
    }
    Log.d("ConnectCallable", "初始化连接方式:" + connectWay + " 信道:" + channel);
  }
  
  /**
   * Calls createInsecureRfcommSocket(int) through reflection to connect straight to channel,
   * without the UUID lookup. Reflection failures propagate to the caller. A failed connect closes
   * the socket, waits 5 s and returns null; any exception raised there, including an interrupted
   * sleep, is only logged.
   */
  private BluetoothSocket connectInsecureReflect()
    throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    BluetoothSocket socket = null;
    // Discovery is cancelled because a running scan slows the connect.
    this.adapter.cancelDiscovery();
    // getMethod searches the device's runtime class; if the method is absent,
    // NoSuchMethodException leaves through call().
    socket = (BluetoothSocket)this.device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { Integer.TYPE }).invoke(this.device, new Object[] { Integer.valueOf(channel) });
    Log.e("ConnectCallable", "new method for creating socket");
    if (socket == null)
    {
      Log.e("ConnectCallable", "Bluetooth Socket is null!");
      socket = null;
    }
    else
    {
      try
      {
        this.adapter.cancelDiscovery();
        socket.connect();
      }
      catch (Exception e)
      {
        Log.e("ConnectCallable", "connect to " + this.device + " failed using Insure bonding port.");
        e.printStackTrace();
        try
        {
          socket.close();
          Thread.sleep(5000L);
        }
        catch (Exception e2)
        {
          Log.d("ConnectCallable", "unable close socket during connect failed, " + e2);
        }
        socket = null;
      }
    }
    return socket;
  }
  
  /**
   * Same as the insecure reflection way, but uses createRfcommSocket(int). Only IOException is
   * caught, so an interrupted 5 s sleep after a failed connect leaves as InterruptedException.
   */
  private BluetoothSocket connectSecureReflect()
    throws IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    BluetoothSocket socket = null;
    this.adapter.cancelDiscovery();
    socket = (BluetoothSocket)this.device.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE }).invoke(this.device, new Object[] { Integer.valueOf(channel) });
    Log.e("ConnectCallable", "new method for creating socket");
    if (socket == null)
    {
      Log.e("ConnectCallable", "Bluetooth Socket is null!");
      socket = null;
    }
    else
    {
      try
      {
        this.adapter.cancelDiscovery();
        socket.connect();
      }
      catch (IOException e)
      {
        Log.d("ConnectCallable", "connect to " + this.device + " failed using secure bonding port");
        e.printStackTrace();
        try
        {
          socket.close();
          Thread.sleep(5000L);
        }
        catch (IOException e2)
        {
          Log.d("ConnectCallable", "unable close socket during connect failed, " + e2);
        }
        socket = null;
      }
    }
    return socket;
  }
  
  private BluetoothSocket connectInsecureUuid()
    throws IOException
  {
    BluetoothSocket socket = null;
    // createInsecureRfcommSocketToServiceRecord exists from API level 10; on older systems nothing
    // is tried and null is returned.
    if (Build.VERSION.SDK_INT >= 10)
    {
      this.adapter.cancelDiscovery();
      // Insecure sockets skip authentication and do not require the link to be encrypted.
      socket = this.device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
      Log.e("ConnectCallable", "new method for creating socket");
      if (socket == null) {
        Log.e("ConnectCallable", "Bluetooth Socket is null!");
      }
      else
      {
        try
        {
          this.adapter.cancelDiscovery();
          // connect() blocks until it connects or fails; a failure is turned into a null return
          // after the socket is closed.
          socket.connect();
        }
        catch (IOException e)
        {
          Log.d("ConnectCallable", "connect to " + this.device + "failedusing insecure bonding UUID");
          e.printStackTrace();
          try
          {
            socket.close();
          }
          catch (IOException e2)
          {
            Log.d("ConnectCallable", "unable close socket during connect failed, " + e2);
          }
          socket=null;
        }
      }
    }
    
    return socket;
  }
  
  /**
   * Secure counterpart of the insecure UUID way, with no API-level check and no pause after a
   * failed connect.
   */
  private BluetoothSocket connectSecureUuid()
    throws IOException
  {
    BluetoothSocket socket = null;
    this.adapter.cancelDiscovery();
    // A secure socket needs an authenticated, encrypted link, which may require pairing.
    socket = this.device.createRfcommSocketToServiceRecord(SPP_UUID);
    Log.e("ConnectCallable", "new method for creating socket");
    if (socket == null) {
      Log.e("ConnectCallable", "Bluetooth Socket is null!");
    }
    else
    {
      try
      {
        this.adapter.cancelDiscovery();
        socket.connect();
      }
      catch (IOException e)
      {
        Log.d("ConnectCallable", "connect to " + this.device + "failedusing secure bonding UUID");
        e.printStackTrace();
        try
        {
          socket.close();
        }
        catch (IOException e2)
        {
          Log.d("ConnectCallable", "unable close socket during connect failed, " + e2);
        }
        socket=null;
      }
    }
    
    return socket;
  }
  
  /**
   * Returns the connected socket or null. When the preferred way fails, 0 or 1 falls back to 2, 3,
   * 4; 2 falls back to 1, 3, 4; 3 to 1, 2, 4; and 4 to 1, 2, 3. Values 5 to 15 match no branch, so
   * nothing is tried.
   */
  @Override
  public final BluetoothSocket call()
    throws IOException, IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    BluetoothSocket MmSocket = null;
    // 0 tries the same sequence as 1. Fallbacks run only while isReady() is false; when it is
    // true, a failed preferred way ends the call with null.
    if (connectWay == 0)
    {
      this.socket = connectInsecureUuid();
      if (this.socket != null)
      {
        Log.d("ConnectCallable", "way 1");
        // Recording the way that worked makes the next call() start with it, unless a new
        // connector's constructor resets connectWay first.
        connectWay = 1;
        MmSocket = this.socket;
      }
      else if (!ConnectionFlags.isReady())
      {
    	 this.socket = connectSecureUuid();
         if (this.socket != null)
         {
           Log.d("ConnectCallable", "way 2");
           connectWay = 2;
           MmSocket = this.socket;
         }
         else
         {
           this.socket = connectInsecureReflect();
           if (this.socket != null)
           {
             Log.d("ConnectCallable", "way 3");
             connectWay = 3;
             MmSocket = this.socket;
           }
           else
           {
        	 this.socket = connectSecureReflect();
             if (this.socket != null)
             {
               Log.d("ConnectCallable", "way 4");
               connectWay = 4;
               MmSocket = this.socket;
             }
           }
         }
      }
    }
    else if (connectWay == 1)
    {
      Log.d("ConnectCallable", "way 1 type 1");
      this.socket = connectInsecureUuid();
      if (this.socket != null)
      {
        Log.d("ConnectCallable", "way 1");
        connectWay = 1;
        MmSocket = this.socket;
      }
      else if (!ConnectionFlags.isReady())
      {
    	 this.socket = connectSecureUuid();
         if (this.socket != null)
         {
           Log.d("ConnectCallable", "way 2");
           connectWay = 2;
           MmSocket = this.socket;
         }
         else
         {
           this.socket = connectInsecureReflect();
           if (this.socket != null)
           {
             Log.d("ConnectCallable", "way 3");
             connectWay = 3;
             MmSocket = this.socket;
           }
           else
           {
        	 this.socket = connectSecureReflect();
             if (this.socket != null)
             {
               Log.d("ConnectCallable", "way 4");
               connectWay = 4;
               MmSocket = this.socket;
             }
           }
         }
      }
      return MmSocket;
    }
    else if (connectWay == 2)
    {
      Log.d("ConnectCallable", "way 2 type 2");
      this.socket = connectSecureUuid();
      if (this.socket != null)
      {
        Log.d("ConnectCallable", "way 2");
        MmSocket = this.socket;
        connectWay = 2;
      }
      else if (!ConnectionFlags.isReady())
      {
    	this.socket = connectInsecureUuid();
        if (this.socket != null)
        {
          Log.d("ConnectCallable", "way 1");
          connectWay = 1;
          MmSocket = this.socket;
        }
        else
        {
          this.socket = connectInsecureReflect();
          if (this.socket != null)
          {
            Log.d("ConnectCallable", "way 3");
            connectWay = 3;
            MmSocket = this.socket;
          }
          else
          {
            this.socket = connectSecureReflect();
            if (this.socket != null)
            {
              Log.d("ConnectCallable", "way 4");
              connectWay = 4;
              MmSocket = this.socket;
            }
          }
        }
      }
    }
    else if (connectWay == 3)
    {
      Log.d("ConnectCallable", "way 3 type 3");
      this.socket = connectInsecureReflect();
      if (this.socket != null)
      {
        Log.d("ConnectCallable", "way 3");
        connectWay = 3;
        MmSocket = this.socket;
      }
      else if (!ConnectionFlags.isReady())
      {
    	  this.socket = connectInsecureUuid();
          if (this.socket != null)
          {
            Log.d("ConnectCallable", "way 1");
            connectWay = 1;
            MmSocket = this.socket;
          }
          else
          {
        	this.socket = connectSecureUuid();
            if (this.socket != null)
            {
              Log.d("ConnectCallable", "way 2");
              connectWay = 2;
              MmSocket = this.socket;
            }
            else
            {
              this.socket = connectSecureReflect();
              if (this.socket != null)
              {
                Log.d("ConnectCallable", "way 4");
                connectWay = 4;
                MmSocket = this.socket;
              }
            }
          }
      }
    }
    else if (connectWay == 4)
    {
      Log.d("ConnectCallable", "way 4 type 4");
      this.socket = connectSecureReflect();
      if (this.socket != null)
      {
        Log.d("ConnectCallable", "way 4");
        connectWay = 4;
        MmSocket = this.socket;
      }
      else if (!ConnectionFlags.isReady())
      {
        this.socket = connectInsecureUuid();
        if (this.socket != null)
        {
          Log.d("ConnectCallable", "way 1");
          connectWay = 1;
          MmSocket = this.socket;
        }
        else
        {
        	this.socket = connectSecureUuid();
            if (this.socket != null)
            {
              Log.d("ConnectCallable", "way 2");
              connectWay = 2;
              MmSocket = this.socket;
            }
            else
            {
               this.socket = connectInsecureReflect();
               if (this.socket != null)
               {
                 Log.d("ConnectCallable", "way 3");
                 connectWay = 3;
                 MmSocket = this.socket;
               }
            }
        }
      }
    }
    return MmSocket;
  }
}
