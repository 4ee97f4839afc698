/*
 * Polls the controller's input stream every 50 ms while threadsRunning is set, adds what arrives
 * to a buffer and cuts complete frames out of it. Outside secure mode two framings are accepted:
 * zeros, a length, payload and checksum, which is rewrapped for parseResponse; or 0xAA...0xBB with
 * 0xCC escapes, passed as is to handleIncoming. In secure mode the second byte gives the payload
 * length. Bytes of an unfinished frame wait for the next poll, and an exception restarts the
 * threads.
 */
package com.bbpos.connection;

import java.io.ByteArrayOutputStream;

final class ReadThread extends Thread {
	ProtocolVersion controller;
	
    /**
     * Holds received bytes that no frame has consumed yet. It is reset or replaced each time a
     * frame is cut off, keeping only the trailing bytes.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private ReadThread(ProtocolVersion controller) {
    	this.controller = controller;
    }

    ReadThread(ProtocolVersion controller, byte unused) {
    	this(controller);
    }

    @Override
    public final void run() {
        while (this.controller.threadsRunning) {
            try {
            	// The stream is polled with available() rather than left blocked in read(), so the
            	// loop sees threadsRunning go false between polls.
            	int bufferSize = this.controller.inputStream.available();
                if (bufferSize > 0) {
                    byte[] received = new byte[bufferSize];
                	int readSize = controller.inputStream.read(received, 0, bufferSize);

	                byte[] data = new byte[readSize];
	                System.arraycopy(received, 0, data, 0, readSize);
	                buffer.write(data, 0, readSize);
	
	                byte[] bytes = buffer.toByteArray();
	                if (!this.controller.secureMode) {
                            while (true) {
                            	// [0x00][0x00][length high][length low][data][checksum]
                                if (bytes == null || bytes.length < 7) {
                                    break;
                                }
                                // In a raw frame the length is big-endian in bytes 2 and 3,
                                // followed by 4 header-and-payload bytes plus one checksum. For a
                                // length of 3 the frame is 8 bytes, with the checksum at index 7.
                                if ((bytes[0] & 0xFF) == 0 && (bytes[1] & 0xFF) == 0 && bytes.length >= 5 + (((bytes[2] & 0xFF)<<8)|(bytes[3] & 0xFF))) {
                                    int length = 0;
                                    length = ((bytes[2] & 0xFF)<<8)|(bytes[3] & 0xFF);

                                    data = new byte[4+length];
                                    System.arraycopy(bytes, 0, data, 0, data.length);

                                    // The checksum covers the two zeros, the length bytes and the
                                    // payload. On a mismatch the bytes fall through to the 0xAA
                                    // search below.
                                    byte checksum = Checksum.compute(data);
                                    if (checksum == bytes[data.length]) {
                                        // The frame is removed from buffer, and any trailing bytes
                                        // stay in it.
                                        buffer.reset();
                                        if (data.length+1 < bytes.length) {
                                            buffer.write(bytes, data.length + 1, bytes.length - data.length - 1);
                                        }

                                        // The frame, checksum included, is rewrapped and passed to
                                        // parseResponse rather than handleIncoming.
                                        data = new byte[5+length];
                                        System.arraycopy(bytes, 0, data, 0, data.length);

                                        // wrap as 0xAA ... 0xBB, escaping 0xAA/0xBB/0xCC with 0xCC
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        baos.write(0xAA);
                                        for (int i = 0; i < data.length; i++) {
                                            // Each 0xAA, 0xBB or 0xCC inside the frame is preceded
                                            // by 0xCC, so a marker value in the payload is not
                                            // taken as a frame boundary.
                                            if (data[i] == (byte) 0xAA || data[i] == (byte) 0xBB || data[i] == (byte) 0xCC) {
                                                baos.write((byte) 0xCC);
                                            }
                                            baos.write(data[i]);
                                        }
                                        baos.write((byte) 0xBB);
                                        ProtocolVersion.parseResponse(baos.toByteArray());
                                        // Any bytes after the raw frame are parsed in turn.
                                        bytes = buffer.toByteArray();
                                        continue;
                                    }
                                }

                                //find correct starting point
                                int startingPoint = bytes.length;
                                // Bytes before the first 0xAA are dropped. If there is no 0xAA,
                                // startingPoint stays at the length and the buffer is emptied.
                                for (int i = 0; i < bytes.length; i++) {
                                    if (bytes[i] == (byte) 0xAA) {
                                        startingPoint = i;
                                        break;
                                    }
                                }

                                if (startingPoint > 0) {
                                    buffer.reset();
                                    buffer.write(bytes, startingPoint, bytes.length - startingPoint);
                                    bytes = buffer.toByteArray();
                                }
                                //end of finding correct starting point

                                boolean endingPointFound = false;

                                for (int i = 1; i < bytes.length; i++) {
                                    if (bytes[i] == (byte) 0xBB) {
                                        // an end marker counts only if it is not escaped
                                        int count = 0;
                                        for (int j = i-1; j >= 0; j--) {
                                            if (bytes[j] == (byte) 0xCC) {
                                                count++;
                                            } else {
                                                break;
                                            }
                                        }
                                        // A 0xBB ends the frame only when the run of 0xCC before
                                        // it has an even length, because each pair is one escaped
                                        // 0xCC. In AA 01 CC BB 02 BB the first 0xBB is escaped, so
                                        // the frame ends at index 5 and is six bytes long.
                                        if (count%2==0) {
                                            data = new byte[i + 1];
                                            System.arraycopy(bytes, 0, data, 0, data.length);

                                            ProtocolVersion.handleIncoming(controller, data);

                                            // Replacing the buffer drops the consumed frame. With
                                            // nothing left, bytes becomes null and
                                            // endingPointFound stays false, so the loop ends with
                                            // an empty buffer.
                                            buffer = new ByteArrayOutputStream();
                                            if (bytes.length > data.length) {
                                                buffer.write(bytes, data.length, bytes.length - data.length);
                                                bytes = buffer.toByteArray();
                                                endingPointFound = true;
                                            } else {
                                                bytes = null;
                                            }
                                            break;
                                        }
                                    }
                                }

                                // When no complete frame is found, the bytes from 0xAA onward stay
                                // buffered until more data arrives.
                                if (!endingPointFound) {
                                    break;
                                }
                            }
                        } else {
                            if (bytes.length > 1) {
                                // A secure-mode frame is three bytes plus byte 1 read unsigned; a
                                // second byte of 0x05 means an 8-byte frame. The loop repeats
                                // while a full frame is buffered.
                                while (bytes.length > 1 && bytes.length >= 2 + 1 + (bytes[1] & 0xff)) {
                                    data = new byte[2 + 1 + (bytes[1] & 0xff)];
                                    System.arraycopy(bytes, 0, data, 0, data.length);

                                    ProtocolVersion.handleIncoming(controller, data);

                                    buffer = new ByteArrayOutputStream();
                                    if (bytes.length > data.length) {
                                        buffer.write(bytes, data.length, bytes.length - data.length);
                                        bytes = buffer.toByteArray();
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                }
            } catch (Exception e) {
            	// Clearing threadsRunning first ends this loop and the other loops that test it,
            	// and a later exception with the flag already clear starts no second restart.
            	if (this.controller.threadsRunning) {
                    this.controller.threadsRunning = false;
                    new Thread(new RestartRunnable(this)).start();
            	}
            	
            }
            if (this.controller.threadsRunning) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {

                }
            }
        }
    }  
}
