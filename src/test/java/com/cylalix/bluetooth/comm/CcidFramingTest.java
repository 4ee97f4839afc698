package com.cylalix.bluetooth.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.cylalix.ble.BleDevice;
import com.cylalix.bluetooth.codec.CcidProtocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The 6F/80/81 framing of the SPP link, fed frame by frame from the socket's far end. */
@RunWith(RobolectricTestRunner.class)
public class CcidFramingTest {

	static final byte[] APDU = { (byte) 0x80, 0x70, 0x00, 0x01, 0x00 };
	BluetoothCommThread comm;
	InputStream sink;
	OutputStream feeder;
	InputStream input;

	@Before
	public void setUp() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:15:83:20:71:24");
		BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
				ClassParameter.from(BluetoothDevice.class, device));
		socket.connect();
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		sink = shadow.getOutputStreamSink();
		feeder = shadow.getInputStreamFeeder();
		input = socket.getInputStream();
		comm = new BluetoothCommThread(socket);
	}

	/**
	 * The read queue is static: a closed link's frame thread still waiting on it would take the next
	 * test's bytes, so it is woken and run out of its 3000 ms before the next test.
	 */
	@After
	public void tearDown() throws Exception {
		comm.close();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			while (t.getName().equals("CCIDThread") && t.isAlive()) {
				synchronized (BluetoothCommThread.receiveQueue) {
					BluetoothCommThread.receiveQueue.notifyAll();
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
				t.join(10);
			}
		}
	}

	/** The command goes out behind its 6F header; the reply comes back split, after a wait frame and a card-in notification. */
	@Test
	public void replyIsFoundBehindWaitsAndNotificationsAcrossReads() throws Exception {
		byte[] reply = new byte[300];
		Future<Integer> len = send(reply);
		byte[] sent = new byte[15];
		for (int n = 0; n < sent.length;) {
			n += sink.read(sent, n, sent.length - n);
		}
		assertArrayEquals(hex("6F05000000100000000080700001 00".replace(" ", "")), sent);
		feed(hex("80000000000000800000"));
		feed(hex("800200000000000000005002"));
		feed(hex("80050000000000"));
		feed(hex("0000000601029000"));
		assertEquals(5, wait(len).intValue());
		assertArrayEquals(hex("0601029000"), Arrays.copyOf(reply, 5));
	}

	/** A frame with more bytes than its header announces is dropped, and the exchange times out (-3). */
	@Test
	public void frameLongerThanAnnouncedIsDropped() throws Exception {
		Future<Integer> len = send(new byte[300]);
		sink.read(new byte[15]);
		feed(hex("80020000000000000000900000"));
		assertEquals(-3, wait(len).intValue());
	}

	/** A write that fails because the link dropped is an error (-1), not a timeout (-3). */
	@Test
	public void failedWriteIsAnErrorNotATimeout() throws Exception {
		sink.close();
		assertEquals(-1, wait(send(new byte[300])).intValue());
	}

	/** Over BLE, cancel from another thread ends a transmit still waiting for its reply (-3) before that reply's timeout. */
	@Test
	public void bleCancelEndsATransmitWaitingForItsReply() throws Exception {
		final BleDevice ble = new BleDevice();
		BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:15:83:20:71:25"));
		ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
		shadowGatt.setGattCallback((BluetoothGattCallback) ReflectionHelpers.getField(ble, "gattCallback"));
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		new BluetoothGattService(UUID.randomUUID(), 0).addCharacteristic(write);
		ReflectionHelpers.setField(ble, "gatt", gatt);
		ReflectionHelpers.setField(ble, "writeCharacteristic", write);
		ReflectionHelpers.setField(ble, "connected", true);
		ReflectionHelpers.setField(ble, "servicesReady", true);
		Future<Integer> sent = Executors.newSingleThreadExecutor().submit(new Callable<Integer>() {
			public Integer call() {
				return ble.transmit(APDU, APDU.length, new byte[300], 3000L);
			}
		});
		while (shadowGatt.getLatestWrittenBytes() == null) {
			Thread.sleep(10);
		}
		Future<Boolean> cancelled = Executors.newSingleThreadExecutor().submit(new Callable<Boolean>() {
			public Boolean call() {
				return ble.cancel();
			}
		});
		for (int i = 0; i < 100 && !sent.isDone(); i++) {
			Thread.sleep(10); // the clock stands still, so the 3000 ms reply timeout cannot run out
		}
		boolean endedByCancel = sent.isDone();
		while (!cancelled.isDone()) {
			idle(10);
		}
		assertTrue(endedByCancel);
		assertEquals(-3, sent.get().intValue());
	}

	Future<Integer> send(final byte[] reply) {
		return Executors.newSingleThreadExecutor().submit(new Callable<Integer>() {
			public Integer call() {
				byte[] frame = CcidProtocol.wrapCommand(APDU, APDU.length);
				return comm.sendCommandWithTimeout(frame, frame.length, reply, 3000L);
			}
		});
	}

	/** One frame, then waits until the driver has taken it off the socket and out of its read queue. */
	void feed(byte[] b) throws Exception {
		feeder.write(b);
		feeder.flush();
		do {
			idle(50);
		} while (input.available() > 0 || !BluetoothCommThread.receiveQueue.isEmpty());
	}

	static Integer wait(Future<Integer> f) throws Exception {
		while (!f.isDone()) {
			idle(10);
		}
		return f.get();
	}

	static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	static byte[] hex(String s) {
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}
}
