/*
 * Runs a two-way data link to an audio-jack device over tone-coded audio, kept as one shared
 * instance from getInstance. configure or configureFsk sets sample rates and tone frequencies.
 * connect then opens an FskSocket with either the plain tone pair or the FSK pair and keeps its
 * reader and writer. sendData writes a frame, receiveData reads one length-prefixed frame, and
 * submit writes and then reads. Each of these acts only after a successful connect; otherwise
 * sendData sends nothing and the other two return null. The synchronized methods share the busy,
 * stopRequested, bytesReceived and buffer fields, so they run one at a time.
 */
package com.lormeza.audio;

import android.os.Build;
import android.os.Environment;

import com.a.a.c.FskCodeParams;
import com.a.a.c.ToneType;
import com.lormeza.core.db.CardConfig;
import com.ixvitix.core.stream.AudioReader;
import com.ixvitix.core.stream.ConnectException;
import com.ixvitix.core.stream.FskOutputStream;
import com.ixvitix.core.stream.FskSocket;
import com.ixvitix.core.stream.StreamClosedException;
import com.ixvitix.core.stream.StreamIOException;
import com.lorrerex.audio.decode.ByteUtil;
import com.lormeza.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * <B>描述：</B> 音频服务
 */
public class AudioLink {

	public static Logger log = Logger.getLogger(AudioLink.class);

	private static AudioLink instance = new AudioLink();	
	/**
	 * Tones for the plain link chosen by connect when noEncrypt is true. configure rewrites their
	 * rates, frequencies and symbol lengths, so these constructor values hold only until it runs.
	 */
	FskCodeParams inputTone = new FskCodeParams(4000, 2000, 8000, 2000, ToneType.F2FTYPE);// 输入对象
	FskCodeParams outputTone = new FskCodeParams(4000, 2000, 16000, 2000, ToneType.F2FTYPE);// 输出对象	
	/**
	 * Tones for the FSK link chosen when noEncrypt is false. configureFsk rewrites their rates and
	 * frequencies.
	 */
	FskCodeParams fskInputTone = new FskCodeParams(2000, 1000, 8000, 1000, ToneType.F2FTYPE);// FSK输入对象
	FskCodeParams fskOutputTone = new FskCodeParams(2200, 1200, 16000, 1200, ToneType.FSKTYPE);// FSK输出对象
	int outputRate;
	int inputRate;
	
	int gain;// 增益
	private FskSocket transceiverFactory = null;// 流接收和流发送
	public AudioReader reader = null;// 读取输入流
	public FskOutputStream writer = null;// 写入输出流
	/**
	 * Set true on entry to the link methods and set back to false on their normal returns and
	 * rethrown IOExceptions.
	 */
	private boolean busy = false;// 是否处于繁忙状态
	private boolean stopRequested = false;
	/**
	 * Collects frame bytes in receiveData and submit, and is replaced by whatever ByteUtil.append
	 * returns.
	 */
	private byte[] packetBuffer = new byte[2048];// 数据包缓冲
	/**
	 * Holds the two-byte length prefix followed by the body. The read loops catch
	 * ArrayIndexOutOfBoundsException when a body does not fit, and then count only the two prefix
	 * bytes.
	 */
	private byte[] chunkBuffer = new byte[1024];// 数据块缓冲
	private int bytesReceived = 0;// 已接收字节数
	private boolean connected = false;// 判断是否启动连接
	private byte headerSize = 5;// 头文件大小
	private byte[] header = new byte[headerSize];// 头文件内容

	int timeout = 0;// 超时

	/*
	 * 私有构造函数
	 */
	private AudioLink() {
	}

	public static AudioLink getInstance() {
		return instance;
	}
	
	
	/**
	 * 获取设备型号
	 */
	public static String getDeviceModel() {
		// The model string is not repeated after the maker when it already starts with it. For
		// example, maker X with model X100 gives "X100", and model Y1 gives "X Y1".
		String manufacturer = Build.MANUFACTURER;// 获取制造商
		String model = Build.MODEL;// 获取设备模式
		if (model.startsWith(manufacturer)) {
			return model.toUpperCase();
		} else {
			return manufacturer.toUpperCase() + " " + model.toUpperCase();
		}
	}


