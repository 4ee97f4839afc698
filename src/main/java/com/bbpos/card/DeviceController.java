package com.bbpos.card;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.connection.ErrorCode;
import com.bbpos.connection.HexUtil;
import com.bbpos.connection.StatusPacket;
import com.bbpos.connection.SwipeStatus;
import com.bbpos.connection.TlvParser;
import com.bbpos.connection.TransactionType;
import com.bbpos.connection.WisePadControllerListener;
import com.bbpos.controller.BBDeviceController;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * The audio reader's controller: follows the plug, keeps the link (Link to receive, AudioDevice to
 * send), asks a plugged reader for its device information and reports its frames to the listener.
 * Frames: 0x50 device information (TLV), 0x41 card data (CardInfo formats); F1 frames ack a command.
 */
final class DeviceController {
	static final byte[] keyMask = { (byte) 0x4C, (byte) 0x92, (byte) 0x1B, (byte) 0xE5 };
	static final Object lock = new Object();
	static final CommandTimer commandTimer = new CommandTimer();

	static DeviceController instance;
	static BBDeviceController emvController;
	static boolean controllerMode;
	static boolean monitorEnabled = true;
	static Link audioRecorder;
	static byte[] firmwareVersion;
	static String amount = "0";
	static String cashbackAmount = "0";
	static String currencyCode = "";
	static TransactionType transactionType;
	private static byte[] amountBuffer;
	private static StatusPacket lastAck;

	private final Context context;
	private final WisePadControllerListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private HeadsetPlugReceiver receiver;

	private DeviceController(Context context, WisePadControllerListener listener) {
		this.context = context;
		this.listener = listener;
	}

	static void open(Context context, BBDeviceController controller, WisePadControllerListener listener) {
		close();
		instance = new DeviceController(context, listener);
		emvController = controller;
		audioRecorder = new Link(instance);
		instance.receiver = new HeadsetPlugReceiver(instance, instance);
		context.registerReceiver(instance.receiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
	}

	static void close() {
		stopAudioConnection();
		if (instance != null && instance.receiver != null) {
			instance.context.unregisterReceiver(instance.receiver);
		}
		instance = null;
	}

	static boolean isReady() {
		return audioRecorder != null && audioRecorder.isRecording() && firmwareVersion != null;
	}

	/** Plays the packet and waits up to 3 s for its ack; true when the reader acked it with status 0. */
	static boolean sendPacket(Packet p) {
		if (audioRecorder == null || !audioRecorder.isRecording()) {
			return false;
		}
		synchronized (lock) {
			lastAck = null;
			commandTimer.reset();
			if (!AudioDevice.play(p.toBytes())) {
				return false;
			}
			while (lastAck == null && !commandTimer.expired()) {
				try {
					lock.wait(100);
				} catch (InterruptedException e) {
					return false;
				}
			}
			return lastAck != null && lastAck.getCommand() == p.getCode() && lastAck.getStatus() == 0;
		}
	}

	static void reportError(final ErrorCode code, final String message) {
		if (instance != null) {
			instance.onError(code, message);
		}
	}

	/** Compares two firmware versions byte by byte, unsigned; a missing version is the lowest. */
	static int compareVersion(byte[] a, byte[] b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			int d = (a[i] & 0xff) - (b[i] & 0xff);
			if (d != 0) {
				return d;
			}
		}
		return a.length - b.length;
	}

	/** Older firmware takes the amount in a packet of its own before the EMV start. */
	static void prepareStartEmv() {
		if (transactionType != null) {
			sendPacket(new Packet((byte) 0x85, getAmountData()));
			amount = "0";
			cashbackAmount = "0";
			currencyCode = "";
			clearAmountFields();
			clearAmountBuffer();
		}
	}

