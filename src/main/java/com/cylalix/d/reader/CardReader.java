/*
 * Drives a card reader over an inherited connection: each public call builds a command frame from
 * a hex template, sends it through exchange and reads the reply, whose last two bytes are a status
 * word where 90 00 means success. readSwipeCard returns card fields in a HashMap, getPinBlock
 * returns an encrypted PIN block, and confirmTransaction returns a boolean. All three work with
 * the static session state in ReaderSettings, so the P2 byte of the next swipe depends on earlier
 * swipe and confirm calls. Failures are also reported to the app through broadcastError.
 */
package com.cylalix.d.reader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.codec.HexUtil;
import com.cylalix.codec.TlvItem;
import com.cylalix.codec.TlvParser;
import com.cylalix.device.model.DeviceType;

import java.util.HashMap;

/**
 * isConnected, exchange, commands and getDeviceType used below are not declared here and come from
 * DeviceController.
 */
public class CardReader extends DeviceController {
	
	/**
	 * 
	 * 创建并返回一个卡读写器控制对象及状态通知者
	 * 
	 * @param deviceType 卡读写器设备类型
	 * @param context 硬件设备所处的系统环境
	 * 
	 * 
	 */
	public CardReader(DeviceType deviceType,Context context)
	{
		super(deviceType,context);
		// Kept separately so broadcastError has a Context to send through.
		context2=context;
	}
	
	private Context context2;
	
	//log tag
	private String tag2=CardReader.class.getSimpleName();
	
	/**
	 * Every failure uses the same action, INTENT_ERROR; receivers tell the operation apart only by
	 * the extra key (ERROR_SWIPECARD, ERROR_GETENCPINBLOCK or ERROR_CONFIRMTRANSACTION), whose
	 * value is the error text or hex status word.
	 */
	private void broadcastError(String action, String errCode) {
		Intent intent = new Intent("INTENT_ERROR");

		intent.putExtra(action, errCode);

		context2.sendBroadcast(intent);
	}
	