	/**
	 * With a null config it falls back to gain 1 and 44100 Hz for both rates. Config fields are
	 * strings parsed by Integer.valueOf, so a non-numeric value throws NumberFormatException.
	 */
	public final void configure(CardConfig config) {		
		if (config == null) {
			gain = 1;
			outputRate=44100;
			inputRate = 44100;
			
		} else {
			this.gain=Integer.valueOf(config.gain).intValue();
			this.outputRate = Integer.valueOf(config.outputRate);
			this.inputRate = Integer.valueOf(config.inputRate);
			
		}
		// The input tone takes the output rate and the output tone takes the input rate.
		inputTone.setSampleRate(this.outputRate);	
		outputTone.setSampleRate(this.inputRate);
		// Both tones scale with gain. Gain 2 gives freq0 4000, freq1 2000 and symbol length 2000,
		// while gain 1 gives 2000, 1000 and 1000.
		inputTone.setFreq0(2000 * this.gain);
		inputTone.setFreq1(1000 * this.gain);
		inputTone.setSymbolLength(1000 * this.gain);
		outputTone.setSymbolLength(1000 * this.gain);
		outputTone.setFreq0(2000 * this.gain);
		outputTone.setFreq1(1000 * this.gain);
		
		log.info("out frequency=" + outputTone.getSampleRate() + " 0 =" + outputTone.getFreq0() + " 1 =" + outputTone.getFreq1() + "  in frequency ="+ inputTone.getSampleRate() + " 0 =" + inputTone.getFreq0() + " 1 =" + inputTone.getFreq1() + " rate="+ inputTone.getSymbolLength()); 
		
		// Pushes the new settings into streams that are already open. The writer also needs
		// headLength from config, so a null config leaves the writer unchanged.
		if (writer != null && config != null) {
			this.writer.encodeSamples(this.outputTone,Integer.valueOf(config.headLength).intValue());
		}
		if (reader != null) {
			this.reader.setParams(this.inputTone);
		}

	}

