// Stands in for the TY card reader (PIN-pad reader and swipe head) at the far end of its Bluetooth SPP link,
// playing the reader's side of the protocol com.cylalix speaks: host frames 6F | len(2, LE) | 7 header bytes |
// APDU, the 10-byte abort 72…; reader frames 80 | len(4, LE) | 5 header bytes | reply, 10-byte waits with
// byte 7 = 80 while the customer swipes or types, card-in/out notifications 50 02 / 50 03 in an 80 frame,
// and 81… answering an abort. The APDUs are the ones com.cylalix.device.model.DeviceType defines (class 80):
// 50 read card (amount, time, mode) → type byte + TLV of the card under the TDK, 52 PIN on its keypad /
// 54, 56 PIN field from the phone → ISO-0 PIN block under the PIK, 58 MAC (ANSI X9.9 under the MAK),
// 5A confirm, 5C work keys (P1 1 TDK, 2 PIK, 3 MAK; key | 4-byte check value), 5E disconnect,
// 70 queries (P2 1 serial → tag 06, 2 PN → tag 03, 3 sub-application parameters). It tells the phone the
// link is up or down with the ACL broadcasts the system would send. Plugged in over USB instead, it is a CCID
// device (interface class 0B, one bulk endpoint each way) speaking the same frames, each reply one bulk IN
// transfer the size of the phone's 1024-byte request, with no card-in notification (a CCID device has no room
// for one on its bulk pipe); it answers the slot power-on (62) with an empty data block.
// Over the audio jack TyAudioJack carries its bare APDUs and replies (exchange).
package com.cylalix.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import com.cylalix.usb.ShadowCcidUsbManager;

import zenmeza.qpos.device.ShadowSppBluetoothDevice;

public class TyReader implements ShadowSppBluetoothDevice.Peer, ShadowCcidUsbManager.Peer {
	public final String serial, pn;
	private final String pan, track2, pin, expiry;
	private final boolean chip;
	private byte[] tdk, pik, mak;
	/** How long the customer takes to present the card; -1: never. */
	public volatile long cardDelayMs = 1200;
	/** The chip card is pulled out while it is read. */
	public volatile boolean pullOut;
	/** Answers nothing at all. */
	public volatile boolean silent;
	/** What the phone asked for: the last read's P2, amount, mode; an abort seen; a confirm seen. */
	public volatile int lastP2 = -1, lastMode = -1;
	public volatile String lastAmount;
	public volatile boolean aborted, confirmed;
	private Thread link;

	private BluetoothSocket socket;
	private ShadowUsbDeviceConnection usb;
	private Object request;
	private final android.content.Context context = RuntimeEnvironment.getApplication();
	private InputStream sink;
	private OutputStream feeder;
	private final ByteArrayOutputStream got = new ByteArrayOutputStream();

	/** serial as hex, pn as text; the card: pan, track 2 ('=' separator), PIN, expiry YYMM, chip or stripe. */
	public TyReader(String address, String serial, String pn, String pan, String track2, String pin, String expiry,
			boolean chip) {
		this.serial = serial;
		this.pn = pn;
		this.pan = pan;
		this.track2 = track2;
		this.pin = pin;
		this.expiry = expiry;
		this.chip = chip;
		ShadowSppBluetoothDevice.attach(address, this);
	}

	@Override
	public void serve(final BluetoothSocket s) {
		final ShadowBluetoothSocket shadow = Shadow.extract(s);
		link = new Thread("TY reader stand-in") {
			@Override
			public void run() {
				try {
					socket = s;
					sink = shadow.getOutputStreamSink();
					feeder = shadow.getInputStreamFeeder();
					for (int i = 0; i < 500 && !s.isConnected(); i++) {
						Thread.sleep(10);
					}
					acl(BluetoothDevice.ACTION_ACL_CONNECTED);
					while (s.isConnected()) {
						byte[] frame = nextFrame(0);
						if (frame != null && !silent) {
							answer(frame);
						}
					}
				} catch (Exception e) {
					// link closed
				}
				acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			}
		};
		link.start();
	}