	/** Amount and cashback as 6-byte BCD cents, the currency code as 2-byte BCD, the transaction type. */
	static byte[] getAmountData() {
		if (amountBuffer == null) {
			String cur = "0000" + currencyCode;
			amountBuffer = HexUtil.hexToBytes(cents(amount) + cents(cashbackAmount) + cur.substring(cur.length() - 4)
					+ HexUtil.byteToHex((byte) transactionType.ordinal()));
		}
		return amountBuffer;
	}

	private static String cents(String yuan) {
		String c = "000000000000" + new java.math.BigDecimal(yuan).movePointRight(2).longValue();
		return c.substring(c.length() - 12);
	}

	static void clearAmountFields() {
		transactionType = null;
	}

	static void clearAmountBuffer() {
		amountBuffer = null;
	}

	static void startMonitor() {
		if (!audioRecorder.isRecording()) {
			audioRecorder.start();
		}
	}

	static void stopMonitor() {
		audioRecorder.stop();
	}

	static void resetPlugState() {
		firmwareVersion = null;
		Link.resetReading();
	}

	static void onDevicePlugged() {
		if (instance != null) {
			new Thread(new DelayedStartTask(new DeviceHolder(instance))).start();
		}
	}

	static void onDeviceUnplugged() {
		if (instance != null) {
			instance.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		}
	}

	static void stopAudioConnection() {
		if (audioRecorder != null) {
			audioRecorder.stop();
		}
		firmwareVersion = null;
	}

	/** The TLV card data of format 0x61: C1 masked PAN (ASCII hex), C2 service code, C3 final message. */
	static Hashtable<String, String> parseCardData(String hex) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		java.util.List tlv = TlvParser.parse(hex);
		data.put("maskedPAN", TlvParser.find(tlv, "C1").value);
		data.put("serviceCode", new String(HexUtil.hexToBytes(TlvParser.find(tlv, "C2").value)));
		data.put("finalMessage", new String(HexUtil.hexToBytes(TlvParser.find(tlv, "C3").value)));
		return data;
	}

	/** Starts listening, waits until the line is read, then asks the reader for its device information. */
	void startConnection() {
		startMonitor();
		for (int i = 0; i < 50 && !Link.isReading(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		AudioDevice.play(new Packet((byte) 0x50, new byte[0]).toBytes());
	}

	void onDeviceInfoReceived(final Hashtable info) {
		firmwareVersion = HexUtil.hexToBytes((String) info.get("firmwareVersion"));
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnDeviceInfo(info);
			}
		});
	}

	void clearPending() {
		commandTimer.stop();
	}

	void dispatch(StatusPacket ack) {
		synchronized (lock) {
			lastAck = ack;
			lock.notifyAll();
		}
	}

	void onPacket(Packet p) {
		byte[] data = p.getData();
		if (p.getCode() == 0x50) {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			raw.write(0x50);
			raw.write(0x01);
			raw.write(0);
			raw.write(data.length >> 8);
			raw.write(data.length);
			raw.write(data, 0, data.length);
			byte[] head = raw.toByteArray();
			raw.write(com.bbpos.connection.Checksum.compute(head));
			new Thread(new PacketParseTask(new DeviceHolder(this), raw.toByteArray())).start();
		} else if (p.getCode() == 0x41) {
			final Hashtable<String, String> card = CardInfo.toHashtable(new CardInfo(new DeviceHolder(this), data, (byte) 0));
			handler.post(new Runnable() {
				public void run() {
					listener.onReturnCheckCardResult(SwipeStatus.MCR, card);
				}
			});
		}
	}

	void onError(final ErrorCode code, final String message) {
		handler.post(new Runnable() {
			public void run() {
				listener.onError(code, message);
			}
		});
	}

	/** The time a command's answer is waited for. */
	static final class CommandTimer {
		private volatile long deadline;

		void reset() {
			deadline = System.currentTimeMillis() + 3000;
		}

		void stop() {
			deadline = 0;
		}

		boolean expired() {
			return System.currentTimeMillis() > deadline;
		}
	}
}
