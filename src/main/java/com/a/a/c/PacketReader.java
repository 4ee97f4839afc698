/*
 * Decoding loop that takes raw sample chunks from a ByteQueue, runs them through an FskDecoder and
 * pushes decoded frames into a DataChannel. readLoop keeps polling until stop clears running.
 * Status 2 results lose their first and last bytes before feed, and status 3 results feed two zero
 * bytes. The DataChannel's readState follows the last result: 0 at start, 1 after data and 2 after
 * status 3.
 */
package com.a.a.c;

import com.lormeza.core.db.CardConfig;
import com.lorrerex.audio.decode.FskDecoder;
import com.lorrerex.audio.decode.DecodeResult;
import com.lormeza.util.Logger;

public class PacketReader implements PacketSource {
	private Boolean flag;
	private CardConfig settings;
	/**
	 * Static, so each new PacketReader replaces the decoder used by every instance.
	 */
	private static FskDecoder decoder;
	
	private FskCodeParams listener = null;
	private ByteQueue buffer = null;
	DataChannel owner = null;
	private volatile boolean running = true;
	
	//log日志
	static Logger log = Logger.getLogger(PacketReader.class);
	public PacketReader(FskCodeParams listener, ByteQueue buffer,
			DataChannel owner,Boolean flag,CardConfig settings) {
		this.listener = listener;
		this.buffer = buffer;
		this.owner = owner;
		owner.disable();
		this.flag = flag;
		this.settings = settings;
		decoder = new FskDecoder(settings);
		decoder.configure(listener);
	}

	
	@Override
	public final void readLoop() {
		int state = 0;
		
		owner.readState = state;
		byte[] data = null;
		while (running ) 
		{
			// Any exception in an iteration is swallowed and the loop goes on to the next one.
			try {
				if (buffer.available() > 0) {
					
					int length = -1;
					// The first chunk is polled whole and its array is then reused, so later reads
					// take at most that many bytes and length reports how many were filled.
					if (data == null)
					{
						data = buffer.poll();
						length = data == null ? -1 : data.length;
					}else
					{
						length = data == null ? -1 : buffer.read(data, 0, data.length);
					}
					
					decoder.loadSamples(data, length);
					decoder.decodeSamples();
					DecodeResult result = decoder.pollResult();
					if (null != result) {
						if (result.status == 2)
						{
							byte[] receivedData = result.data;
							// Example: 6 decoded bytes become 4, taken from indices 1 to 4.
							byte[] tempdata = new byte[receivedData.length -2];
							System.arraycopy(receivedData, 1, tempdata, 0, tempdata.length);
							owner.feed(tempdata, tempdata.length);
							state = 1;
							owner.readState = state;
						}else if (result.status == 3)
						{
							state = 2;
							owner.readState = state;
							// A new array holds zeros, so two zero bytes are queued for status 3.
							byte[] nodata = new byte[2];
							owner.feed(nodata, nodata.length);
						}
						
					}
					
				} else {
					// Waits 10 ms when no samples are queued, so stop takes effect within about
					// that delay after the current iteration.
					Thread.sleep(10);
				}
			} catch (Exception e) {

			}
		}
	}
	
	@Override
	public final void setListener(FskCodeParams listener) {
		this.listener = listener;
		// The new listener is also applied to the shared static decoder.
		decoder.configure(listener);
	}
	
	@Override
	public final void stop() {
		running = false;
	}


}
