package com.ixvitix.core.stream;

import com.a.a.c.ByteQueue;
import com.a.a.c.DataChannel;
import com.a.a.c.FskCodeParams;
import com.a.a.c.ReaderController;
import com.ixvitix.core.device.AudioDevice;
import com.lormeza.core.db.CardConfig;
import com.lormeza.util.Logger;

import java.io.IOException;

/**
 * The input side of the audio link. Captured PCM goes through AudioDataListener into a
 * ByteQueue; a ReaderController on its own thread decodes it into packets for a DataChannel;
 * ReadPollThread moves those into the bytes read returns. MonitorThread watches the capture.
 * Each packet is the reader's frame without its 'm' and check byte: the two length bytes and the
 * payload.
 */
public class AudioReader {

	static Logger log = Logger.getLogger(AudioReader.class);

	final AudioDevice device;
	final ReceiveState receiveState = new ReceiveState();
	final RecordBuffer buffer;
	public ReaderListener listener = null;
	volatile boolean running = true;
	volatile boolean reading = false;

	private final ByteQueue samples = new ByteQueue();
	private final DataChannel channel = new DataChannel(false);
	private final ReaderController controller;
	private final FskFileWriter writer;
	private final Thread decodeThread;
	private final MonitorThread monitorThread;
	private final ReadPollThread pollThread;

	/** Decoded bytes not yet read, and their count. Both guarded by received. */
	private final ByteQueue received = new ByteQueue();
	private int receivedCount = 0;
	private boolean badFrame = false;

	private volatile boolean cancelRequested = false;
	private volatile boolean active = true;
	private volatile int timeout = 5000;

	/**
	 * Opens capture on the device and starts decoding.
	 * 
	 * @param fullDuplex
	 *            whether playback runs alongside; capture is the same either way
	 * @param loopback
	 *            keep the recorder running without pause
	 * @param config
	 *            the phone's audio settings, for the decoder
	 */
	public AudioReader(AudioDevice device, boolean fullDuplex, Boolean loopback, CardConfig config)
			throws ConnectException {
		this.device = device;
		this.writer = new FskFileWriter(device);
		this.buffer = new RecordBuffer(writer);
		device.setDataListener(new AudioDataListener(this, samples));
		if (!device.openRecord(loopback)) {
			throw new ConnectException("Record Audio device open failed");
		}
		// Capture is open, so the decode parameters carry the capture buffer size the decoder
		// sizes its blocks by.
		controller = new ReaderController(device.getDecodeParams(), samples, channel, loopback, config);
		decodeThread = new Thread("fsk decode") {
			@Override
			public void run() {
				controller.startReading();
			}
		};
		monitorThread = new MonitorThread(this);
		pollThread = new ReadPollThread(this);
		decodeThread.start();
		monitorThread.start();
		pollThread.start();
		log.info("AudioReader is inited.....");
	}

	/**
	 * Moves decoded packets into the readable bytes and returns how many there are. A packet
	 * that failed its check (two zero bytes with read state 2) is kept as a flag instead.
	 */
	public int available() {
		byte[] packet;
		synchronized (received) {
			while ((packet = channel.read()) != null) {
				if (packet.length == 2 && packet[0] == 0 && packet[1] == 0 && channel.getReadState() == 2) {
					badFrame = true;
				} else {
					received.write(packet);
					receivedCount += packet.length;
				}
			}
			return receivedCount;
		}
	}

	/**
	 * Waits for length bytes, up to the timeout. Returns length, or 0 with status code 2 when a
	 * frame failed its check before enough bytes came.
	 * 
	 * @throws StreamClosedException
	 *             when the reader is closed or cancel was called during the wait
	 * @throws StreamIOException
	 *             on timeout
	 */
	public int read(byte[] b, int off, int length) throws IOException {
		if (!running) {
			throw new StreamClosedException(this, "FskInputStream is closed");
		}
		long deadline = System.currentTimeMillis() + timeout;
		reading = true;
		try {
			while (true) {
				if (cancelRequested) {
					cancelRequested = false;
					throw new StreamClosedException(this, "read cancelled");
				}
				if (!running) {
					throw new StreamClosedException(this, "FskInputStream is closed");
				}
				synchronized (received) {
					available();
					if (receivedCount >= length) {
						received.read(b, off, length);
						receivedCount -= length;
						receiveState.code = ReceiveState.CODE_DATA;
						return length;
					}
					if (badFrame) {
						badFrame = false;
						receiveState.code = ReceiveState.CODE_BAD_DATA;
						return 0;
					}
				}
				if (System.currentTimeMillis() >= deadline) {
					throw new StreamIOException(this, "read timeout");
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new StreamClosedException(this, "read interrupted");
				}
			}
		} finally {
			synchronized (this) {
				reading = false;
				cancelRequested = false;
			}
		}
	}

	public final ReceiveState getStatus() {
		return receiveState;
	}

	/**
	 * Milliseconds read waits.
	 */
	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final void setParams(FskCodeParams params) {
		controller.setListener(params);
	}

	/**
	 * Turns the recorder on or off. Turning it back on drops what was received before, so the
	 * next read sees only the reply to come.
	 */
	public final void setActive(boolean active) {
		if (active && !this.active) {
			synchronized (received) {
				available();
				for (byte[] dropped = received.poll(); dropped != null; dropped = received.poll()) {
					receivedCount -= dropped.length;
				}
				badFrame = false;
			}
		}
		this.active = active;
		device.setRecordEnabled(active);
	}

	/**
	 * While paused, recorded audio is dropped.
	 */
	public final void setPaused(boolean paused) {
		receiveState.paused = paused;
	}

	/**
	 * Ends a read in progress with a StreamClosedException. Does nothing when no read waits.
	 */
	public final void cancel() {
		synchronized (this) {
			if (reading) {
				cancelRequested = true;
			}
		}
	}

	public final void close() {
		running = false;
		controller.stop();
		channel.stop();
		device.closeRecord();
		writer.setRecording(false);
		log.info("AudioReader is closed.....");
	}

	/**
	 * True once close has been called and the reader's threads have ended.
	 */
	public final boolean isClosed() {
		return !running && !decodeThread.isAlive() && !monitorThread.isAlive() && !pollThread.isAlive();
	}

	public final void createFile(String directory, String fileName) {
		writer.createFile(directory, fileName);
	}

	public final boolean startRecording() {
		return writer.setRecording(true);
	}
}