	/** Waits for the closed Bluetooth link's disconnect broadcast and delivers it, so that it lands before the test ends. */
	public void awaitUnlinked() throws InterruptedException {
		if (link != null) {
			link.join(5000);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Plugs the reader in over USB under the given device name, permission granted. */
	public UsbDevice plugUsb(String deviceName) {
		UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
		ccid.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
		config.setInterfaces(new Parcelable[] { ccid });
		UsbDevice device = new UsbDevice.Builder(deviceName, 0, 0, 0, 0, 0, "TY", pn, "1.0",
				new UsbConfiguration[] { config }, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
		ShadowCcidUsbManager.attach(deviceName, this);
		ShadowUsbManager manager = Shadow.extract(context.getSystemService(UsbManager.class));
		manager.addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Override
	public void serve(UsbDeviceConnection c) {
		final ShadowUsbDeviceConnection shadow = Shadow.extract(c);
		Thread t = new Thread("TY reader stand-in (USB)") {
			@Override
			public void run() {
				try {
					while (ReflectionHelpers.getField(shadow, "outgoingDataPipedInputStream") == null) {
						Thread.sleep(10);
					}
					usb = shadow;
					feeder = new OutputStream() {
						@Override
						public void write(int b) {
							write(new byte[] { (byte) b }, 0, 1);
						}

						@Override
						public void write(byte[] f, int off, int len) {
							shadow.writeIncomingData(Arrays.copyOf(Arrays.copyOfRange(f, off, off + len), 1024));
						}
					};
					while (true) {
						byte[] frame = nextFrame(0);
						if (frame != null && !silent) {
							answer(frame);
						}
					}
				} catch (Exception e) {
					// link closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private boolean linked() {
		return socket != null ? socket.isConnected() : usb != null;
	}

	private void acl(String action) {
		context.sendBroadcast(new Intent(action)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, socket.getRemoteDevice()));
	}

	/** The next whole host frame, waiting up to waitMs (0: 10 ms at a time while linked); null if none. */
	private byte[] nextFrame(long waitMs) throws Exception {
		long end = System.currentTimeMillis() + waitMs;
		do {
			if (usb != null) {
				// each exchange claims the interface again, which gives the connection a new bulk OUT pipe
				sink = ReflectionHelpers.getField(usb, "outgoingDataPipedInputStream");
			}
			int n = sink.available();
			if (n > 0) {
				byte[] b = new byte[n];
				got.write(b, 0, sink.read(b));
			}
			byte[] all = got.toByteArray();
			int len = all.length < 10 ? -1 : all[0] == 0x72 ? 10 : 10 + (all[1] & 0xff) + ((all[2] & 0xff) << 8);
			if (len > 0 && all.length >= len) {
				got.reset();
				got.write(all, len, all.length - len);
				if (usb != null) {
					// each exchange queues a new bulk IN request after its frame went out; the answer goes to that one
					for (int i = 0; i < 300 && ReflectionHelpers.getField(usb, "dataListener") == request; i++) {
						Thread.sleep(10);
					}
					request = ReflectionHelpers.getField(usb, "dataListener");
				}
				return Arrays.copyOf(all, len);
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end || (waitMs == 0 && linked() && sink.available() > 0));
		return null;
	}

	/** Waits the given time sending wait frames each second; false when the phone aborted meanwhile. */
	private boolean waitFor(long ms) throws Exception {
		for (long left = ms; left > 0 || ms < 0; left -= 1000) {
			send(new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, (byte) 0x80, 0, 0 });
			byte[] f = nextFrame(Math.min(1000, ms < 0 ? 1000 : left));
			if (f != null && f[0] == 0x72) {
				abort();
				return false;
			}
		}
		return true;
	}

	private void abort() throws Exception {
		aborted = true;
		send(new byte[] { (byte) 0x81, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
	}

	private void reply(byte[] data, int sw) throws Exception {
		byte[] r = concat(data, new byte[] { (byte) (sw >> 8), (byte) sw });
		byte[] f = new byte[10 + r.length];
		f[0] = (byte) 0x80;
		for (int i = 0; i < 4; i++) {
			f[1 + i] = (byte) (r.length >> (8 * i));
		}
		System.arraycopy(r, 0, f, 10, r.length);
		send(f);
	}

	private void notifyCard(boolean in) throws Exception {
		byte[] f = new byte[12];
		f[0] = (byte) 0x80;
		f[1] = 2;
		f[10] = 0x50;
		f[11] = (byte) (in ? 0x02 : 0x03);
		send(f);
	}

	/** One frame, after the phone has taken the previous one. */
	private void send(byte[] f) throws Exception {
		while (socket != null && socket.getInputStream().available() > 0) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
		feeder.write(f);
		feeder.flush();
	}

	/**
	 * Over the audio jack (TyAudioJack): answers one bare APDU as it would in a 6F frame and gives back the reply
	 * (data and status word) of its last 80 frame that carries one; null if it answered none.
	 */
	synchronized byte[] exchange(byte[] apdu) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sink = new ByteArrayInputStream(new byte[0]);
		feeder = out;
		answer(concat(new byte[] { 0x6F, (byte) apdu.length, (byte) (apdu.length >> 8), 0, 0, 0x10, 0, 0, 0, 0 }, apdu));
		byte[] all = out.toByteArray(), reply = null;
		for (int i = 0, len; i + 10 <= all.length; i += 10 + len) {
			len = (all[i + 1] & 0xff) | (all[i + 2] & 0xff) << 8;
			if (len > 0) {
				reply = Arrays.copyOfRange(all, i + 10, i + 10 + len);
			}
		}
		return reply;
	}

	private void answer(byte[] frame) throws Exception {
		if (frame[0] == 0x72) {
			abort();
			return;
		}
		if (frame[0] == 0x62) {
			send(new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
			return;
		}
		if (frame[0] != 0x6F) {
			return;
		}
		byte[] apdu = Arrays.copyOfRange(frame, 10, frame.length);
		int ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
		byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
		if ((apdu[0] & 0xff) != 0x80) {
			reply(new byte[0], 0x6E00);
		} else if (ins == 0x70) {
			if (p2 == 1) {
				reply(tlv(6, hex(serial)), 0x9000);
			} else if (p2 == 2) {
				reply(tlv(3, pn.getBytes("US-ASCII")), 0x9000);
			} else {
				reply(new byte[0], 0x9000);
			}
		} else if (ins == 0x5C) {
			int n = p2 == 1 ? 8 : 16;
			byte[] key = Arrays.copyOf(data, n);
			if (data.length != n + 4 || !Arrays.equals(check(key), Arrays.copyOfRange(data, n, n + 4))) {
				reply(new byte[0], 0x6A80);
				return;
			}
			if (p1 == 1) {
				tdk = key;
			} else if (p1 == 2) {
				pik = key;
			} else {
				mak = key;
			}
			reply(new byte[0], 0x9000);
		} else if (tdk == null || pik == null || mak == null) {
			reply(new byte[0], ins == 0x5A || ins == 0x5E ? 0x9000 : 0x6985);
		} else if (ins == 0x50) {
			lastP2 = p2;
			lastAmount = toHex(Arrays.copyOf(data, 6));
			lastMode = data[12] & 0xff;
			if (!waitFor(cardDelayMs)) {
				return;
			}
			if (chip && usb == null) {
				notifyCard(true);
			}
			if (pullOut) {
				waitFor(500);
				notifyCard(false);
				reply(new byte[] { 1 }, 0x9000);
				return;
			}
			byte[] track = crypt(tdk, hex(pad(track2.replace('=', 'D'), 16)));
			byte[] panBcd = hex(pad(pan, 2));
			String service = track2.substring(track2.indexOf('=') + 5, track2.indexOf('=') + 8);
			if (chip) {
				byte[] ic = concat(hex("9F0206" + lastAmount + "9A03" + toHex(Arrays.copyOfRange(data, 6, 9)) + "9C01"),
						new byte[] { (byte) lastMode }, hex("5F340101"));
				reply(concat(new byte[] { 1 }, tlv(1, new byte[] { 1 }), tlv(2, panBcd), tlv(3, ic), tlv(4, track),
						tlv(5, hex(expiry))), 0x9000);
			} else {
				reply(concat(new byte[] { 0 }, tlv(1, panBcd), tlv(2, track), tlv(4, hex(expiry)),
						tlv(5, hex("0" + service))), 0x9000);
			}
		} else if (ins == 0x52 || ins == 0x54 || ins == 0x56) {
			byte[] field;
			if (ins == 0x52) {
				if (!waitFor(1000)) {
					return;
				}
				field = hex(pad(String.format("%02X", pin.length()) + pin, 16));
			} else {
				field = Arrays.copyOf(data, 8);
			}
			byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
			for (int i = 0; i < 8; i++) {
				field[i] ^= panField[i];
			}
			reply(crypt(pik, field), 0x9000);
		} else if (ins == 0x58) {
			byte[] macData = p2 == 0x80 ? Arrays.copyOfRange(data, 2, data.length) : data;
			reply(x99(mak, macData), 0x9000);
		} else if (ins == 0x5A) {
			confirmed = true;
			reply(new byte[0], 0x9000);
		} else if (ins == 0x5E) {
			reply(new byte[0], 0x9000);
		} else {
			reply(new byte[0], 0x6D00);
		}
	}

	// ---------------------------------------------------------------- crypto and bytes

	private static byte[] tlv(int tag, byte[] value) {
		return concat(new byte[] { (byte) tag, (byte) value.length }, value);
	}

	/** Encrypts ECB: DES with an 8-byte key, triple DES (K1 K2 K1) with a 16-byte one. */
	static byte[] crypt(byte[] key, byte[] data) throws Exception {
		Cipher c;
		if (key.length == 8) {
			c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		} else {
			c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
		}
		return c.doFinal(data);
	}

	/** ANSI X9.9: DES-CBC, zero IV, zero padding; the last block. */
	static byte[] x99(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
		byte[] all = c.doFinal(Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8)));
		return Arrays.copyOfRange(all, all.length - 8, all.length);
	}

	private static byte[] check(byte[] key) throws Exception {
		return Arrays.copyOf(crypt(key, new byte[8]), 4);
	}

	private static String pad(String s, int n) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() % n != 0) {
			b.append('F');
		}
		return b.toString();
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			o.write(p, 0, p.length);
		}
		return o.toByteArray();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String toHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xff));
		}
		return s.toString();
	}
}