	//在HashMap里返回错误码及卡信息
	public final HashMap readSwipeCard( String time,
			String secTime, byte execType,Object... params)
	{
		// Returns null when not connected or when params are wrong; otherwise errorCode is 9000
		// with card fields, 9001 or 9002 when no card data came back, 0011 when the exchange
		// failed, 0012 on an exception, or the reader's hex status word.
		HashMap maps = null;
		
		time=String.valueOf(time);
		//time左侧补0至12的整数倍位
		int addCount = 12-time.length()%12;
		String addstr = "";
		// addCount is 12 when the length is already a multiple of 12, so nothing is added.
		// Example: "123" gets nine zeros and becomes "000000000123", six bytes; an empty string
		// becomes twelve zeros; a 13-character value is padded to 24 and only its first six bytes
		// are used below.
		if (addCount != 12) {
			for (int i = 0; i < addCount; i++)
				addstr += "0";
			time = addstr + time;
		}
		
		// These decodes run before the try block, so anything they throw reaches the caller
		// instead of becoming errorCode 0012.
		byte[] inin = HexUtil.fromHex(time);
		byte[] secbyte = HexUtil.fromHex(secTime);
		
		maps= new HashMap();
		
		try
		{
			// No connection gives null, not a map with an error code, and no broadcast.
			if(!isConnected())
			{
				Log.e(tag2, "no connection avaliable");
				
				return null;
			}
			
			// Only the template's first five bytes go into the frame; index 3 is P2 and index 4
			// the data length.
			byte[] swipeCard=HexUtil.fromHex(commands.getCommand("SWIPE_CARD"));
			
			//P2取当前会话状态
			swipeCard[3]=ReaderSettings.getSessionState();
			
			// Fixed 14-byte block: six bytes of time, six of secTime, the exec type and 0x64.
			// secTime must decode to at least six bytes, or the copy throws and the call ends with
			// errorCode 0012.
			byte[] sp=new byte[14];		
			System.arraycopy(inin, 0, sp, 0, 6);
			System.arraycopy(secbyte, 0, sp, 6, 6);
			sp[12] = execType;
			sp[13]=100;//固定为0x64
			
			StringBuffer random=new StringBuffer();
			// Params are taken in this order: random number (when RandomNumLength is above 0),
			// then a downgrade flag Byte (when DowngradeFlagLength is above 0), then an optional
			// P2 Byte in any remaining slot. A wrong type at any of these positions returns null.
			if(params!=null&&params.length>0)
			{	
				int usedparams=0;
				//input random number
				if(ReaderSettings.getRandomNumLength()>0)
				{
					if(params[usedparams] instanceof String)
					{
						String obj=(String)params[0];
						
						// The trimmed String must be exactly twice the configured length; with
						// RandomNumLength 8 it needs 16 hex characters. A byte[] must hold exactly
						// that many bytes.
						if(obj.trim().length()%2!=0)
						{
							Log.d(tag2, "input invalid:input random number length error.");
							
							return null;
						}
						
						if(obj.trim().length()!=ReaderSettings.getRandomNumLength()*2)
						{
							Log.d(tag2, "input invalid:input random number length not consistent with cmd format");
							
							return null;
						}
						
						random.append(obj);
					}
					else if(params[0] instanceof byte[])
					{
						byte[] obj=(byte[])params[0];
						
						if(obj.length!=ReaderSettings.getRandomNumLength())
						{
							Log.d(tag2, "input invalid:input random number length not consistent with cmd format");
							
							return null;
						}
						
						random.append(HexUtil.toHex(obj));
					}
					else
					{
						Log.d(tag2, "input random number formate error,only String and byte[] is permitted.");
						
						return null;
					}
					
					Log.d(tag2, "detect valid random number input.");
					
					usedparams++;
				}
				
				//input 1 byte transaction downgrade flag
				if(ReaderSettings.getDowngradeFlagLength()>0)
				{
					//若传入的参数过少（证明只封装了random参数）
					if(usedparams+1>params.length)
					{
						Log.d(tag2, "user didn't input downgrade transaction flag");
					}
					else
					{
						if(params[usedparams] instanceof Byte)
						{
							byte downgradeFlag=((Byte)params[usedparams]).byteValue();
							random.append(HexUtil.toHex(new byte[]{downgradeFlag}));
							
							Log.d(tag2, "detect valid downgrade flag input.");
							
							usedparams++;
						}
						else
						{
							Log.d(tag2, "input downgrade transaction flag formate error,only byte is permitted.");
							return null;
						}
					}
				}
							
				//可选的P2流程标志
				if(params.length>usedparams)
				{
					if(params[usedparams] instanceof Byte)
					{
						//原会话状态为0或0x80时叠加传入的P2
						byte sessionState=ReaderSettings.getSessionState();
						// The P2 Byte is added to the session state only when that state is 0 or
						// 0x80; with any other state the Byte is accepted but ignored. Example:
						// state 0x80 plus 0x01 gives 0x81, rewritten to 0x01; state 0 plus 0x05
						// gives 0x05.
						if(sessionState==0||sessionState==(byte)0x80)
						{
							byte p2=(byte)(((Byte)params[usedparams]).byteValue()+sessionState);
							
							//若p2为0x81则值为01
							if(p2==(byte)0x81)
							{
								p2=0x01;
							}
							
							swipeCard[3]=p2;
						}
					}
					else
					{
						Log.d(tag2, "input swipe card P2 flag formate error,only byte is permitted.");
						
						return null;
					}
				}
			}
			else if(ReaderSettings.getRandomNumLength()+ReaderSettings.getDowngradeFlagLength()>0)
			{
				Log.d(tag2, "no random number or downgrade transaction flag input detected.");
				return null;
			}
			
			//若P2==0x80，则P2==0x87
			if(swipeCard[3]==(byte) 0x80){
				swipeCard[3] = (byte) 0x87;
			}
			
			// Frame size is 5 header bytes, 14 fixed bytes and the decoded random-plus-flag bytes,
			// which start at offset 19.
			byte[] inData = new byte[random.length()/2+19];
			
			//swipe command
			System.arraycopy(swipeCard, 0, inData, 0, 5);
			
			System.arraycopy(sp, 0, inData, 5, sp.length);
			
			//数据片
			if(random!=null&&random.length()!=0&&random.length()%2==0)
			{
				byte[] reblock=HexUtil.fromHex(random.toString());
				inData[4] = (byte) (sp.length+reblock.length);
				System.arraycopy(reblock, 0, inData, 19, reblock.length);
			}

			byte[] outData = new byte[300];
		
			// rsp is used as the number of reply bytes in outData; below 2 is a failure, and -3 is
			// treated as a timeout that alone is broadcast.
			int rsp=exchange(inData, inData.length, outData);
			
			//会话状态为0x42或0x44时重置为0x80
			if(ReaderSettings.getSessionState()==0x42||ReaderSettings.getSessionState()==0x44)
			{
				ReaderSettings.setSessionState((byte)0x80);
			}
			
			if(rsp < 2){
				Log.e(tag2, "error occurs,ret="+rsp);
				
                if(rsp == -3)
                {
                     Log.d(tag2, "command interaction timeout!");
                     broadcastError("ERROR_SWIPECARD","interaction timeout");
                }
				maps.put("errorCode","0011");
				return maps;
			}
			
			byte[] bbb = new byte[rsp];
			System.arraycopy(outData, 0, bbb, 0, bbb.length);
			
			if(bbb[rsp-2]==(byte)0x90 && bbb[rsp-1] == 0x00){
				
				// Card data is the reply without its first byte, which selects the card kind, and
				// without the status word; with rsp 20 that is bytes 1 to 17. A 3-byte reply gives
				// an empty array.
				byte[] card_info = new byte[rsp-3];

				if(card_info == null || card_info.length == 0){
					//无卡数据时按首字节记录会话状态
					if(bbb[0]==0x01){
						ReaderSettings.setSessionState((byte)0x42);
						maps.put("errorCode","9001");
					}else{
						ReaderSettings.setSessionState((byte)0x44);
						maps.put("errorCode","9002");
					}
				}else{
					System.arraycopy(bbb, 1, card_info, 0, rsp-3);
					// A first byte of 0 is parsed as magnetic stripe data (cardType 00); any other
					// value takes the IC branch (cardType 01).
					if(bbb[0] == 0x00){

						//磁条卡数据tag为1~10
						byte[] ces = { (byte) 0x01, (byte) 0x02, (byte) 0x03,(byte) 0x04,(byte) 0x05,(byte) 0x06,(byte) 0x07,(byte) 0x08,(byte) 0x09, (byte) 0x0A };
						
						TlvParser ce = new TlvParser(ces);
						
						TlvItem[] tee = ce.parse(card_info);
						
						maps.put("errorCode","9000");
	
						String cardNumber="";
						String cardholderName="";
						String expiryDate="";
						String serviceCode="";
						//encTrack2Ex与encTrack3Ex为磁道密文，格式一时去掉尾部多余的f
						String encTrack2Ex="";
						String encTrack3Ex="";
						
						String batchFlowNum="";
						
						String randomNum="";
						
						// With fewer than four TLV items every field stays empty, yet errorCode is
						// still 9000.
						if(tee!=null&&tee.length>=4)
						{
							for(int i=0;i<tee.length;i++)
							{
								//某一项没有数据时跳过，继续提取后续TAG
								if(tee[i].getData()==null||tee[i].getData().length==0)
									continue;
								
								String value=DataUtils.toHexString(tee[i].getData(), tee[i].getData().length);
								int tag=Integer.valueOf(tee[i].getTag()).intValue();
								
								// The configurable batch tag is checked first and wins over the
								// switch: by default it is 7, same as case 7, but set to 6 it
								// sends tag 6 to batchFlowNum and randomNum stays empty.
								if(tag==ReaderSettings.getBatchFlowTag())
								{
									Log.d(tag2, "checkCard batchFlowNum:"+value);
									batchFlowNum=value;
									
									continue;
								}
								
								switch(tag)
								{
									case 1:
										// Matches a lowercase f anywhere after the first
										// character, then drops only the last character, so a
										// value ending in a padding f loses that f.
										if(value.indexOf("f")>0)
											value=value.substring(0,value.length()-1);
										cardNumber=value;
										Log.d(tag2, "checkCard cardNumber received");
										break;
									case 2:
										// With a track mode other than 0x01 the ciphertext keeps
										// any trailing f.
										if(ReaderSettings.getTrackEncMode()==0x01&&value.endsWith("f"))
											value=value.substring(0,value.length()-1);
										encTrack2Ex=value;
										Log.d(tag2, "checkCard encTrack2Ex received");
										break;
									case 3:
										if(ReaderSettings.getTrackEncMode()==0x01&&value.endsWith("f"))
											value=value.substring(0,value.length()-1);
										encTrack3Ex=value;
										Log.d(tag2, "checkCard encTrack3Ex received");
										break;
									case 4:
										expiryDate=value;
										Log.d(tag2, "checkCard expiryDate received");
										break;
									case 5:
										serviceCode=value;
										Log.d(tag2, "checkCard serviceCode received");
										break;
									case 6:
										randomNum=value;
										Log.d(tag2, "checkCard randomNum:"+value);
										break;
									case 7:
										batchFlowNum=value;
										Log.d(tag2, "checkCard batchFlowNum:"+value);
										break;
								}
							}
						}
						else
						{
							Log.d(tag2, "track data back is not enough！");
						}
						
						// Every key is put even if its tag never arrived, so callers get empty
						// strings rather than missing keys.
						maps.put("cardType", "00");
						maps.put("cardNumber", cardNumber);
						//cardholderName暂时未用到
						maps.put("cardholderName", cardholderName);
						maps.put("expiryDate", expiryDate);
						maps.put("serviceCode", serviceCode);
						maps.put("encTrack2Ex", encTrack2Ex);
						maps.put("encTrack3Ex", encTrack3Ex);
						maps.put("randomNum", randomNum);
						maps.put("batchFlowNum", batchFlowNum);
						
						return maps;
					}else{
						// The IC branch fills and returns its own map; the batch-tag override
						// below works as in the stripe branch.
						HashMap maps2= new HashMap();
						
						//IC卡数据tag为1~12及0x99
						byte[] ces = { (byte) 0x01, (byte) 0x02, (byte) 0x03,(byte) 0x04,(byte) 0x05,(byte) 0x06,(byte) 0x07,(byte) 0x08,(byte) 0x09, (byte) 0x0A ,(byte) 0x0B, (byte) 0x0C ,(byte)0x99};
						
						TlvParser ce = new TlvParser(ces);
						
						TlvItem[] tee = ce.parse(card_info);
						
						maps2.put("errorCode","9000");

						//卡序列号
						String cardSeqNum="";
						
						//卡号
						String cardNumber="";
						
						//IC卡数据
						String icData="";
						
						//磁道2密文
						String encTrack2Ex="";
						
						//有效期
						String expiryDate="";
						
						//随机数
						String randomNum="";
						
						//批次流水号
						String batchFlowNum="";
						
						//签收数据
						String signTicketInfo="";
						
						if(tee!=null&&tee.length>=4)
						{
							for(int i=0;i<tee.length;i++)
							{
								//某一项没有数据时跳过，继续提取后续TAG
								if(tee[i].getData()==null||tee[i].getData().length==0)
									continue;
								
								String value=DataUtils.toHexString(tee[i].getData(), tee[i].getData().length);
								int tag=Integer.valueOf(tee[i].getTag()).intValue();
								
								if(tag==ReaderSettings.getBatchFlowTag())
								{
									Log.d(tag2, "checkCard batchFlowNum:"+value);
									batchFlowNum=value;
									
									continue;
								}

								
								switch(tag)
								{
									case 1:
										Log.d(tag2, "checkCard cardSeqNum:"+value);
										cardSeqNum=value;
										break;
									case 2:
										// Same f trimming as the stripe card number; the IC track
										// 2 ciphertext below is never trimmed.
										if(value.indexOf("f")>0)
											value=value.substring(0,value.length()-1);
										Log.d(tag2, "checkCard cardNumber received");
										cardNumber=value;
										break;
									case 3:
										// Only icData is upper-cased; the other fields keep
										// DataUtils' output as is.
										icData=value.toUpperCase();
										Log.d(tag2, "checkCard icData received");
										break;
									case 4:
										Log.d(tag2, "checkCard encTrack2Ex received");
										encTrack2Ex=value;
										break;
									case 5:
										Log.d(tag2, "checkCard expiryDate received");
										expiryDate=value;
										break;
									case 6:
										Log.d(tag2, "checkCard randomNum:"+value);
										randomNum=value;
										break;
									case 7:
										//批次流水号
										Log.d(tag2, "checkCard batchFlowNum:"+value);
										batchFlowNum=value;
										
										break;
									// The label is the int -103, not 153, so tag must evaluate to
									// -103 to match.
									case (byte)0x99:
										Log.d(tag2, "checkCard signTicketInfo:"+value);
										signTicketInfo=value;
										
										break;
								}
							}
						}
						else
						{
							Log.d(tag2, "IC card data back is not enough！");
						}
						
							maps2.put("cardType", "01");
							maps2.put("cardSeqNum", cardSeqNum);
							maps2.put("cardNumber", cardNumber);
							maps2.put("icData", icData);
							maps2.put("encTrack2Ex", encTrack2Ex);
							maps2.put("expiryDate", expiryDate);
							maps2.put("randomNum", randomNum);
							maps2.put("batchFlowNum", batchFlowNum);
							maps2.put("signTicketInfo", signTicketInfo);
							
							return maps2;
					}
					
				}
			}else{
				Log.d(tag2, "failed fetching card information");
				
				/**
				 * 失败后应往map里放入错误码
				 */
				byte[] errCode=new byte[]{bbb[rsp-2],bbb[rsp-1]};
				String errorInfo=HexUtil.toHex(errCode);
					
				maps.put("errorCode",errorInfo);	
				
				broadcastError("ERROR_SWIPECARD",errorInfo);
			}
		}
		catch(Exception e)
		{
			Log.e(tag2, "error occurs trying to get swipe card Information.");
			e.printStackTrace();
			maps.put("errorCode","0012");
			broadcastError("ERROR_SWIPECARD","execute error");
		}
		
		return maps;
	}
	
	
	//读取密码密文（即PIN BLOCK）
	public final HashMap getPinBlock( String pinBlock, Object... params)
	{
		
		// Returns null when not connected, on bad input, on any failure, or for device types other
		// than AUDIO and BLUETOOTH. On success the map holds encPinblock and generalRandom, both
		// preset to empty.
		try
		{
			if(!isConnected())
			{
				Log.e(tag2, "failed:no connection avaliable");
				
				return null;
			}
			
			HashMap maps= new HashMap();
			maps.put("encPinblock", "");
			maps.put("generalRandom", "");
			
			//音频密码指令，输入为16位的密码数据
			if(getDeviceType() == ConnectionType.AUDIO){
				if(pinBlock==null||pinBlock.trim().length()==0)
				{
					Log.e(tag2, "failed:no pin input detected");
					return null;
				}
				if(pinBlock.trim().length()!=16)
				{
					Log.e(tag2, "failed:length error");
					return null;
				}
			
			
				//加密过程返回密码密文
				Log.i(tag2, "style:encryption with pin");
				
				byte[] pinData=HexUtil.fromHex(pinBlock);
				
				byte[] audioPin=HexUtil.fromHex(commands.getCommand("INPUT_AUDIOPIN"));
				
				// Byte 2 of the template is forced to 0 before sending; the BLUETOOTH path does
				// the same.
				audioPin[2]=0;
				
				byte[] inData=new byte[audioPin.length+pinData.length];
				System.arraycopy(audioPin, 0, inData, 0, audioPin.length);
				System.arraycopy(pinData, 0, inData, audioPin.length, pinData.length);
				
				byte[] outData=new byte[300];
				
				Log.i(tag2, "prepare to get audio pin");
				int rsp=exchange(inData, inData.length, outData);
				
				if(rsp<2)
				{
					Log.e(tag2, "failed fetching pinblock");
					
					//若是超时异常
					if(rsp==-3)
					{
						Log.d(tag2, "command interaction timeout!");
						broadcastError("ERROR_GETENCPINBLOCK","interaction timeout");
					}
					
					return null;
				}
				
				if(outData[rsp-2]==(byte)0x90&&outData[rsp-1]==0x00)
				{
					// Everything before the status word becomes encPinblock; generalRandom stays
					// empty on this path.
					byte[] databytes=new byte[rsp-2];
					System.arraycopy(outData, 0, databytes, 0, databytes.length);
					String encBlock=DataUtils.toHexString(databytes, databytes.length);
					if(encBlock==null||encBlock.trim().length()==0)
					{
						encBlock="";
					}
					
					Log.i(tag2, "encPinblock received");
					
					maps.put("encPinblock", encBlock);
					
					return maps;
				}
				else
				{
					// A status error broadcasts the hex status word and returns null, not a map.
					byte[] errCode=new byte[]{outData[rsp-2],outData[rsp-1]};
					String errorInfo=HexUtil.toHex(errCode);
					
					broadcastError("ERROR_GETENCPINBLOCK",errorInfo);
					
					return null;
				}
			}
			else if(getDeviceType() == ConnectionType.BLUETOOTH ){
				//设备上输入密码，得到密码密文、随机数（如果没有则设置为空）
				byte[] pinData;
				
				// A 16-character pinBlock selects GETPIN_WITHPINBLOCK and is sent as the first
				// data bytes; otherwise INPUT_PIN is sent with no PIN data.
				if(pinBlock!=null&&pinBlock.trim().length()==16)
				{
					pinData=HexUtil.fromHex(commands.getCommand("GETPIN_WITHPINBLOCK"));
				}
				else
				{
					pinData=HexUtil.fromHex(commands.getCommand("INPUT_PIN"));
				}
				
				pinData[2]=0;
				
				Log.i(tag2, "style:encryption with pin");
				
				StringBuffer random=new StringBuffer();
				
				if(pinBlock!=null&&pinBlock.trim().length()==16)
					random.append(pinBlock);

				//若输入参数个数大于0
				if(params!=null&&params.length>0)
				{	
					int usedparams=0;
					//input 1 byte pin timeout length
					if(ReaderSettings.getPinTimeoutLength()>0)
					{
						if(usedparams+1>params.length)
						{
							Log.d(tag2, "user didn't set input pin timeout");
						}
						else
						{
							if(params[usedparams] instanceof Byte)
							{
								byte downgradeFlag=((Byte)params[usedparams]).byteValue();
								random.append(HexUtil.toHex(new byte[]{downgradeFlag}));
								
								Log.d(tag2, "detect input pin timeout input.");
								
								usedparams++;
							}
							else
							{
								Log.d(tag2, "input pin timeout formate error,only byte is permitted.");
								return null;
							}
						}
					}
					
					//input random number
					if(ReaderSettings.getPinRandomLength()>0)
					{
						if(params[usedparams] instanceof String)
						{
							String obj=(String)params[usedparams];
							
							if(obj.trim().length()%2!=0)
							{
								Log.d(tag2, "input invalid:input random number length error.");
								
								return null;
							}
							
							if(obj.trim().length()!=ReaderSettings.getPinRandomLength()*2)
							{
								Log.d(tag2, "input invalid:input random number length not consistent with cmd format");
								
								return null;
							}
							
							random.append(obj);
						}
						else if(params[usedparams] instanceof byte[])
						{
							byte[] obj=(byte[])params[usedparams];
							
							if(obj.length!=ReaderSettings.getPinRandomLength())
							{
								Log.d(tag2, "input invalid:input random number length not consistent with cmd format");
								
								return null;
							}
							
							random.append(HexUtil.toHex(obj));
						}
						else
						{
							Log.d(tag2, "input random number formate error,only String and byte[] is permitted.");
							
							return null;
						}
						
						Log.d(tag2, "detect valid random number input.");
					}
					
				}
				else if(ReaderSettings.getPinTimeoutLength()+ReaderSettings.getPinRandomLength()>0)
				{
					Log.d(tag2, "no random number or input pin timeout input detected.");
					return null;
				}
				
				// Frame is the 5-byte header plus data; e.g. an 8-byte PIN block, a timeout byte
				// and an 8-byte random give 17 data bytes, length byte 17 and a 22-byte frame.
				byte[] inData=new byte[random.length()/2+5];
				System.arraycopy(pinData, 0, inData, 0, 5);
	
				if(random!=null&&random.length()!=0&&random.length()%2==0)
				{
					byte[] data=HexUtil.fromHex(random.toString());
					
					inData[4]=(byte)data.length;
					System.arraycopy(data, 0, inData, 5, data.length);
				}
				
				byte[] outData=new byte[300];
				
				int rsp=exchange(inData, inData.length, outData);
				
				if(rsp<2)
				{
					Log.e(tag2, "failed fetching pinblock");
					
					//若是超时异常
					if(rsp==-3)
					{
						Log.d(tag2, "command interaction timeout!");
						broadcastError("ERROR_GETENCPINBLOCK","interaction timeout");
					}
					
					return null;
				}
				
				if(outData[rsp-2]==(byte)0x90&&outData[rsp-1]==0x00)
				{
					byte[] databytes=new byte[rsp-2];
					System.arraycopy(outData, 0, databytes, 0, databytes.length);
					String encBlock=DataUtils.toHexString(databytes, databytes.length);
					
					String header="";
					String parameterStr="";
					if(encBlock==null||encBlock.trim().length()==0)
					{
						header="";
					}
					else
					{
						// The payload is split at 16 hex characters (8 bytes): the first part is
						// encPinblock, the rest generalRandom. A 16-byte payload gives two
						// 16-character strings; under 8 bytes both stay empty.
						if(encBlock.length()>=16){
							header=encBlock.substring(0,16);
							Log.i(tag2, "encPinblock received");
							if(encBlock.length()>16){
								parameterStr = encBlock.substring(16);
								Log.i(tag2, "generalRandom:"+parameterStr);
							}
						}
						
					}
					
					maps.put("encPinblock", header);
					maps.put("generalRandom", parameterStr);
					
					return maps;
				}
				else
				{
					byte[] errCode=new byte[]{outData[rsp-2],outData[rsp-1]};
					String errorInfo=HexUtil.toHex(errCode);
					
					broadcastError("ERROR_GETENCPINBLOCK",errorInfo);
					
					return null;
				}	
			}
		}
		catch(Exception e)
		{
			Log.e(tag2, "error occurs trying to get pinblock");
			e.printStackTrace();
			broadcastError("ERROR_GETENCPINBLOCK","execute error");
		}
		
		return null;
	}

	
	/**
	 * Returns true only on status 90 00; no connection, a failed exchange, a status error or an
	 * exception all give false.
	 */
	public final boolean confirmTransaction()
	{
		try
		{
			boolean ret=false;
			if(isConnected())
			{
				// inData is always empty, so the data block below never runs and the frame is the
				// template's first five bytes, zero-filled for any further template length.
				StringBuffer inData=new StringBuffer();
				
				byte[] confirmData=HexUtil.fromHex(commands.getCommand("CONFIRM_TRANSACTION"));
				
				byte[] cmdData=new byte[confirmData.length+inData.length()/2];
				System.arraycopy(confirmData, 0, cmdData, 0, 5);
				
				//有数据片时才封装数据
				if(inData!=null&&inData.length()!=0&&inData.length()%2==0)
				{
					byte[] data=HexUtil.fromHex(inData.toString());
					
					System.arraycopy(data, 0, cmdData, 5, data.length);
					
					cmdData[3]=1;
					cmdData[4]=(byte)data.length;
				}
				
				byte[] rspData=new byte[300];
				
				int rsp=exchange(cmdData, cmdData.length, rspData);
				
				//会话状态为0x42或0x44时重置为0x87
				if(ReaderSettings.getSessionState()==0x42||ReaderSettings.getSessionState()==0x44)
				{
					ReaderSettings.setSessionState((byte)0x87);
				}
				
				if(rsp<2)
				{
					Log.e(tag2, "order interaction failed");
					
					//若是超时异常
					if(rsp==-3)
					{
						Log.d(tag2, "command interaction timeout!");
						broadcastError("ERROR_CONFIRMTRANSACTION","interaction timeout");
					}
				}
				else if(rspData[rsp-2]==(byte)0x90&&rspData[rsp-1]==0x00)
				{
					//操作成功
					ret=true;
					Log.i(tag2, "operation executed success.");
				}
				else
				{
					byte[] errCode=new byte[]{rspData[rsp-2],rspData[rsp-1]};
					String errorInfo=HexUtil.toHex(errCode);
					
					broadcastError("ERROR_CONFIRMTRANSACTION",errorInfo);
					
					ret=false;
				}
			}
			else
			{
				Log.e(tag2, "no connection avaliable");
			}
			
			return ret;
		}
		catch(Exception e)
		{
			Log.e(tag2, "error occurs trying to confirm transaction");
			e.printStackTrace();
			broadcastError("ERROR_CONFIRMTRANSACTION","execute error");
		}
		
		return false;
	}
}
