/*
 * Listens for Bluetooth broadcasts and records two events as flags on the CommBluetooth passed to
 * its constructor. A found device whose address matches that object's mCurrentDevice sets
 * bfinddevice, and an ACL disconnect sets isACL_DISCONNECTED. Any exception raised while handling
 * an intent is swallowed.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class BluetoothReceiver extends BroadcastReceiver{
	public CommBluetooth commBluetooth;
	BluetoothReceiver(CommBluetooth commBluetooth)
	{
		this.commBluetooth = commBluetooth;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) 
			{   
				BluetoothDevice device = null;  
				Log.v(commBluetooth.TAG, "### BT BluetoothDevice.ACTION_FOUND ##");
				device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) 
				{
					Log.v(commBluetooth.TAG, "Name : "+device.getName() + " Address: "+device.getAddress());
					if(device.getAddress().equals(commBluetooth.mCurrentDevice.getAddress()))
					{
						commBluetooth.bfinddevice = true;
					}
	        	}
			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) 
			{   
				// Set for any device's ACL disconnect, not only mCurrentDevice; connectsocket
				// clears it again after a successful connect.
				commBluetooth.isACL_DISCONNECTED=true;
			}
		}
		catch(Exception e)
		{
			
		}
	}
}
