// Stands in for the radio link to a Bluetooth SPP card reader: Robolectric's ShadowBluetoothDevice,
// which hands out one socket for createRfcommSocketToServiceRecord only, plus the insecure RFCOMM
// socket the readers' drivers open (zenmeza.qpos.bluetooth.ConnectThread). Each such socket is a
// ShadowBluetoothSocket handed to the reader stand-in attached at the device's address, which then
// plays the far end through the socket's input-stream feeder and output-stream sink.
package zenmeza.qpos.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BluetoothDevice.class)
public class ShadowSppBluetoothDevice extends ShadowBluetoothDevice {

	/** The far end of an SPP link: it gets each socket opened to its address. */
	public interface Peer {
		void serve(BluetoothSocket socket);
	}

	static final Map<String, Peer> peers = new ConcurrentHashMap<String, Peer>();

	@RealObject
	private BluetoothDevice device;

	public static void attach(String address, Peer peer) {
		peers.put(address, peer);
	}

	public static void detach(String address) {
		peers.remove(address);
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create", ClassParameter.from(BluetoothDevice.class, device));
		Peer peer = peers.get(device.getAddress());
		if (peer != null) {
			peer.serve(socket);
		}
		return socket;
	}

	/** The secure socket (the BBPOS driver's ConnectThread): a fresh one for an attached peer, else Robolectric's. */
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws java.io.IOException {
		return peers.containsKey(device.getAddress()) ? createInsecureRfcommSocketToServiceRecord(uuid)
				: super.createRfcommSocketToServiceRecord(uuid);
	}
}
