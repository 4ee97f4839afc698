// Stands in for the USB host link to a CCID card reader: Robolectric's ShadowUsbManager, whose openDevice hands
// out a fresh ShadowUsbDeviceConnection each call, plus handing that connection to the reader stand-in attached
// at the device's name, which then plays the far end through the connection's outgoing-data stream (the
// phone's bulk OUT transfers) and writeIncomingData (what the phone's queued bulk IN request reads).
package com.cylalix.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowCcidUsbManager extends ShadowUsbManager {

	/** The far end of a USB link: it gets each connection opened to its device. */
	public interface Peer {
		void serve(UsbDeviceConnection connection);
	}

	static final Map<String, Peer> peers = new ConcurrentHashMap<String, Peer>();

	public static void attach(String deviceName, Peer peer) {
		peers.put(deviceName, peer);
	}

	public static void detach(String deviceName) {
		peers.remove(deviceName);
	}

	@Implementation
	@Override
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		UsbDeviceConnection connection = super.openDevice(device);
		Peer peer = peers.get(device.getDeviceName());
		if (peer != null) {
			peer.serve(connection);
		}
		return connection;
	}
}
