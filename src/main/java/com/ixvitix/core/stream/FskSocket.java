/*
 * Owns one audio device built from the encode and decode parameters and hands out a reader and an
 * output stream over it. The constructor refuses a device that is already recording or playing.
 * Each open method returns the stored stream when this socket already opened that side. close
 * shuts the output and then the reader.
 */
package com.ixvitix.core.stream;

import com.a.a.c.FskCodeParams;
import com.a.a.c.ToneType;
import com.ixvitix.core.device.AudioDevice;
import com.ixvitix.core.device.AudioDeviceImpl;
import com.lormeza.core.db.CardConfig;
import com.lormeza.util.Logger;

/**
 * 持有输入输出音频流，用于开启或关闭音频设备
 */
public class FskSocket {
	static Logger log = Logger.getLogger(FskSocket.class);
	
	public static final FskCodeParams fskParams = new FskCodeParams( 2200, 1200, 8000, 1200 ,ToneType.FSKTYPE);
	public static final FskCodeParams f2fParams = new FskCodeParams( 2000, 1000, 8000, 1000 ,ToneType.F2FTYPE);

	private AudioReader inputStream = null;//读输入流
	private FskOutputStream outputStream = null;//写输出流 
	private boolean fullDuplex = false;//是否全双工
	private AudioDevice audioDevice = null;
	private boolean open = true;
	private FskCodeParams encodeParams = null;
	private FskCodeParams decodeParams = null;
	private CardConfig listener ;
	
	public FskSocket(FskCodeParams encodeParams,FskCodeParams decodeParams,CardConfig ids) throws ConnectException
	{
		this.fullDuplex = true;
		this.encodeParams = encodeParams;
		this.decodeParams = decodeParams;
		listener = ids;
		this.audioDevice = new AudioDeviceImpl( this.encodeParams,this.decodeParams,ids );
		synchronized( this )
		{
			if(audioDevice.isRecordOpened() || audioDevice.isPlayOpened() )
				throw new ConnectException("audio is using....");
		}
	}

	public final AudioReader openInputStream(Boolean _recording) throws ConnectException
	{
		if(!open){
			throw new ConnectException("FskSocket is close");
		}
		if(encodeParams == null ||decodeParams == null){
			throw new ConnectException("FskCodeParams is null");
		}
		try {
			synchronized( this ) 
			{
				// A record side that is already open with no reader stored here belongs to another
				// user; if this socket opened it, the stored reader is returned instead of a new
				// one.
				if(inputStream == null && audioDevice.isRecordOpened())
					throw new ConnectException("Audio is using by other");
				if(!audioDevice.isRecordOpened())
					inputStream = new AudioReader(this.audioDevice,fullDuplex,_recording,listener);
			}
			return inputStream;
		} catch (Exception e) {
			// Any failure, including the ConnectException above, is printed and replaced by the
			// generic one below.
			e.printStackTrace();
		}
		throw new ConnectException("FskInputStream is null");
	}
	
	public final FskOutputStream openOutputStream(Boolean recording, int i)throws ConnectException
	{
		if(!open){
			throw new ConnectException("FskSocket is close");
		}
		if(this.encodeParams == null ||decodeParams == null){
			throw new ConnectException("FskCodeParams is null");
		}
		try {
			synchronized( this ) 
			{
				if(outputStream == null && audioDevice.isPlayOpened())
					throw new ConnectException("Audio is using by other");
				if(!audioDevice.isPlayOpened())
					outputStream = new FskOutputStream(this.audioDevice,fullDuplex,recording,i);
			}
			return outputStream;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConnectException(e.getMessage());
		}
		
	}

	public final void close() {
		if( open ){
			try{
				// Each side is closed in its own try, so a failure on the output still lets the
				// reader close; open turns false either way, making later calls no-ops.
				if( outputStream != null ){
					outputStream.close();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				if( inputStream != null ){
					inputStream.close();
					// Spins until the reader reports closed, so close returns only after input has
					// fully stopped.
					while (true) {
						if(inputStream.isClosed() == true){
							break;
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			open = false;
		}
	}
}
