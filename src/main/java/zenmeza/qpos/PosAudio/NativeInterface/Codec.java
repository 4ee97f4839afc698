/*
 * Java front for a native signal codec loaded from the falgos-jni library. java_encode turns bytes
 * into audio samples for playback, java_dataIn takes recorded samples in, and java_readMessage
 * returns decoded messages. writeData and readData hold one shared lock, so the recording thread
 * and a reader never enter the decoder at the same time.
 */
package zenmeza.qpos.PosAudio.NativeInterface;

import android.util.Log;

public final class Codec
{
	private byte[] lock = new byte[0];

	static
	{
		try
		{
			System.loadLibrary("falgos-jni");
		}
		catch (Throwable ex)
		{
			Log.e("JNI", ex.toString());
			// A failed load is rethrown, so the class cannot initialize and no Codec exists
			// without its native code.
			throw new RuntimeException(ex);
		}
	}

	public Codec()
	{
		// Each new codec starts with encoding initialized, debug off and mode 0.
		java_init_encode();
		java_set_debug(0);
		java_set_mode(0);
	}

	public final native void java_init_encode();
	public final native void java_set_algo_para(int i, int j, int k, int l, int i1);
	public final native void java_set_debug(int i);
	public final native void java_set_freq(int i, int j);
	public final native void java_set_mode(int i);
	public final native void java_set_psk_para(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, int j2, int k2);
	public final native void java_set_sensibility(int i);
	public final native void java_set_wave_para(int i, int j, float f, float f1, float f2, float f3);
	public final native byte[] java_encode(byte[] data);
	public final native void java_dataIn(byte[] data);
	public final native byte[] java_readMessage();
	public final native void java_reset();

	public final void writeData(byte[] data)
	{
		synchronized (lock)
		{
			java_dataIn(data);
		}
	}

	public final byte[] readData()
	{
		synchronized (lock)
		{
			return java_readMessage();
		}
	}
}
