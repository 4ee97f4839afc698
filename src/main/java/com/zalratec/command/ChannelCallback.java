package com.zalratec.command;

import com.lorrerex.audio.decode.ByteUtil;

/**
 * BluetoothReader's callback from its SerialChannel: timeouts go to the reader's listener,
 * frames to its log.
 */
final class ChannelCallback implements BluetoothCallback {
	final BluetoothReader reader;

	ChannelCallback(BluetoothReader reader) {
		this.reader = reader;
	}

	@Override
	public void onTimeout() {
		reader.config.onTimeout();
	}

	@Override
	public void onFrame(byte[] payload) {
		reader.log.debug("frame received: " + ByteUtil.toHex(payload));
	}
}
