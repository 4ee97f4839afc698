/*
 * Writes played audio to a WAV file. createFile builds a header from the device's wave parameters,
 * writes it, and records the directory and name. setRecording(true) is accepted only after such a
 * success. writeData then appends PCM bytes and refreshes the header, and setRecording(false)
 * closes the file.
 */
package com.ixvitix.core.stream;

import com.ixvitix.core.device.AudioDevice;
import com.lorrerex.audio.decode.ByteUtil;
import com.lormeza.util.Logger;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FskFileWriter {
	
	static Logger log = Logger.getLogger(FskFileWriter.class);
	
	private AudioDevice device = null;
	/**
	 * writeData reads isRecord without taking the lock; volatile makes the value set under
	 * recordLock visible there.
	 */
	private volatile Boolean isRecord = false;
	private final Object recordLock = new Object();
	private String fileDirectory = null;
	private String fileName = null;
	private WaveFile wavFile = null;

	public FskFileWriter(AudioDevice device) {
		log.info("FskStreamImp is initing.....");
		this.device = device;
	}

	/**
	 * 创建wav文件并写入文件头，失败时抛出IOException
	 */
	public final void createFile(String direc,String filename) {
		try {
			try {
				WaveFile f;
				if (wavFile != null) {
					wavFile.close();
					wavFile = null;
				}
				// Cleared first so that a failed call leaves setRecording refusing to start; they
				// are set again only after the header is written.
				fileDirectory = null;
				fileName = null;
				f = new WaveFile(device.getWaveParams());
				File f1 = new File(direc);
				if (!f1.exists()) {
					// Each prefix of the path is created in turn, rooted at "/", so "a/b" yields
					// mkdir on "/a" and then on "/a/b".
					String[] path_list = direc.split("/");
					StringBuffer b = new StringBuffer();
					for (int k = 0; k < path_list.length; k++) {
						b.append("/").append(path_list[k]);
						File file = new File(b.toString());
						if (!file.exists())
							file.mkdir();
					}
				}
				WaveFile f2 = f;
				String s =(new StringBuilder( String.valueOf(direc) )).append(File.separator).append( filename ).toString();
				f2.filePath = s;
				// In the standard WAV layout the fields below take 44 bytes; the array also holds
				// dataSize further bytes, left zero except where extra is copied at offset 44.
				byte abyte0[] = new byte[44 + f2.dataSize];
				int k = 0;
				byte abyte1[] = f2.riffId.getBytes();
				System.arraycopy( abyte1, 0, abyte0, k, abyte1.length );
				k += abyte1.length;
				abyte1 = ByteUtil.toBytes( f2.riffSize );
				System.arraycopy( abyte1, 0, abyte0, k, 4 );
				k += 4;
				abyte1 = f2.format.getBytes();
				System.arraycopy( abyte1, 0, abyte0, k, abyte1.length );
				k += abyte1.length;
				abyte1 = f2.subchunk1Id.getBytes();
				System.arraycopy( abyte1, 0, abyte0, k, abyte1.length );
				k += abyte1.length;
				abyte1 = ByteUtil.toBytes( f2.subchunk1Size );
				System.arraycopy( abyte1, 0, abyte0, k, 4 );
				k += 4;
				abyte1 = ByteUtil.toBytes( f2.audioFormat );
				System.arraycopy( abyte1, 0, abyte0, k, 2 );
				k += 2;
				abyte1 = ByteUtil.toBytes( f2.numChannels );
				System.arraycopy( abyte1, 0, abyte0, k, 2 );
				k += 2;
				abyte1 = ByteUtil.toBytes( f2.sampleRate );
				System.arraycopy( abyte1, 0, abyte0, k, 4 );
				k += 4;
				abyte1 = ByteUtil.toBytes( f2.byteRate );
				System.arraycopy( abyte1, 0, abyte0, k, 4 );
				k += 4;
				abyte1 = ByteUtil.toBytes( f2.blockAlign );
				System.arraycopy( abyte1, 0, abyte0, k, 2 );
				k += 2;
				abyte1 = ByteUtil.toBytes( f2.bitsPerSample );
				System.arraycopy( abyte1, 0, abyte0, k, 2 );
				k += 2;
				abyte1 = f2.subchunk2Id.getBytes();
				System.arraycopy( abyte1, 0, abyte0, k, abyte1.length );
				k += abyte1.length;
				abyte1 = ByteUtil.toBytes( f2.dataSize );
				System.arraycopy( abyte1, 0, abyte0, k, 4 );
				k += 4;
				if( f2.extra != null && f2.extra.length > 0 )
					System.arraycopy( f2.extra, 0, abyte0, k, f2.extra.length );
				// An existing file is refused rather than overwritten; the exception is turned
				// into an IOException below.
				if( (new File( s )).exists() )
					throw new Exception( "file is exists" );
				if( f2.file != null )
					f2.close();
				f2.file = new RandomAccessFile( s, "rw" );
				f2.file.write( abyte0 );
				wavFile = f2;
				log.info(filename);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
			fileDirectory = direc;
			fileName = filename;
		} catch (Throwable t) {
			// Rethrows the IOException unchanged even though the method declares no checked
			// exception.
			throw sneakyThrow(t);
		}
	}

	public final void writeData(byte[] abyte0, int c) {
		if (wavFile != null && isRecord){
			WaveFile f = wavFile;
			if (f.file != null) {
				try {
					// 追加数据到文件末尾
					f.file.seek(f.file.length());
					f.file.write(abyte0, 0, c);
					f.updateHeader();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final boolean setRecording(boolean flag) {
		// Returns false until a createFile call has succeeded.
		if (fileDirectory == null || fileName == null)
			return false;
		synchronized (recordLock) {
			isRecord = flag;
		}
		if (!flag) {
			if (wavFile != null) {
				wavFile.close();
			}
		}
		return true;
	}

	public final boolean getRecording() {
		synchronized (recordLock) {
			return isRecord;
		}
	}

	// 不声明受检异常而将其抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
