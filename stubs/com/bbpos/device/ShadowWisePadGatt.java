// Stands in for the BLE radio link to the WisePad reader: Robolectric's ShadowBluetoothGatt (register it with
// @Config(shadows = ShadowWisePadGatt.class)), whose connections to a device that has a WisePadReader attached
// reach the reader's GATT peripheral: service FFA0 with FFA1 (write) and FFA2 (notify, CCC 2902). The peripheral
// accepts the connection, every value the host writes to FFA1 goes to the reader, and what the reader sends goes
// back to the host's callback as FFA2 notifications of at most 20 bytes, once the host has enabled them in the CCC.
package com.bbpos.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowWisePadGatt extends ShadowBluetoothGatt {

	static final UUID SERVICE = UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
	static final UUID WRITE = UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
	static final UUID NOTIFY = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	@RealObject
	private BluetoothGatt gatt;
	private final Written written = new Written();
	private BluetoothGattCharacteristic notify;

	/** Makes the reader reachable over BLE at address: each GATT connection to it reaches the reader. */
	public static void attach(String address, final WisePadReader reader) {
		ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		device.setGattConnectionInterceptor(gatt -> ((ShadowWisePadGatt) Shadow.extract(gatt)).accept(reader));
	}

	/** The peripheral's side of a new connection: its service, the reader on the link, then the connection reported. */
	private void accept(WisePadReader reader) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		addDiscoverableService(service);
		allowCharacteristicNotification(notify);
		reader.serve(written, new Notifier(), () -> isConnected() && !isClosed());
		new Handler(Looper.getMainLooper()).post(() -> notifyConnection(gatt.getDevice().getAddress()));
	}

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		byte[] value = characteristic.getValue();
		boolean sent = super.writeCharacteristic(characteristic);
		if (sent && characteristic.getUuid().equals(WRITE)) {
			written.add(value);
		}
		return sent;
	}

	/** What the host wrote to FFA1, as the reader reads it. */
	private static final class Written extends InputStream {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		synchronized void add(byte[] b) {
			bytes.write(b, 0, b.length);
		}

		@Override
		public synchronized int available() {
			return bytes.size();
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) {
			byte[] all = bytes.toByteArray();
			int n = Math.min(len, all.length);
			System.arraycopy(all, 0, b, off, n);
			bytes.reset();
			bytes.write(all, n, all.length - n);
			return n;
		}

		@Override
		public int read() {
			byte[] one = new byte[1];
			return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
		}
	}

	/** What the reader sends, as FFA2 notifications to the host's callback. */
	private final class Notifier extends OutputStream {
		@Override
		public void write(byte[] b, int off, int len) {
			if (!Arrays.equals(notify.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				return;
			}
			for (int i = off; i < off + len; i += 20) {
				byte[] part = Arrays.copyOfRange(b, i, Math.min(i + 20, off + len));
				notify.setValue(part);
				getGattCallback().onCharacteristicChanged(gatt, notify, part);
			}
		}

		@Override
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}
	}
}
