/*
 * Android Handler that reacts to messages from a serial Bluetooth link and updates the shared
 * SerialChannel. A message with what 4 records the device and its name, what 6 sets the connected
 * flag from the bundle and calls open(), and what 2 rebuilds hex-encoded chunks into frames. A
 * frame is built up in connection.receiveBuffer over several messages while connection.receiving
 * is true. When a complete frame's checksum matches, its payload goes to callback.onFrame, is
 * copied into connection.payload and is then handled by processPayload.
 */
package com.a.a.b;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import com.lorrerex.audio.decode.ByteUtil;

/**
 * Handles connection messages.
 * 负责对获得消息做出响应
 * 
 */
final class MessageHandler extends Handler {
	/**
	 * 所属的连接
	 */
	private final SerialChannel connection;
	
	/**
	 * 当前连接上的设备名
	 */
	public String deviceName = null;

	private MessageHandler(SerialChannel connection) {
		this.connection = connection;
	}

	/**
	 * The byte argument is ignored; it only selects this package-visible constructor, which
	 * delegates to the private one.
	 */
	MessageHandler(SerialChannel connection, byte unused) {
		this(connection);
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what)
		{
		case 4:
			// Keeps the device from msg.obj on the channel and caches its name here; an obj that
			// is not a BluetoothDevice throws ClassCastException.
			connection.device = (BluetoothDevice) msg.obj;
			deviceName = connection.device.getName();
			break;
		case 6:
			connection.setConnected(msg.getData().getBoolean("REQUEST_COMMAND_STATE"));
			connection.logger.log("连接状态:"+msg.getData().getBoolean("REQUEST_COMMAND_STATE"));
			msg.getData().getBoolean("REQUEST_COMMAND_STATE");
			
			// open() runs after the connected flag is set, whatever boolean the bundle held.
			connection.open();
			break;
		case 2: {
			if (msg.obj != null )
			{
				String data = (String)msg.obj;
				connection.logger.log("长度"+msg.arg1+" 数据:"+data);
				// msg.obj is a hex string; its decoded bytes are either added to a partial frame
				// or start a new one.
				byte[] buff = ByteUtil.fromHex(data);
				
				// receiving true means an earlier chunk left an incomplete frame in receiveBuffer,
				// so this chunk is appended after it.
				if(connection.receiving){
					/**
					 * 接收数据
					 */

                    byte[] buffer = new byte[connection.receiveBuffer.length + buff.length];
                    System.arraycopy(connection.receiveBuffer, 0, buffer, 0, connection.receiveBuffer.length);
                    System.arraycopy(buff, 0, buffer, connection.receiveBuffer.length, buff.length);

                    connection.receiveBuffer = new byte[buffer.length];
                    System.arraycopy(buffer, 0, connection.receiveBuffer, 0, buffer.length);

                    // Bytes 1 and 2 hold the length, so at least 3 bytes are needed before it can
                    // be read; until then the bytes are kept and the break leaves the switch.
                    if (connection.receiveBuffer.length < 3) {
                        connection.logger.log("继续接收");
                        connection.receiving = true;
                        deviceName = null;
                        break;
                    }
                    int  len1  =ByteUtil. toUnsigned(connection.receiveBuffer[1]);

                    int  len2   =ByteUtil. toUnsigned(connection.receiveBuffer[2]);

                    // Big-endian 16-bit payload length: bytes 0x01 and 0x02 give 1*256+2 = 258.
                    int length  =  len1*256+len2;
                    connection.logger.log("重新计算长度 "+length);


                    // A frame is one marker byte, two length bytes, the payload and one checksum
                    // byte, so it is length + 4 long; for example, length 5 means 9 bytes, with
                    // the payload at indices 3 to 7 and the checksum at 8.
                    if( length + 4 == connection.receiveBuffer.length ){
                        byte checksum = 0;

                        // The checksum is computed over every byte before the last and compared
                        // with the last byte; on a mismatch the frame is dropped and reception
                        // resets.
                        checksum  = (byte)SerialChannel.xorChecksum(connection.receiveBuffer, connection.receiveBuffer.length-1);

                        if ( checksum == connection.receiveBuffer[ connection.receiveBuffer.length - 1]) {
                            byte[] payload = new byte[connection.receiveBuffer.length-4];
                            System.arraycopy(connection.receiveBuffer, 3, payload, 0, payload.length);
                            // The callback receives the payload before it is copied into
                            // connection.payload and processPayload runs.
                            connection.callback.onFrame(payload);
                            connection.payload = new byte[payload.length];
                            System.arraycopy(payload, 0, connection.payload, 0, payload.length);

                            // receiveBuffer is cleared and receiving reset, so the next chunk
                            // starts a new frame.
                            connection.receiveBuffer = null;

                            connection.processPayload();

                            connection.receiving = false;


                        }else{
                            connection.logger.log("数据校验出错");
                            connection.receiving = false;
                            connection.receiveBuffer = null;
                        }

                    }else{
                        // With fewer bytes than the frame needs, reception waits for more; with
                        // more, the whole buffer is discarded, including any bytes of a following
                        // frame.
                        if( (4 + length) > connection.receiveBuffer.length ){

                            connection.logger.log("继续接收");
                            connection.receiving = true;
                        }else{

                            connection.receiveBuffer = null;
                            connection.receiving = false;

                        }
                    }



                }else {


                    // Starts a new frame by copying the chunk into a fresh receiveBuffer.
                    connection.receiveBuffer = new byte[buff.length];
                    System.arraycopy(buff, 0, connection.receiveBuffer, 0, buff.length);

                    // Only a chunk that starts with 'm' and is longer than 3 bytes is parsed now;
                    // otherwise it is kept and receiving is set so later chunks are appended, even
                    // when the first byte is not 'm'.
                    if ((connection.receiveBuffer[0] != 'm') || !(connection.receiveBuffer.length > 3)) {
                        connection.logger.log("数据长度不够,继续等待");
                        connection.receiving = true;
                    } else {
                        int len1 = ByteUtil.toUnsigned(connection.receiveBuffer[1]);
                        int len2 = ByteUtil.toUnsigned(connection.receiveBuffer[2]);

                        int length = len1 * 256 + len2;

                        connection.logger.log("收到数据长度" + connection.receiveBuffer.length);
                        connection.logger.log("数据总长度" + length);

                        // Uses the same length and checksum rules as the appending path above.
                        if (connection.receiveBuffer.length == (length + 4)) {

                            byte checksum = 0;
                            checksum = (byte) SerialChannel.xorChecksum(connection.receiveBuffer, connection.receiveBuffer.length - 1);

                            if (checksum == connection.receiveBuffer[connection.receiveBuffer.length - 1]) {
                                byte[] payload = new byte[connection.receiveBuffer.length - 4];
                                System.arraycopy(connection.receiveBuffer, 3, payload, 0, payload.length);
                                connection.callback.onFrame(payload);
                                connection.payload = new byte[payload.length];
                                System.arraycopy(payload, 0, connection.payload, 0, payload.length);

                                connection.receiveBuffer = null;

                                connection.processPayload();

                                connection.receiving = false;
                            } else {
                                connection.logger.log("数据校验出错");
                                connection.receiving = false;
                                connection.receiveBuffer = null;
                            }

                        } else if (connection.receiveBuffer.length >= length + 4) {

                            connection.receiveBuffer = null;
                            connection.receiving = false;

                        } else {
                            connection.logger.log("数据长度不够,继续等待");
                            connection.receiving = true;
                        }


                    }
                }
				// deviceName is cleared after each data message whose obj is not null.
				deviceName = null;
			}
		}
		break;
		default:
		}
	}
}
