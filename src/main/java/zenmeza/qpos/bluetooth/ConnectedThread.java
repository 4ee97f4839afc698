/*
 * Owns one connected RFCOMM socket. The run loop reads incoming bytes, assembles them into a frame
 * and hands it to the transport's data queue, while write sends a command on the caller's thread.
 * write empties both the partial buffer and the queue before sending, so a later takeData returns
 * only data read after that command. A read failure or end of stream marks the link 8196, clears
 * pending data and asks the transport to resume listening.
 */
package zenmeza.qpos.bluetooth;

import android.bluetooth.BluetoothSocket;

import zenmeza.qpos.log.ContextLogger;
import zenmeza.qpos.log.Logger;
import zenmeza.qpos.packet.PacketUtil;
import zenmeza.qpos.packet.ResponseUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 */
final class ConnectedThread extends Thread {
	private final BluetoothSocket socket;
	 
	private final ByteArrayOutputStream buffer;
	 
	private final InputStream inputStream;
	 
	private final OutputStream outputStream;
	final BluetoothTransport owner;
	
	/**
	 * Set by write from the caller's length argument. The int default 0 keeps packet validation
	 * on, and only -1 turns it off so that each chunk is queued as read.
	 */
	private int expectedLength;
	public ConnectedThread(BluetoothTransport bluetoothTransport,
			BluetoothSocket socket) {
		super();
		owner = bluetoothTransport;
		Logger.log("Connected create");
		this.socket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		
		// Get the BluetoothSocket input and output streams
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			Logger.log("Connected sockets not created");
		}
		inputStream = tmpIn;
		outputStream = tmpOut;
		buffer = new ByteArrayOutputStream();
	}

	public int write(byte[] cmd, int offset) {
		int result = 0;
		try {
			buffer.reset();
			owner.clearQueue();
			Logger.log("开始发送数据");
			outputStream.write(cmd);
			this.expectedLength = offset;
		} catch (IOException e) {
			// Returns 0 on success and 9986 when the socket write throws.
			result = 9986;
			Logger.log("Connected socket failed-->write");
		}
		return result;
	}

	public void cancel() {
		Logger.log("cancel ConnectedThread");
		try {
			socket.close();
		} catch (IOException e) {
			Logger.log("Connected socket disconnect failed");
		}
	}

	@Override
	public void run() {
		Logger.log("BEGIN Connected");
		byte[] buffer1 = new byte[100];
		int bytes;
		// Keep listening to the InputStream while connected
		while (true) {
			try {
				bytes = inputStream.read(buffer1);
				if (bytes == -1) {
					// End of stream: the remote side closed the socket, handled as a lost link.
					throw new IOException("end of stream");
				}
				if (bytes != -1) {
					buffer.write(buffer1, 0, bytes);
					
					byte[] data = buffer.toByteArray();
					
					Logger.log(ResponseUtil.toHex(data));
					
					// Incomplete data stays in the buffer, and the loop keeps reading until
					// PacketUtil accepts the accumulated bytes as a packet.
					if (expectedLength != -1 && !PacketUtil.isValidPacket(data)) {
						continue;
					}
				}
			
				synchronized (BluetoothTransport.queueLock) {
					// Trims the queue to one frame before adding the new one, so at most two
					// frames wait at once.
					while (owner.dataQueue.size() > 1) {
						Logger.log( "POLL:"+owner.dataQueue.poll());
					}
					owner.dataQueue.offer(buffer.toByteArray());
				}
				String str = ResponseUtil.toHex(buffer.toByteArray());
				buffer.reset();
				ContextLogger.log(owner.context,"READ："+str);
				Logger.log("READ:" + str);
			} catch (IOException e) {
				// Reconnect with master
				owner.setState(8196);
				Logger.log("Connection Lost is:Connected socket failed-->read");
				buffer.reset();
				owner.clearQueue();
				owner.startListening();
				break;
			}
		}
	}

}
