/*
 * Forwards each block of bytes from the audio device into a byte queue and the owning reader's
 * buffer, unless the reader's receive state is paused; exceptions are printed and swallowed so the
 * device callback never sees them.
 */
package com.ixvitix.core.stream;

import com.a.a.c.ByteQueue;
import com.ixvitix.core.device.DataListener;

// 接收音频设备读取的数据
public final class AudioDataListener implements DataListener {

	final AudioReader owner;

	ByteQueue target;

	public AudioDataListener( AudioReader in, ByteQueue byteQueue) {
		owner = in;
		target = null;
		target = byteQueue;
	}

	@Override
	public final void onData(byte abyte0[]) {
		try {
			if (owner.receiveState.paused) {
				AudioReader.log.info("已经设置暂停接受数据");
				return;
			}
			target.write(abyte0);
			//保存录音数据
			owner.buffer.append(abyte0, abyte0.length);
			if (owner.listener != null) {
				ReaderListener readerListener = owner.listener;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
