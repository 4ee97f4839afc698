/*
 * Drives a card reader over the phone's audio link. Each public command configures the link, sends
 * a framed command and waits for a reply. Outgoing frames are encrypted when a session key is set.
 * The reply is decoded into the CommandResult held in the shared result field. The single instance
 * is built once: its constructor registers a headset-plug receiver, loads audio parameters for the
 * phone model from the config database (or fixed defaults) and sets the ringer and music volume.
 * parseResponse checks reply lengths and, with a key, a 4-byte MAC, mapping failures to fixed
 * result codes and listener callbacks. In mode "0" the reader is switched active around each send
 * and receive.
 */
package com.zalratec.command;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.lormeza.audio.AudioLink;
import com.lorrerex.audio.decode.ByteUtil;
import com.lormeza.core.db.CardConfig;
import com.lormeza.core.db.ConfigDatabase;
import com.lormeza.core.db.PhoneParameter;
import com.ixvitix.core.stream.StreamClosedException;
import com.lormeza.util.Logger;
import com.lormeza.util.SharedPrefs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardCommander {
	
	/**
	 * Created by the first getInstance call and never replaced afterwards.
	 */
	private static CardCommander instance;
	AudioLink device;
	Listener listener;
	/**
	 * Each public command assigns a fresh CommandResult here, fills it and returns that same
	 * object, so it holds only the latest command's outcome.
	 */
	public CommandResult result;
	/**
	 * When non-null, sendData encrypts every outgoing frame with it and parseResponse reads and
	 * checks a 4-byte MAC on each reply; when null, frames go out plain and verifyMac returns
	 * true.
	 */
	public byte[] sessionKey;							//终端密钥
	static int statusResend;
	static int statusIdle;
	private static int statusAckOk;
	private static int statusError;
	private static int statusException;
	private static int statusNoReply;
	private static int statusUnknown;
	static int statusCardError;
	/**
	 * Default reply wait in milliseconds; executeCommand uses a separate 33000 ms wait for the
	 * card operation.
	 */
	private static int timeoutMillis;
	private static byte timeoutCode;
	private static byte checkErrorCode;
	private static byte errorCode;
	private static byte exitCode;
	private CommandBuilder commandFactory;
	private byte[] lastResponse;		//上一个接收到的响应
	private boolean busy;
	Logger log = Logger.getLogger(CardCommander.class);
	private ServiceReceiver receiver ;
	private Context context;

	private AudioManager audioManager;
    int mode = 0;
    private String sdkVersion = "sdk ver 3.11";
    
    ConfigDatabase database;
    
    private PhoneParameter dbParameter;
    /**
     * Settings handed to device.configure and device.connect; its mode string decides whether the
     * reader is toggled active around sends and receives.
     */
    private CardConfig phoneParameter;

	/**
	 * Several statuses share numbers: statusIdle and statusAckOk are 1, statusResend and
	 * statusError are 2, statusUnknown and statusException are 3, statusCardError and
	 * statusNoReply are 4. receiveAck and executeCommand compare against statusAckOk,
	 * statusResend, statusException and statusNoReply.
	 */
	static
	{
		statusIdle = 1;
		statusResend = 2;
		statusCardError = 4;
		statusError = 2;
		statusAckOk = 1;
		statusUnknown = 3;
		statusException = 3;
		statusNoReply = 4;
		timeoutMillis = 5000;
		// Result codes written to CommandResult.resultCode: -1 when no frame arrives, 1 on
		// timeout, 10 on user exit; parseResponse separately uses -2 for a bad length or MAC.
		checkErrorCode = -1;
		errorCode = -9;
		timeoutCode = 1;
		exitCode = 10;
	}
    
	/**
	 * The constructor's side effects (receiver registration, database lookup, volume change)
	 * happen only on the call that creates the instance, and later context and listener arguments
	 * are ignored.
	 */
	public static CardCommander getInstance(Context context,Listener listener) {
		
		if (instance == null) {
			instance = new CardCommander(context,listener);
		}
		
		return instance;
	}	

	private CardCommander(Context context,Listener listener) {
		
		device = AudioLink.getInstance();
		this.context = context;
		this.listener = listener;
		log.debug("SDK ver: "+sdkVersion);
		lastResponse = null;
		busy = false;
		commandFactory = new CommandBuilder();
		
		//register the headphone broadcast
		if (receiver == null) {
			// Registers for headset plug broadcasts on the supplied context; the field starts null
			// in a new instance, so this runs once per instance.
			receiver = new ServiceReceiver(this);
			IntentFilter ff = new IntentFilter();
			ff.addAction("android.intent.action.HEADSET_PLUG");
			this.context.registerReceiver(receiver, ff);
			log.debug("register ServiceReceiver");
		}
		
		database  = ConfigDatabase.getInstance(this.context);
		
		// Queries stored audio parameters for this phone model; only the first matching row is
		// used, and an empty result leaves dbParameter null.
		String phoneModel = AudioLink.getDeviceModel();
		Map conditionsparameter = new HashMap();
		conditionsparameter.put("modelnumber=", phoneModel);
        log.debug("手机型号:"+phoneModel);
        
		database  = ConfigDatabase.getInstance(this.context);
		List<PhoneParameter> lists = ConfigDatabase.query("TB_PHONE_PARAMETER",conditionsparameter);
		if(lists.size()>0){
			dbParameter = lists.get(0);
		}else{
			dbParameter = null;
		}
       
	 // Copies the database row into the CardConfig the audio link takes; deviceName receives
	 // deviceModel as well.
	 if(dbParameter!=null){
           phoneParameter = new CardConfig();
           phoneParameter.headLength=dbParameter.headLength;
           phoneParameter.outputRate=dbParameter.outputRate;
           phoneParameter.audioEffect=dbParameter.audioEffect;
           phoneParameter.mode=dbParameter.mode;
           phoneParameter.deviceModel=dbParameter.deviceModel;
           phoneParameter.deviceName=dbParameter.deviceModel;
           phoneParameter.inputRate=dbParameter.inputRate;
           phoneParameter.gain=dbParameter.gain;
           phoneParameter.recordChannels=dbParameter.recordChannels;
           phoneParameter.fullDuplex=dbParameter.fullDuplex;
           phoneParameter.sampleMode=dbParameter.sampleMode;
           phoneParameter.gainMode=dbParameter.gainMode;
	 }
	  // No row for this model, so fixed defaults apply: input and output rates of 8000, mode "0",
	  // one record channel and full duplex "1".
	  if(phoneParameter==null){
	        	phoneParameter = new CardConfig();
	            log.debug("null");
	            phoneParameter.headLength="500";
	            phoneParameter.outputRate="8000";
	            phoneParameter.audioEffect="0";
	            phoneParameter.mode="0";
	            phoneParameter.deviceModel="unknow";
	            phoneParameter.deviceName="unknow";
	            phoneParameter.inputRate="8000";
	            phoneParameter.gain="1";
	            phoneParameter.recordChannels="1";
	            phoneParameter.fullDuplex="1";
	            phoneParameter.sampleMode="0";
	            phoneParameter.gainMode="4";
		  }
		//调节音量
		adjustVolume();
		
      
	}

	/**
	 * Used when receive returns null instead of a frame: sets code -1 and calls onCheckCRCErr;
	 * does nothing when res is null.
	 */
	private void reportCheckError(CommandResult res)
	{
		if(res != null)
		{
			res.resultCode = checkErrorCode;
	    	listener.onCheckCRCErr();
			log.debug("返回结果"+ ByteUtil.byteToHex(res.resultCode));
			log.info("校验和错误");
		}
	}
	
	/**
	 * Reply layout: bytes 0-1 frame length, byte 2 sequence, bytes 3-4 command code, byte 5 result
	 * code, bytes 6-7 payload length, payload from byte 8. Replies shorter than the 8-byte header
	 * get code -2.
	 */
	private void parseResponse(byte[] data, CommandResult res)
	{
		if (data.length < 8)
		{
			log.debug("应答长度不足");
			res.resultCode = -2;
			return;
		}
		res.sequence = data[2];
		
        byte[] tmp = new byte[2];
        System.arraycopy(data, 3, tmp, 0, 2);
        res.commandCode = tmp;
        
        res.resultCode = data[5];

        // Payload length is big-endian, e.g. 0x01 0x02 gives 1*256+2 = 258. It must fit after the
        // header or the reply is rejected with -2; zero leaves data null.
        int len = ByteUtil.toUnsigned(data[6]) * 256 + ByteUtil.toUnsigned(data[7]);

        byte[] content = null;
        if (len != 0)
        {
            if (len > data.length - 8)
            {
                log.debug("应答长度不符");
                res.resultCode = -2;
                return;
            }
            content = new byte[len];
            System.arraycopy(data, 8, content, 0, len);
        }
        res.data = content;
        
        byte[] mac = null;
        if (sessionKey!= null)
        {
            mac = new byte[4];
            // With a key, the frame length in bytes 0-1 locates the MAC at offset len-2. A 22-byte
            // array with len 20 yields bytes 18-21, the last four. len must be at least 2 and
            // len+2 must not exceed the array.
            len = ByteUtil.toUnsigned(data[0]) * 256 + ByteUtil.toUnsigned(data[1]);
            if (len < 2 || len + 2 > data.length)
            {
                log.debug("应答长度不符");
                res.resultCode = -2;
                return;
            }
            System.arraycopy(data, len-2, mac, 0, 4);
        }
        res.responseMac = mac;
        
        String str_commandid = ByteUtil.toHex(res.commandCode);
        
        // verifyMac is evaluated first for every reply, so its onKeyError callback can fire even
        // for command code "0200" (as hex text), whose replies are never marked -2 for a MAC
        // mismatch.
        if (!verifyMac(data, sessionKey) && !str_commandid.equals("0200"))
        {
           log.debug("校验不对返回 FE");
            res.resultCode = -2;
        }
	}
	
	/**
	 * Without a key this returns true. Otherwise the last four bytes are compared with
	 * CryptoUtil.computeMac over bytes 2 up to the MAC (length-6 bytes, so bytes 2-17 of a 22-byte
	 * frame). A crypto exception calls onKeyError and yields false.
	 */
	private boolean verifyMac(byte[] data, byte[] key)
	{
		boolean bol = false;
		if(key == null)
		{
			bol = true;
		}
		else
		{
			byte[] revmac = new byte[4];
			System.arraycopy(data, data.length-4, revmac, 0, 4);
			byte[] remean = new byte[data.length-6];
			System.arraycopy(data, 2, remean, 0, data.length-6);
	        try {
	            bol = Arrays.equals(revmac,CryptoUtil.computeMac(remean, key));
	        }
	        catch (Exception e)
	        {
	            listener.onKeyError();
	            e.printStackTrace();
	        }
		}
		return bol;
	}
	
	   /**
	    * Waits up to timeout ms for one frame and records it in lastResponse. In mode "0" the
	    * reader is active only for the wait. An exception propagates before the reader is switched
	    * off, so callers switch it off in their catch blocks.
	    */
	   private byte[] receive(int timeout) throws StreamClosedException,IOException {
	    	try{
	       		   if(phoneParameter.mode.equals("0")){
		    		   device.reader.setActive(true);
		    	   }
	    		   lastResponse = device.receiveData(timeout);
	    		   if(phoneParameter.mode.equals("0")){
		    		   device.reader.setActive(false);
		    	   }
	    	   }
	    	  catch(StreamClosedException tx) {
	    		  throw tx;
	    	  }
	    	  catch(IOException tx) {
	    		  throw tx;
	    	  }
	       return lastResponse;
	}
	
	/**
	 * Maps an IOException from receive to code 1 and calls onTimeout; does nothing when res is
	 * null.
	 */
	private void reportTimeout(CommandResult res)
	{
		if(res != null)
		{
			res.resultCode = timeoutCode;
	    	listener.onTimeout();
			log.debug("返回结果"+ ByteUtil.byteToHex(res.resultCode));
			log.info("命令处理超时");
		}
	}
	
	/**
	 * If encryption throws, nothing is sent and only onKeyError signals it; callers still go on to
	 * wait for a reply.
	 */
	private void sendData(byte[] apdu)
	{
    	   if(phoneParameter.mode.equals("0")){
    		   device.reader.setActive(true);
    	   }
	       if (sessionKey != null)
	       {
	           try
	           {
	               byte[] bytes = CryptoUtil.encrypt(apdu, sessionKey);
	               device.sendData(bytes);
	           }
	           catch (Exception e)
	           {
	            	listener.onKeyError();
	           	    log.info("input key error");
	           }
	       }
	       else
	       {
	           device.sendData(apdu);
	       }
	}
	
	/**
	 * Splits at 0xFF (-1) bytes. The first run ends at the first 0xFF; following separators are
	 * skipped; the second run ends at the next 0xFF or the array end. For example, 31 32 33 FF FF
	 * 34 35 gives runs of 3 and 2 bytes.
	 */
	private void parseTrackData(byte[] trackdata, CommandResult res)
	{
		int index = 0;
		while(index < trackdata.length && trackdata[index] != -1)
		{
			index ++;
		}
		byte[] track1 = new byte[index]; 
		System.arraycopy(trackdata, 0, track1, 0, index);
		while(index < trackdata.length && trackdata[index] == -1)
		{
			index ++;
		}
		int i = index;

		while(i < trackdata.length && trackdata[i] != -1)
		{
			i ++;
		}
		int l = i - index;
		byte[] track2 = null;
		if(l != 0)
		{
			track2 = new byte[l]; 
			System.arraycopy(trackdata, index, track2, 0, l);
		}
	    	
    	// A first run of 21 or more bytes is stored as track 3 and a shorter one as track 2. A
    	// second run always overwrites track3, so in the example above track2 gets 31 32 33 and
    	// track3 gets 34 35.
    	if(track1.length >= 21)
    	{
    		res.track3 = track1;
    		log.debug("三磁道数据长度："+res.track3.length);
    		
    	}
    	else
    	{
    		res.track2 = track1;
    		log.debug("二磁道数据长度："+res.track2.length);
    	}
    	
    	if(track2 != null)
    	{
    		res.track3 = track2;
    		log.debug("三磁道数据长度："+res.track3.length);
    	}
	}
	
	/**
	 * Resends exactly once when the first ack is missing or not ok (statusResend) and returns the
	 * second ack as is; no reply or a closed stream is not retried.
	 */
	private AckResult sendWithRetry(byte[] apdu)
	{
	    AckResult resp = new AckResult();
	       sendData(apdu);
	       resp = receiveAck();
	       if (resp.status == statusResend)
	        {
	        	log.info("send again");
	            sendData(apdu);
	            resp = receiveAck();
	        }
        return resp;
	}
	
	/**
	 * A StreamClosedException is reported as user exit: code 10, with no listener callback.
	 */
	private void reportUserExit(CommandResult res)
	{
		if(res != null)
		{
			res.resultCode = exitCode;	    	
			log.debug("返回结果"+ ByteUtil.byteToHex(res.resultCode));
			log.info("用户退出");
		}
	}
	
	  /**
	   * Runs at the start of every public command. A connect failure is reported through
	   * onConnectErr only, and the command carries on afterwards.
	   */
	  private void configurePhone() {
          
     	  try {
     		 log.debug("phoneParameter is"+ phoneParameter);
			   device.configure(phoneParameter);
			   device.connect(5000, true,phoneParameter);
			   
			   if(phoneParameter.mode.equals("0")){
				   device.reader.setActive(true);
			   }
			} catch (IOException e) {
				listener.onConnectErr();
	           	e.printStackTrace();
			}
		   
      }
	  
	/**
	 * Classifies the first reply. Byte 5 equal to -128 (0x80) means ack ok. A null frame, a frame
	 * of five bytes or fewer, or any other byte 5 means resend, with the frame kept in data. A
	 * closed stream gives statusException; any other IOException gives statusNoReply.
	 */
	private AckResult receiveAck()
	{
		AckResult resultbytes = new AckResult();
		try
		{
			byte[] bs = this.receive(timeoutMillis);
			resultbytes.data = bs;
			if (bs == null)
			{
				log.info("recv ack null");
				resultbytes.status = statusResend ;
			}
			else if (bs.length > 5 && bs[5] == -128)
			{
				log.info("recv ack ok");
				resultbytes.status = statusAckOk ;
			}
			else
			{
				log.info("recv ack false");
				resultbytes.status = statusResend ;
			}
		}
		catch (StreamClosedException e)
		{
			resultbytes.status = statusException ;
		}
		catch (IOException e)
		{
			resultbytes.status = statusNoReply ;
		}
		
		return(resultbytes);
	}
	
	/**
	 * Saves the current ringer mode and music volume under "Config" in shared preferences before
	 * changing them, then forces normal ringer mode and sets the music volume as a percentage of
	 * its maximum.
	 */
	private void adjustVolume()
	{
		audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		
		log.info("getRingerMode"+audioManager.getRingerMode());
		SharedPrefs aprefs = new SharedPrefs(context); 
		aprefs.writePref("Config", "AudioMode", audioManager.getRingerMode()+"");
		//RingerMode 2
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		
		log.info("getStreamVolume"+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		//保存音量
		aprefs.writePref("Config", "AudioVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+"");
		int maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int setvolume = 85;
	  // The percentage comes from the stored volume, defaulting to 85 when there is no row or it
	  // isn't a number. With a maximum of 15: 15*85/100 = 12 after integer division.
	  if(dbParameter!=null){
		  try
		  {
			  setvolume = Integer.valueOf(dbParameter.volume);
		  }
		  catch(Exception e)
		  {
		  }
	  }
	  int flags = 0;
	  // Flags come only from the database row's gainMode, defaulting to 0; the fallback
	  // CardConfig's gainMode "4" is not read here.
	  if(dbParameter!=null){
		  try
		  {
			  flags = Integer.valueOf(dbParameter.gainMode);
			  log.debug("getStreamVolumeflags:"+flags);
		  }
		  catch(Exception e)
		  {
		  }
	  }
	  int volume = maxVolume * setvolume / 100;
	  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, flags);
	}
	
	/**
	 * Sends the fixed info command with no ack step and a single wait of timeoutMillis.
	 */
	public final CommandResult readCardInfo()
	{
		configurePhone();
		 sendData(CommandBuilder.readInfoCommand);
		
		result = new CommandResult();

		try {			
			  byte[] bs2 = receive(timeoutMillis);
			  if (bs2 != null) {
				 parseResponse(bs2, result);
				 log.debug("返回结果："+result.resultCode);
				 if (result.data != null) {
					 CommandResult res = result;
					 byte[] Data = res.data;
					 // Payload: 8 bytes PSAM number, 10 bytes terminal ID, a length byte at index
					 // 18, then version text from 19. A 24-byte payload with byte 18 = 5 gives
					 // version bytes 19-23; a zero or overlong length leaves version unassigned.
					 if(Data != null){
						  if(Data.length<8){
						    	      res.psamNo  = null;
						    	      res.terminalNo = null;
						    	      res.version = null;
						         }else{
						    	     res.psamNo = new byte[8];
						    	     System.arraycopy(Data, 0, res.psamNo, 0, 8); 
						    	 log.debug("PSAM卡号="+ByteUtil.toHexString(res.psamNo, 8));
						    	 if(Data.length<18){
						    	      res.terminalNo = null;
						    	      res.version = null;
						    	 }else{
						    	     res.terminalNo = new byte[10];
						    	     System.arraycopy(Data, 8, res.terminalNo, 0, 10);
						    		 log.debug("   终端ID="+ByteUtil.toHexString(res.terminalNo, 10));
						    		 
						    		 if(Data.length>18){
						    			 	int seq = ByteUtil.toUnsigned(Data[18]);
						    				if(seq!=0 && 19 + seq <= Data.length)
						    				{
						    				res.version = new byte[seq];
						    				System.arraycopy(Data, 19, res.version, 0, seq);
						    			 	log.debug("    版本信息="+ByteUtil.toText(res.version, res.version.length));
						    				}
						    		   }else{
						    			   res.version = null;
						    		   }
						    	 }
						   }		
					       
	    		      }   
				}
		} else {
				   // The reply was null, so this is reported as a check error.
				   reportCheckError(result);
				   }
		} catch (StreamClosedException e) {
			           reportUserExit(result);
			           device.reader.setActive(false);
		} catch (IOException e) {
			     reportTimeout(result);
			     device.reader.setActive(false);
		}
		return(result);
	}
	
	// 发送指令，等待用户操作后解析应答中的卡号、磁道、密码、PSAM卡号、终端序列号和MAC
	public final CommandResult executeCommand(int cla, int ins, int p1, byte p2, byte[] content)
	{
		configurePhone();
		byte[] apdu = CommandBuilder.buildReadCardCommand(cla, ins, p1, p2, content,30);
		result = new CommandResult();
		
		AckResult rescardresult;		
		// The ack outcome decides whether to wait for the user's card operation at all.
		rescardresult = sendWithRetry(apdu);

		// No reply to the ack gives code 1 but calls onNoAck, not the onTimeout that reportTimeout
		// uses.
		if (rescardresult.status == statusNoReply)
		{
			listener.onNoAck();			
			result.resultCode = timeoutCode;
			log.info("没有收到应答信息");
			device.reader.setActive(false);
		}
		else if (rescardresult.status == statusException)
		{
			result.resultCode = exitCode;	    	
			log.info("用户退出");
			device.reader.setActive(false);
		}
		else if (rescardresult.status == statusResend)
		{
			// A resend status here means the retry also failed. Without a frame it is a check
			// error; with one, the frame is parsed so its own result code (or -2) is reported.
			if (rescardresult.data == null)
			{
				result.resultCode = checkErrorCode;
		    	listener.onCheckCRCErr();
				log.info("应答信息校验和错误");
				device.reader.setActive(false);
			}
			else
			{
				parseResponse(rescardresult.data, result);
				log.debug("应答信息错误，应答结果为"+ByteUtil.byteToHex(result.resultCode));	
				device.reader.setActive(false);
			}
		}
		else
		{
		 // Ack accepted: the listener learns user action is awaited, then the card data frame gets
		 // up to 33000 ms.
		 listener.onWaitingOper();
		 try
		 {	
		 byte[] bs2 = receive(33000);
		   
			// Any length check failing below breaks out of this block, keeping fields already
			// decoded and the parsed resultCode.
			parse:
			if(bs2 != null)
			{
				parseResponse(bs2, result);

				if(result.data != null && result.resultCode == 0)
				{
				byte[] Data = result.data;
				if( Data != null)
				{
					   // kk walks length-prefixed fields after a leading flag byte. Bit 0x08 means
					   // an encrypted card number whose length is byte 1; otherwise the next field
					   // starts at byte 1.
					   int kk = 0;
					   int sum = Data.length;
					   int kindflat = Data[kk]&0xFF;	
					  
					   // Example: 28 02 c1 c2 03 t1 t2 t3 00. Flag 0x28 sets both bits; the card
					   // number is 2 bytes, so kk=4. Track length 3 at index 4 covers bytes 5-7,
					   // so kk=8. Password length 0 at index 8 gives kk=9=sum, and the optional
					   // fields are skipped.
					   if((kindflat&0x08) == 0x08)
					   {
					   int clength = ByteUtil.toUnsigned(Data[kk+1]);
					    if(clength + 2 <= sum)
					    {
						   if(clength != 0)
						   {
						   byte[] crevalue = new byte[clength];
						   System.arraycopy(Data, kk + 2, crevalue, 0, crevalue.length);
						   result.encryptedCardNo = crevalue;
						   log.debug("卡号密文："+ByteUtil.toHexString(result.encryptedCardNo, clength));
						   kk = 2 + clength;
						   }
						   else
						   {
						   kk = 2;
						   }
					    }
					    else
					    {
					    	break parse;
					    }
					   }
					   else
					   {
						  kk = 1;
					   }
					   // Bit 0x20 means plain track data for parseTrackData; when clear, the same
					   // slot holds encrypted track bytes.
					   if((kindflat&0x20) == 0x20)
					   {
						  int glength = ByteUtil.toUnsigned(Data[kk]);
						  kk = kk + 1;
						  if(kk + glength <= sum)
						  {
						    if(glength != 0)
						    {
							  byte[] grevalue = new byte[glength];
							  System.arraycopy(Data, kk, grevalue, 0, grevalue.length);
							  kk = kk + grevalue.length;
							  this.parseTrackData(grevalue, result);
						    }
					      }
					      else
					      {
					    	break parse;
					      }
					   }
					   else
					   {
							  int ggklength = ByteUtil.toUnsigned(Data[kk]);
							  kk = kk + 1;
							  if(kk + ggklength <= sum)
							  {
							    if(ggklength != 0)
							    {
								  byte[] gkrevalue = new byte[ggklength];
								  System.arraycopy(Data, kk, gkrevalue, 0, gkrevalue.length);
								  kk = kk + gkrevalue.length;
								  result.encryptedTrack = gkrevalue;
								  log.debug("磁道密文："+ByteUtil.toHexString(result.encryptedTrack, ggklength));
							    }
						      }
						      else
						      {
						    	break parse;
						      }
					   }
					
					   // The password field always follows the track field; a zero length leaves
					   // password unassigned.
					   int glengths = ByteUtil.toUnsigned(Data[kk]);
					   kk = kk + 1;
					   if(kk + glengths <= sum)
					   {
					    if(glengths != 0)
					    {
					      byte[] grevalues = new byte[glengths];
					      System.arraycopy(Data, kk, grevalues, 0, grevalues.length);
					      kk = kk + grevalues.length;
					      result.password = grevalues;
					      log.debug("密码长度："+glengths);
					    }

					    // The PSAM and terminal number fields are optional and read only while
					    // bytes remain.
					    if(Data.length > kk)
					    {
					     int proclength = ByteUtil.toUnsigned(Data[kk]);
					     kk = kk + 1;
						  if(kk + proclength <= sum)
						  {	 
						     if(proclength != 0)
						     {
						       byte[] procrevalue = new byte[proclength];
						       System.arraycopy(Data, kk, procrevalue, 0, procrevalue.length);
						       kk = kk + procrevalue.length;
						       result.psamNo = procrevalue;
						       log.debug("PSAM卡号："+ByteUtil.toHexString(result.psamNo, proclength));
						     }
						  }
						  else
					      {
						    break parse;
					      }
					    }
					    
					    if(Data.length > kk)
					    {
					     int lublength = ByteUtil.toUnsigned(Data[kk]);
					     kk = kk + 1;
						  if(kk + lublength <= sum)
						  {	 
						     if(lublength != 0)
						     {
						       byte[] lubrevalue = new byte[lublength];
						       System.arraycopy(Data, kk, lubrevalue, 0, lubrevalue.length);
						       kk = kk + lubrevalue.length;
						       result.terminalNo = lubrevalue;
						       log.debug("终端序列号："+ByteUtil.toHexString(result.terminalNo, lublength));
						     }
						  }
						  else
					      {
						    break parse;
					      }
					    }
					    
					    // The MAC is accepted only if it ends exactly at the payload end;
					    // otherwise it is ignored without breaking out.
					    if(Data.length > kk)
					    {
					     int relength = ByteUtil.toUnsigned(Data[kk]);
					     kk = kk + 1;
						  if(kk + relength == sum)
						  {	 
						     if(relength != 0)
						     {
						       byte[] rerevalue = new byte[relength];
						       System.arraycopy(Data, kk, rerevalue, 0, rerevalue.length);
						       kk = kk + rerevalue.length;
						       result.mac = rerevalue;
						       log.debug("MAC："+ByteUtil.toHexString(result.mac, relength));
						     }
						  }
					    }
					    
					   }
				}

			  }
			}
			else
			{
				reportCheckError(result);
			}
			// The ack-ok path returns from here; the final return is reached only by the three
			// failed-ack branches.
			device.reader.setActive(false);
			return(result);
		 }
		 catch (StreamClosedException ex)
		 {
			 reportUserExit(result);			 
			 device.reader.setActive(false);
			 return(result);
		 }
		 catch (IOException ex)
		 {
			 reportTimeout(result);
			 device.reader.setActive(false);
			 return(result);
		 } 
		}
		return result;
	}
	
	/**
	 * 计算mac.
	 *
	 * @return the mac result
	 */
	public final CommandResult getMac(byte[] mac)
	{
		log.debug("getMAC()");
		// Unlike other commands, this reapplies the volume settings first. The given bytes go into
		// the MAC command, and with code 0 the reply payload becomes res.mac.
		adjustVolume();
		configurePhone();
		sendData(CommandBuilder.buildMacCommand(mac));		
		result = new CommandResult();
       try{			
			byte[] response = receive(timeoutMillis);	
			if(phoneParameter.mode.equals("0")){
			   log.debug("非5800");
			   device.reader.setActive(false);
	    	}
			if(response != null){
				parseResponse(response, result);
				log.debug("返回结果："+result.resultCode);
				if(result.data != null) {
					if(result.resultCode == 0){
						CommandResult res = result;
						if(res.data != null)
						{
						   res.mac = res.data;
						   log.debug("返回的MAC:"+ByteUtil.toHexString(res.mac, res.mac.length));
						}
				    }
			    }
			}
			else{
				reportCheckError(result);
			  }	
	}
	catch(StreamClosedException tx){
		device.reader.setActive(false);
        reportUserExit(result);
	}
	catch (IOException txx)
	{
		device.reader.setActive(false);
		reportTimeout(result);
	}
		return(result);
     }
	
	/**
	 * 按协议构造指令发出指定内容.
	 *
	 * @return the command result
	 */
	public final CommandResult sendCommand(byte[] commandid,byte[] commandcontent,byte[] computeResp)
	{
		// A generic exchange with no ack step: the reply is only parsed, leaving its payload in
		// result.data for the caller.
		configurePhone();		
		sendData(CommandBuilder.buildExchangeCommand(commandid,commandcontent,computeResp));
		
		result = new CommandResult();
       try{			
			byte[] response = receive(timeoutMillis);	
			if(response != null){
				parseResponse(response, result);
				log.debug("返回结果："+result.resultCode );
			  }else{
				  reportCheckError(result);
			      }	
	      }catch(StreamClosedException tx){
	             reportUserExit(result);
	             device.reader.setActive(false);
	           }
	    	 catch (IOException txx)
	    	 {
	  		  reportTimeout(result);
	  		  device.reader.setActive(false);
	  	 }
		return(result);
     }
	
	/**
	 * Any pending reader operation is cancelled first, with failures ignored, before the cancel
	 * command is sent and its reply parsed.
	 */
	public final CommandResult cancelLastCommand()
	{
		try{
			log.info("撤销上次命令");
			device.reader.cancel();
		}catch(Exception ex){
			
		}
		configurePhone();		
		sendData(CommandBuilder.cancelCommand);
		
		result = new CommandResult();
       try{			
			byte[] response = receive(timeoutMillis);	
			if(response != null){
				parseResponse(response, result);
			}
			else{
				reportCheckError(result);
			}
			device.reader.setActive(false);			
		}
		catch(StreamClosedException tx){
			reportUserExit(result);
			device.reader.setActive(false);
		}
		catch (IOException txx)
		{
			reportTimeout(result);
			log.info("time out ");
			device.reader.setActive(false);
		}
		return(result);
	}
}
