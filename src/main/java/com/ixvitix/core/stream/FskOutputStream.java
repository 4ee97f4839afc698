/*
 * Buffers bytes written to it, encodes them with the F2F or FSK encoder chosen by the device's
 * tone type, and plays the result through the device. Bytes collect in a 1024-byte buffer, and
 * write flushes when it fills. flush encodes the buffered bytes, prepends the header cached by
 * encodeSamples, and hands the PCM to writeChunk. writeChunk also copies that PCM to the WAV
 * writer while recording is on. header stays null until encodeSamples runs, so earlier chunks go
 * out without one. close flushes and then releases the play side.
 */
package com.ixvitix.core.stream;

import com.ixvitix.core.codec.EncodedData;
import com.ixvitix.core.codec.F2FEncoder;
import com.a.a.c.FskCodeParams;
import com.ixvitix.core.codec.FskEncoder;
import com.a.a.c.ToneType;
import com.ixvitix.core.device.AudioDevice;
import com.lormeza.util.Logger;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * 将待发送的报文按照通道编码转为pcm数据写入音频流
 */
public class FskOutputStream extends OutputStream {
	
	static Logger log = Logger.getLogger(FskOutputStream.class);

	/**
	 * Static, so construction is serialised across every instance: the check that play is not
	 * already open and the open itself happen under one lock.
	 */
	private static Byte lock = new Byte((byte) 0);
	private AudioDevice device = null;
	private F2FEncoder f2fEncoder = null;
	private FskEncoder fskEncoder= null;

	// 存放待发送报文的字节数组
	private ByteBuffer buffer = null;
	//写入流分割字节数组
	private byte[] chunk = null;
	//写入的线程锁
	private Byte writeLock = new Byte((byte) 0);
	//保存音频的wav类
	FskFileWriter writer = null;
	//音频回调接口
	AudioCallback callback = null;
	//流是否打开
	private boolean open = true;
	private byte[] header = null;
	
	/**
	 * Pending bits that flush packs into bytes; bitCount says how many are valid.
	 */
	BitSet bits = new BitSet(10*1024);
	int bitCount = 0;

	public FskOutputStream(AudioDevice device, boolean flag,boolean brecord,int chunkSize) throws StreamOpenException
	{
		synchronized (lock) {
			this.device = device;
			if( this.device.isPlayOpened() )
				throw new StreamOpenException(this, "Play Audio is opened");	
			this.device.preparePlay();
			if( this.device.openPlay(brecord) == false )
				throw new StreamOpenException(this, "Play Audio device open failed");
			if(this.device.getEncodeParams().getToneType() == ToneType.F2FTYPE){
				f2fEncoder = new F2FEncoder(this.device.getEncodeParams(),flag,chunkSize);
			}else if(this.device.getEncodeParams().getToneType() == ToneType.FSKTYPE){
				fskEncoder = new FskEncoder(this.device.getEncodeParams(),flag,chunkSize);
			}
			buffer = ByteBuffer.allocate(1024);
            chunk = new byte[buffer.limit()];
            writer = new FskFileWriter(this.device);
			log.info("FskOutputStream is inited.....");
		}
	}
	
	public final void encodeSamples(FskCodeParams apubfskcodeparams,int sampleCount) // 设置编码参数并获取报文头
	{
		if(device.getEncodeParams().getToneType() == ToneType.F2FTYPE){
			if( f2fEncoder != null){
				f2fEncoder.init(apubfskcodeparams,sampleCount);
			}
		}
		else if(device.getEncodeParams().getToneType() == ToneType.FSKTYPE){
			if( fskEncoder != null){
				fskEncoder.init(apubfskcodeparams,sampleCount);
			}
		}
		
		if(device.getEncodeParams().getToneType() == ToneType.F2FTYPE){
			if( f2fEncoder != null){
				header = f2fEncoder.getHeader();
			}
		}
		if(device.getEncodeParams().getToneType() == ToneType.FSKTYPE){
			if( fskEncoder != null){
				header = fskEncoder.getHeader();
			}
		}
	}
	