	/**
	 * Writes and flushes data only while connected. Exceptions are printed, not thrown, so a
	 * failed send looks the same to the caller as a successful one.
	 */
	public final synchronized void sendData(byte[] data) {
		busy = true;
		try {
			if (connected) {
				log.info("发送到服务器数据:" + ByteUtil.toHex(data));
				try {
					writer.write(data);
					writer.flush();
					busy = false;
				} catch (Exception e) {
					busy = false;
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			busy = false;
			e.printStackTrace();
		}

	}

	/**
	 * Opens streams only when not yet connected, so a repeat call returns true and keeps the
	 * existing streams. noEncrypt picks the plain tone pair; false picks the FSK pair.
	 */
	public final synchronized boolean connect(int waitTime, boolean noEncrypt,CardConfig mConfig) throws ConnectException, IOException {
		busy = true;
		try {
			if (!connected) {
				if (noEncrypt) {
					this.transceiverFactory = new FskSocket(this.inputTone,this.outputTone, mConfig);
				} else {
					this.transceiverFactory = new FskSocket(this.fskInputTone,this.fskOutputTone, mConfig);
				}
				// 全双工标志，当前未传给输入流
				boolean fullDuplex = Integer.valueOf(mConfig.fullDuplex).intValue() == 1 ? true : false;
				// An audioEffect of 1 opens both streams with effects on. The writer also gets
				// headLength in either case.
				if (Integer.valueOf(mConfig.audioEffect).intValue() == 1) {
					this.reader = this.transceiverFactory.openInputStream(true);
					this.writer = this.transceiverFactory.openOutputStream(true,Integer.valueOf(mConfig.headLength).intValue());
				} else {
					log.info("not need audioeffect");
					this.reader = this.transceiverFactory.openInputStream(false);
					this.writer = this.transceiverFactory.openOutputStream(false,Integer.valueOf(mConfig.headLength).intValue());
				}
				// The reader and writer get the same tone pair that the socket was built with.
				if (noEncrypt) {
					this.reader.setParams(this.inputTone);
					this.writer.encodeSamples(this.outputTone,Integer.valueOf(mConfig.headLength).intValue());
				} else {
					this.writer.encodeSamples(this.fskOutputTone,Integer.valueOf(mConfig.headLength).intValue());
					this.reader.setParams(this.fskInputTone);
				}
				// Unless the logger level is 4, both directions are also recorded to timestamped
				// in_ and out_ wav files in a folder under external storage.
				if (log.getLevel() != 4) {
					this.reader.createFile(Environment .getExternalStorageDirectory().getAbsolutePath()+ File.separator + "itron"+ File.separator, "in_"+ new Date().getTime() + ".wav");
					this.reader.startRecording();
					this.writer.createFile(Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "itron"+ File.separator,"out_" + new Date().getTime()+ ".wav");
					this.writer.startRecording();
				}
				this.reader.setTimeout(waitTime);// 设置读取超时
				connected = true;
				stopRequested = false;
				log.info("连接完成");
			}
		} catch (IOException e) {
			// Closes and drops the socket, leaves the link disconnected with stopRequested set,
			// and then rethrows the exception so the caller sees the failure.
			busy = false;
			connected = false;
			try {
				if (this.transceiverFactory != null)
					this.transceiverFactory.close();
			} catch (Exception localException1) {
				log.warn("未能关闭连接");
			}
			this.transceiverFactory = null;
			busy = false;
			connected = false;
			stopRequested = true;
			log.info("关闭连接");
			throw e;
		}
		busy = false;
		return connected;
	}


	/**
	 * Reads one frame and returns it with its two-byte prefix included. It returns null when not
	 * connected, when the status code is 2, when the prefix is short, or when nothing arrives.
	 */
	public final synchronized byte[] receiveData(int waitTime) throws IOException {
		busy = true;   //设置刷卡器状态为繁忙
		byte[] arrayOfByte=null;
		if (!connected) {
			busy=false;
			return arrayOfByte;
		}

		bytesReceived = 0;
		stopRequested = false;
		reader.setTimeout(waitTime);
		try {
			while ((reader != null) && !stopRequested) {
				// 接收数据
				int receivedLength = reader.read(chunkBuffer, 0, 2);
				if(reader.getStatus().getCode()==2){
					log.info("接收到的数据错误");
					stopRequested = true;
					busy=false;
					return null;
				}
				if (receivedLength < 2) {
					busy = false;
					return null;
				}
				// Body length, decoded by ByteUtil.readLength from the two prefix bytes.
				int packageSize = ByteUtil.readLength(chunkBuffer);
				try{
					// The body lands right after the prefix. The +2 makes the count include the
					// prefix.
					receivedLength = reader.read(chunkBuffer, 2, packageSize) + 2;
				}catch(ArrayIndexOutOfBoundsException e){
					e.printStackTrace();	
					receivedLength = 2;
				}
				packetBuffer = ByteUtil.append(packetBuffer, bytesReceived,chunkBuffer, receivedLength);
				bytesReceived += receivedLength;
				// For a prefix giving 10, a full read makes receivedLength 12 and bytesReceived
				// 12, and since 12 - 2 = 10 the loop stops. A short read of 6 leaves bytesReceived
				// 8, so the loop reads another prefix.
				if (packageSize == bytesReceived - 2) {
					stopRequested = true;
				}
			}
			if (bytesReceived > 0) {
				byte[] result = new byte[bytesReceived];
				// Copies only the filled part of packetBuffer, prefix included.
				System.arraycopy(packetBuffer, 0, result, 0, bytesReceived);
				busy = false;
				return result;
			} else {
				log.info("接收到服务器下发数据为空");
				busy = false;
				return null;
			}
		} catch (StreamClosedException e) {
			log.info("接收数据到服务器异常："+e.getMessage());
			busy = false;
			throw e;
		} catch (StreamIOException e){
			log.info("接收数据到服务器异常："+e.getMessage());
			busy = false;
			throw e;
		} catch (IOException e) {
			log.info("接收数据到服务器异常："+e.getMessage());
			busy = false;
			throw e;
		}


	}

	/**
	 * Unlike configure, this ignores config.gain and always uses gain 1. That leaves the FSK input
	 * at 2000, 1000 and 1000, and only the rates come from fconfig.
	 */
	public final void configureFsk (CardConfig fconfig) {
		if (fconfig == null) {
			this.gain = 1;
			this.outputRate=44100;
			this.inputRate=44100;
			
		} else {
			this.gain =1;
			this.outputRate = Integer.valueOf(fconfig.outputRate);
			this.inputRate = Integer.valueOf(fconfig.inputRate);			
		}
		fskInputTone.setSampleRate(outputRate);	
		fskOutputTone.setSampleRate(inputRate);
		fskInputTone.setFreq0(2000 * this.gain);
		fskInputTone.setFreq1(1000 * this.gain);
		fskInputTone.setSymbolLength(1000 * this.gain);
		// The FSK output tone is fixed at 2200 and 1200 with symbol length 1200, whatever the
		// config says.
		fskOutputTone.setSymbolLength(1200);
		fskOutputTone.setFreq0(2200);
		fskOutputTone.setFreq1(1200);
		log.info("fsk out frequency=" + fskOutputTone.getSampleRate() + " 0 =" + fskOutputTone.getFreq0() + " 1 =" + fskOutputTone.getFreq1() + "  in frequency ="+ fskInputTone.getSampleRate() + " 0 =" + fskInputTone.getFreq0() + " 1 =" +fskInputTone.getFreq1()); 

		if (this.writer != null && fconfig != null) {
			log.info(" HEAD "+fconfig.headLength +"   SPEED "+fconfig.gain);
			this.writer.encodeSamples(this.fskOutputTone, Integer.valueOf(fconfig.headLength).intValue());
		}
		if (this.reader != null) {
			this.reader.setParams(this.fskInputTone);
		}

	}
	

	
	
	/**
	 * Sends data and then reads one reply frame with the same loop as receiveData. The timeout is
	 * applied only when a reader exists.
	 */
	public synchronized byte[] submit(byte[] data, int waitTime) throws IOException {
		byte[] arrayOfByte=null;
		busy = true;
		bytesReceived = 0;
		stopRequested = false;
		if(reader!=null){
		reader.setTimeout(waitTime);
		}
		try {
			if (!connected) {
				busy = false;
				return null;
			} else {
				log.info("发送到服务器数据:" + ByteUtil.toHex(data));
				if (reader != null && writer != null) {
					writer.write(data);
					writer.flush();
				}
				int receivedLength;
				timeout  = 5000;
				int packageSize;
				 // The loop ends when a whole frame has arrived or when any early return fires.
				 while ((reader != null) && !stopRequested) {
					
					receivedLength= reader.read(chunkBuffer, 0, 2);
					
					if(reader.getStatus().getCode()==2){
						log.info("接收到的数据错误");
						stopRequested = true;
						busy=false;
						return null;
					}
					if (receivedLength < 2) {
						busy = false;
						return null;
					}
					packageSize = ByteUtil.readLength(chunkBuffer);
					try{
						receivedLength = reader.read(chunkBuffer, 2, packageSize) + 2;
					}catch(ArrayIndexOutOfBoundsException e){
						e.printStackTrace();	
						receivedLength = 2;
					}
					packetBuffer = ByteUtil.append(packetBuffer, bytesReceived,chunkBuffer, receivedLength);
					bytesReceived += receivedLength;
					if (packageSize == bytesReceived - 2) {
						stopRequested = true;
					}
				}
				// With no reader or no bytes it falls through and returns null.
				if (reader != null) {
					reader.getStatus();
					if (bytesReceived > 0) {
						byte[] result = new byte[bytesReceived];
						System.arraycopy(packetBuffer, 0, result, 0, bytesReceived);
						busy = false;
						return result;
					}
					log.info("接收到服务器下发数据为空");
				}
			}
		} catch (StreamClosedException e) {
			log.info("接收数据到服务器异常："+e.getMessage());
			busy = false;
			throw e;
		} catch (StreamIOException e){
			log.info("接收数据到服务器异常："+e.getMessage());
			busy = false;
			throw e;
		} catch (IOException e) {
			log.info("接收数据到服务器异常："+e.getMessage());
			busy = false;
			throw e;
		}
		busy = false;
		return arrayOfByte;
	}



}
