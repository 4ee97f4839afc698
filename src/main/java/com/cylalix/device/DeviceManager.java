/*
 * Wraps one backend Device chosen by name in open and forwards transmit, connect, disconnect and
 * cancel to it. open first disconnects and drops any current backend. It then builds an audio,
 * classic Bluetooth, BLE or USB backend from the first argument and returns that backend's init
 * result. Without a backend, transmit returns noDeviceError and the other calls return false.
 */
package com.cylalix.device;

import android.content.Context;
import android.os.Build;

import com.cylalix.audio.agent.AudioManager2;
import com.cylalix.audio.agent.IcbcAudioDevice;
import com.cylalix.ble.BleDevice;
import com.cylalix.bluetooth.manage.BluetoothManager;
import com.cylalix.core.api.Device;
import com.cylalix.usb.monitor.UsbMonitor;

public class DeviceManager implements Device {
    private Device device = null;
    private Context context = null;
    /**
     * Returned by transmit while open has not produced a backend.
     */
    private static int noDeviceError = -15;

    @Override
    public int transmit(byte[] apdu, int apduLen, byte[] recvBuffer, long time) {
        int result = -1;
        if (device != null) {
            result = device.transmit(apdu, apduLen, recvBuffer, time);
        } else {
            result = noDeviceError;
        }
        return result;
    }

    public Boolean open(Context context,Object... objs) {
      if (device != null) {
        device.disconnect();
        device = null;
      }
      this.context = context;
        
      // With no arguments the old backend is already gone and nothing replaces it.
      if ((objs == null) || (objs.length == 0) ){
        return false;
      }
      
      if ("AudioDevice".equals(objs[0])) {
        if(objs.length >= 2) {
          Object driverType = objs[1];
          // The optional second argument ICBC_DRIVER picks IcbcAudioDevice; anything else falls
          // back to AudioManager2.
          if (driverType != null && driverType.equals("ICBC_DRIVER")) {
              device = new IcbcAudioDevice();
          }
        }
        if (null == device) {
            device = new AudioManager2();  
        }
        
        // The backend's init result is cast to Boolean, so it must return one.
        return (Boolean)device.init(context,"");

      } else if ("BlueToothDevice".equals(objs[0])) {
        device = new BluetoothManager();

        return (Boolean)device.init(context,objs);
      } else if ("BleDevice".equals(objs[0])) {
        int systemVersion = Build.VERSION.SDK_INT;
        String systemSrcVersion = Build.VERSION.RELEASE;
        System.out.println("检测到Android SDK版本号:" + systemVersion + "\n系统版本:" + systemSrcVersion);
      	// The Android BLE APIs need API level 18, so older systems are refused and device stays
      	// null.
      	if(systemVersion < 18) {
      		System.out.println("当前系统版本不支持BLE");
      		return false;
      	}
        device = new BleDevice();

        return (Boolean)device.init(context,"");
      } else if ("USBDevice".equals(objs[0])) {
        device = new UsbMonitor();
        return (Boolean)device.init(context, objs);
      }
      // An unknown backend name also leaves device null.
      return false;
  }

  public Object getDevice() {
    return device;
  }

  @Override
  public Object init(Object context, Object[] objs) {
      return this.open((Context)context ,objs);
  }

  @Override
  public boolean connect(Object mac) {
    boolean result = false;
    if(device != null){
      result = device.connect(mac);
    }
    return result ;
  }

  @Override
  public boolean disconnect() {
    boolean result = false;
    if(device != null){
      result = device.disconnect();
    }
    return result ;
  }

  @Override
  public boolean cancel() {
      boolean result = false;
      if (device != null) {
          result = device.cancel();
      }
      return result ;
  }
}