	public final void createFile(String direc,String filename) {
		writer.createFile(direc, filename);
	}

	public final boolean startRecording() {
		return writer.setRecording(true);
	}

	@Override
	public void close() throws IOException {
		// A second close throws because open is already false; flush runs first so buffered bytes
		// are played before the device closes.
		if(!open){
			throw new IOException("FskOutputStream is close");
		}
		flush();
		open = false;
		if( device != null )
		{
			device.closePlay();
		}
		log.info("FskOutputStream is closeed.....");
	}
	
	// 如果缓冲不为空，则编码缓冲的数据，并写入
	@Override
	public void flush() throws IOException {
		if(!open){
			throw new IOException("FskOutputStream is close");
		}
		synchronized (writeLock) {
			int i = buffer.position();
			if (i > 0) {
				//把Buffer中的byte 缓冲 指针指向起始字节
				((Buffer) buffer).position(0);
				buffer.get(chunk, 0, i);
				if (buffer.position() > 0) 
				{
					EncodedData encodeData = null;
					if(device.getEncodeParams().getToneType() == ToneType.F2FTYPE){
						encodeData = f2fEncoder.encode( chunk, buffer.position());
					}else if(device.getEncodeParams().getToneType() == ToneType.FSKTYPE){
						encodeData = fskEncoder.encode( chunk, buffer.position());
					}
					if(header != null){
						// With a 10-byte header and 2000 encoded bytes, 2010 bytes go to the
						// device in one call.
						byte[] bytes = new byte[header.length+encodeData.length];
						System.arraycopy( header, 0, bytes, 0, header.length );
						System.arraycopy( encodeData.data, 0, bytes, header.length, encodeData.length );
						writeChunk(bytes, bytes.length);
					}else{
						writeChunk(encodeData.data, encodeData.length);
					}
				}
				((Buffer) buffer).position(0);
			}
			//处理最后的bit位
			if(bitCount > 0){
				// Bits are rounded up to whole bytes and packed least significant first: bit n*8+m
				// becomes bit m of byte n, so 13 bits give 2 bytes with the last 3 bits zero.
				int bitDataSize = (bitCount+7)/8;
				byte[] bitData = new byte[bitDataSize];
				for (int n = 0; n < bitData.length; n++) {
		            for(int m=0;m<8;m++){
		            	bitData[n] = (byte) (bitData[n] | ((bits.get((n*8+m)) ? ((byte) 1 << m) : 0)));
		            }
		        }
				EncodedData encodeData = null;
				encodeData = f2fEncoder.encode( bitData, bitData.length);
				if(header != null){
					byte[] bytes = new byte[header.length+encodeData.length];
					System.arraycopy( header, 0, bytes, 0, header.length );
					System.arraycopy( encodeData.data, 0, bytes, header.length, encodeData.length );
					writeChunk(bytes, bytes.length);
				}else{
					writeChunk(encodeData.data, encodeData.length);
				}
				bitCount = 0;
			}
		}
	}

	@Override
	public void write(int i) throws IOException //写入数据
	{
		if(!open){
			throw new IOException("FskOutputStream is close");
		}
		synchronized (writeLock) {
			buffer.put((byte) i);
			// flush re-enters the same lock on this thread, so writing the 1024th byte encodes the
			// whole block before write returns.
			if (buffer.position() == buffer.limit()) { //若当前指针为最大长度，则保存byte到输出流（音频流）
				flush();
			}
		}
	}
	
	private void writeChunk(byte abyte0[], int i)
	{
		try{
			device.writePlayData( abyte0, i );
	        // Recording copies the same bytes that were played, so the WAV file holds the encoded
	        // PCM, including any header.
	        if(writer.getRecording())
	        	writer.writeData( abyte0, i );
	        AudioCallback currentCallback = callback;
	    }
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
}
