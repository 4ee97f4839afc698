/*
 * Collects Bluetooth discovery results into the controller's shared pendingItems list, keeping one
 * entry per address.
 */
package com.cylalix.d.reader;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//蓝牙设备广播监听器
final class DeviceFoundReceiver extends BroadcastReceiver {
	private final DeviceController reader;
	
	DeviceFoundReceiver(DeviceController reader){
		this.reader=reader;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(BluetoothDevice.ACTION_FOUND)){
			BluetoothDevice found=(BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			System.out.println("扫描到设备:"+found.getName());
			// While pendingItems is null, found devices are dropped.
			if(reader.pendingItems!=null){
				// Addresses are compared ignoring case: a matching entry without a name is
				// replaced by the new device, a named one is kept, and an unseen address is
				// appended.
				for (int i = 0; i < reader.pendingItems.size(); i++) {
					//如果搜索到同样的设备，检测该设备是否已有名称，名称已有则丢弃，否则替换列表中的记录
					if (reader.pendingItems.get(i).getAddress().equalsIgnoreCase(found.getAddress())) {
						if(reader.pendingItems.get(i).getName()==null||reader.pendingItems.get(i).getName().trim().length()==0){
							reader.pendingItems.set(i, found);
							return;
						}
						
						return;
					}
				}
				
				reader.pendingItems.add(found);
			}
		}
	}
	
}
