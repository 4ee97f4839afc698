package com.mf.mpos.message;

import android.util.Log;

import com.mf.mpos.message.comm.IComm;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.util.Misc;

/**
 * The frame both sides speak:
 *
 * <pre>
 * STX 0x02 | LEN (2, big-endian) | CMD (2) | DATA (LEN-2) | ETX 0x03 | LRC
 * </pre>
 *
 * LEN counts CMD and DATA; LRC is the XOR of every byte from LEN to ETX. A request's DATA holds the
 * command parameters. A reply repeats the request's CMD, and its DATA starts with a result byte:
 * 0x00 to 0x06 are the COMMRET codes NOERROR to OTHERERR, and 0x08 (STATUS) means the reader is
 * still working, so the host keeps waiting for the next frame with a fresh timeout. The rest of the
 * reply DATA is the body the result classes read.
 */
public class MessageComm {
	static String TAG = "MessageComm";

	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;

	/**
	 * Set by Controler.CancelComm; every exchange then ends with CANCEL, and a Bluetooth connect
	 * stops trying further socket kinds. Controler.connectPos clears it.
	 */
	public static volatile boolean iscancel = false;

	/**
	 * Builds one frame around cmd and data.
	 */
	public static byte[] pack(byte[] cmd, byte[] data)
	{
		int len = cmd.length + data.length;
		byte[] frame = new byte[len + 5];
		frame[0] = STX;
		frame[1] = (byte) (len >> 8);
		frame[2] = (byte) len;
		System.arraycopy(cmd, 0, frame, 3, cmd.length);
		System.arraycopy(data, 0, frame, 3 + cmd.length, data.length);
		frame[len + 3] = ETX;
		frame[len + 4] = lrc(frame, 1, len + 3);
		return frame;
	}

	static byte lrc(byte[] buf, int offset, int len)
	{
		byte ret = 0;
		for (int i = offset; i < offset + len; i++)
			ret ^= buf[i];
		return ret;
	}

	/**
	 * Returns the total length of the frame that starts at buf[0], or 0 while fewer than three
	 * bytes are known.
	 */
	public static int frameLength(byte[] buf, int len)
	{
		if (len < 3)
			return 0;
		return (((buf[1] & 0xFF) << 8) | (buf[2] & 0xFF)) + 5;
	}

	/**
	 * Checks one whole reply frame against the request's cmd. Returns LRCDATAERR for a bad ETX or
	 * LRC, PARSEDATAERR for another command or a reply without a result byte, STATUS for an interim
	 * reply, else the reply's result code; body[0] then holds the DATA after the result byte.
	 */
	public static COMMRET parse(byte[] frame, int len, byte[] cmd, byte[][] body)
	{
		if (len < 5 || frame[0] != STX || frameLength(frame, len) != len || frame[len - 2] != ETX
				|| lrc(frame, 1, len - 2) != frame[len - 1])
			return COMMRET.LRCDATAERR;
		int datalen = len - 5 - cmd.length;
		if (datalen < 1 || frame[3] != cmd[0] || frame[4] != cmd[1])
			return COMMRET.PARSEDATAERR;
		int code = frame[3 + cmd.length] & 0xFF;
		if (code == COMMRET.STATUS.ordinal())
			return COMMRET.STATUS;
		if (code > COMMRET.OTHERERR.ordinal())
			return COMMRET.OTHERERR;
		body[0] = new byte[datalen - 1];
		System.arraycopy(frame, 4 + cmd.length, body[0], 0, datalen - 1);
		return COMMRET.values()[code];
	}

	/**
	 * Sends one request over comm and waits up to timeout seconds for its reply; each STATUS frame
	 * restarts the wait. Bytes before an STX are skipped.
	 */
	public static COMMRET exec(IComm comm, byte[] cmd, byte[] data, int timeout, byte[][] body)
	{
		if (iscancel)
			return COMMRET.CANCEL;
		if (comm == null || !comm.isConnected())
			return COMMRET.CONNDISCONNECT;
		comm.clear();
		byte[] frame = pack(cmd, data);
		Log.d(TAG, "send " + frame.length);
		if (comm.send(frame, 0, frame.length) != frame.length)
			return COMMRET.CONNDISCONNECT;

		byte[] buf = new byte[65536 + 5];
		int len = 0;
		long deadline = System.currentTimeMillis() + timeout * 1000L;
		while (true)
		{
			if (iscancel)
				return COMMRET.CANCEL;
			if (!comm.isConnected())
				return COMMRET.CONNDISCONNECT;
			if (System.currentTimeMillis() > deadline)
				return COMMRET.TIMEOUT;
			if (comm.available() <= 0)
			{
				Misc.Sleep(10);
				continue;
			}
			if (len == 0)
			{
				if (comm.recv(buf, 0, 1) == 1 && buf[0] == STX)
					len = 1;
				continue;
			}
			int need = len < 3 ? 3 - len : frameLength(buf, len) - len;
			len += comm.recv(buf, len, need);
			if (len < 3 || len < frameLength(buf, len))
				continue;
			COMMRET ret = parse(buf, len, cmd, body);
			len = 0;
			if (ret == COMMRET.STATUS)
			{
				deadline = System.currentTimeMillis() + timeout * 1000L;
				continue;
			}
			Log.d(TAG, "recv " + ret);
			return ret;
		}
	}
}
