/*
 * Singleton front end to the card reader: getInstance puts the mode-177 Bluetooth channel into the
 * static device field. Most calls build a packet with PacketUtil, send it through that channel and
 * return either the reply's status byte or an error code. Successful replies are cached in
 * response, statusReply and cardData and read back by the getters at fixed offsets, so pay or
 * queryStatus and loadCardInfo must come first. Device callbacks return through MessageSender and
 * the handler to dispatchMessage and the Listener. setMode swaps channels via reset; release
 * clears everything so that getInstance rebuilds.
 */
package zenmeza.qpos.packet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import zenmeza.qpos.log.ContextLogger;
import zenmeza.qpos.log.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

//qpos设备控制器类
public final class PosController {
	/** 当前的QPOS设备 */
	public static AbstractChannel device = null;
	/**
	 * 提供单独的控制器对象
	 */
	private static PosController instance = null;
	/**
	 * 当前的设备模式
	 */
	private static int currentMode;
	
	/**
	 * Terminal-number length in bytes; static, overwritten by loadConfig and used for the
	 * card-number offsets and getTerminalNumber.
	 */
	public static int tidLength = 10;
	
	static final byte[] lock = new byte[0];			//指定监视对象，同步时使用
	static boolean debug = false;
	private ResponseListener callback;				//消息发送者
	Context context;								//上下文
	Handler handler;								//消息处理器
	Listener listener;							//qpos监听器
	private WorkerThread workerThread;				//工作线程
	private byte[] requestHeader;					//读取卡信息时使用的请求头
	/**
	 * Set by pay outside mode 163 and by queryStatus; getCardNo and getExpiryDate read it as a
	 * fallback.
	 */
	private byte[] response;						//返回的响应数据
	/**
	 * Card reply from loadCardInfo, or stored directly by pay in mode 163; source for all card
	 * getters.
	 */
	private byte[] cardData;						//缓存的响应数据
	private byte[] statusReply;						//最近一次状态查询的应答：PSAM号(8) | 终端号(tidLength)
	
	private Looper looper;
	
	private static final String ENCODING_BCD = "BCD";
	private static final String ENCODING_ASCII = "ASCII";
	/**
	 * Encoding of pay's extra field; loadConfig may replace this default.
	 */
	private StringBuilder rodeEncoding = new StringBuilder(PosController.ENCODING_ASCII);
	private static final String CONFIG_PATH = "/assets/QPOS3_0_config.xml";
	private StringBuilder schemaName = new StringBuilder();
	private ArrayList schemaConfigs = new ArrayList();
	
	private static final int DEFAULT_MODE = 177;		//缺省设备模式
	
	private PosController() {
		requestHeader = null;
		response = null;
		cardData = null;
		looper = null;
		handler = null;
		this.callback = new MessageSender(this);
		loadConfig();
		// If the calling thread has no Looper, a WorkerThread is started instead of making a
		// handler here; otherwise messages go to a ControllerHandler on this thread.
		this.looper = Looper.myLooper();
		if (this.looper == null) {
			this.workerThread = new WorkerThread(this);
			this.workerThread.start();
		} else {
			this.handler = new ControllerHandler(this);
		}
		setDebugMode(debug);
		// context is still null here; initialize calls init again with the real context.
		if (device != null) {
			device.init(this.context, this.callback);
		}
	}
	
	/**
	 * Returns null if selectDevice yields no channel; repeated calls return the same controller
	 * until release clears it.
	 */
	public static synchronized zenmeza.qpos.packet.PosController getInstance() {
		if (instance == null) {
			AbstractChannel voiceDevice = null;
		 	voiceDevice = selectDevice(DEFAULT_MODE);
			if (voiceDevice != null) {
				device = voiceDevice;
				currentMode = DEFAULT_MODE;
				instance = new PosController();
			}
		}
		return instance;
	}
	
	/**
	 * 将消息分发给qpos监听器
	 * @param controller 控制器
	 * @param message 消息
	 */
	static void dispatchMessage(PosController controller, Message message) {
		try {
			if (controller.listener != null) {
				switch (message.what) {
				case 3073:
					controller.listener.onStateChanged(((Integer) message.obj).intValue());
					break;
				case 3074:
					if (debug) {
						Object obj = message.obj;
					}
					break;
				case 3075:
					if (debug) {
						Object obj = message.obj;
					}
					break;
				case 3076:
					((Boolean) message.obj).booleanValue();
					break;
				case 3077: {
					Object obj = message.obj;
					break;
				}
				case 3078:
					controller.listener.onDeviceFound((zenmeza.qpos.bluetooth.DeviceInfo) message.obj);
					break;
				case 3079:
					if (debug) {
						((Long) message.obj).longValue();
					}
					break;
				case 3080:
					if (debug) {
						((Long) message.obj).longValue();
					}
					break;
				default:
					controller.listener.onStateChanged(((Integer) message.obj).intValue());
					break;
				}
			}
		} catch (Exception e) {
			Logger.log("\u56de\u8c03\u53d1\u751f\u5f02\u5e38\uff0c\u8fd9\u79cd\u60c5\u51b5\u53ea\u6709Event\u88ab\u7f6e\u7a7a\u6216\u8005obj\u5411\u4e0b\u8f6c\u578b\u9519\u8bef");
			e.printStackTrace();
		}
	}
 
	/**
	 * 设置日志控制开关
	 * @param enabled
	 */
	public static void setDebugMode(boolean enabled) {
		// Static flag, also passed on to the current channel through enableLog.
		debug = enabled;
		Logger.setEnabled(enabled);
		ContextLogger.setEnabled(enabled);
		if (device != null)
			device.enableLog();
	}
	
	//设置路径
	public static boolean verifyPin(String path) {
		boolean flag = false;
		if (device == null) {
			return false;
		}
		// Only forwards the path to the channel's setPath; false without a channel.
		flag = device.setPath(path);
		return flag;
	}
	
	//设置TCK密钥
	public static boolean setTck(byte[] key) {
		boolean flag = false;
		if (device == null) {
			return false;
		}
		// The key change is global in PacketUtil and affects every later MAC.
		flag = PacketUtil.setTckKey(key);
		return flag;
	}
	
	public static int setPinData(String value) {
		if (device == null) {
			return 0x1E04;
		}
		if (value == null)
			return 0x2701;
		byte buf[] = ResponseUtil.fromHex(value);
		byte head[] = new byte[2];
		// Command 13, mode 15, response-mode 8; value is read through fromHex.
		byte packet[] = PacketUtil.buildPacket(13, 15, 8, buf);
		if (Arrays.equals(packet, ResponseUtil.intToBytes(0x2703))) {
			return ResponseUtil.bytesToInt(packet);
		}
		head[0] = 13;
		head[1] = 15;
		packet = device.send(packet, 8, head);
		// Replies shorter than the 9-byte header are error codes in byte form; otherwise byte 6 is
		// the status.
		return packet.length < 9 ? ResponseUtil.bytesToInt(packet)
				: PacketUtil.getStatusCode(packet);
	}
	
	/**
	 * 查询设备状态码
	 * @return 错误码
	 */
	public static int getDeviceStatus() {
		return device == null ? 0x1E04 : device.getBufferSize();
	}
	
	//金额
	public static int setAmount(String value) {
		if (device == null) {
			return 0x1E04;
		}
		if (value.trim().equals("")) {
			return 0x2701;
		}
		// Accepts only digit strings without a leading zero; blank input was rejected above.
		if (value.matches("^[1-9]{1}\\d*$")) {
		} else {
			return 0x2701;
		}
		byte buf[] = ResponseUtil.fromHex(value);
		// The amount must fit in two bytes; a one-byte result is right-aligned behind a zero byte.
		if (buf.length > 2) {
			return 0x2701;
		}
		byte abyte1[] = new byte[2];
		if (buf.length == 1){
			abyte1[0] = 0;
			abyte1[1] = buf[0];
		}else{
			abyte1[0] = buf[0];
			abyte1[1] = buf[1];
		}
		byte packet[] = PacketUtil.buildPacket(9, 17, 8, abyte1);
		if (Arrays.equals(packet, ResponseUtil.intToBytes(0x2703))) {
			return ResponseUtil.bytesToInt(packet);
		}
		// The data buffer is reused as the send header {9, 17} once the packet is built.
		abyte1[0] = 9;
		abyte1[1] = 17;
		packet = device.send(packet, 8, abyte1);
		return packet.length < 9 ? ResponseUtil.bytesToInt(packet)
				: PacketUtil.getStatusCode(packet);
	}

	public static boolean startScan() {
		return device == null ? false : device.startScan();
	}
	
	public static boolean isScanning() {
		return device == null ? false : device.isScanning();
	}

	public static ArrayList getBondedDevices() {
		return device == null ? new ArrayList() : device.getBondedDevices();
	}
	
	public static boolean stopScan() {
		return device == null ? false : device.stopScan();
	}

	/**
	 * Returns null when mode equals currentMode or is none of 161-164 and 177, so setMode fails
	 * and getInstance leaves no instance.
	 */
	private static AbstractChannel selectDevice(int mode) {
		AbstractChannel au = null;
		if (currentMode != mode) {
			if (mode == 161){
				au = new zenmeza.qpos.PosAudio.voice.PadVoiceModem();
			}else if (mode == 162){
				au = new zenmeza.qpos.PosAudio.voice.CsVoiceModem();
			}else if (mode == 163){
				au = new zenmeza.qpos.PosAudio.voice.VoiceModem();
			}else if (mode == 164){
				// 0xA4：按72字节分组收发的音频通道（com.renveZa AudioDevice）
				au = new zenmeza.qpos.PosAudio.channel.AudioTransport();
			}else if (mode == 177) {
				au = zenmeza.qpos.bluetooth.BluetoothTransport.getInstance();
			}
		}
		return au;
	}
	
	private void reset() {
		if (device != null) {
			// 断开当前通道并注销其广播，换模式或释放后由新通道重新init
			device.close();
			device.release();
		}
		response = null;
		cardData = null;
		statusReply = null;
		// Zeroing currentMode lets selectDevice accept any mode next, including the previous one.
		currentMode = 0;
	}
	
	private void loadConfig() {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream(CONFIG_PATH);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(in, "UTF-8");
			int event = parser.getEventType();
			SchemaConfig schemaConfig = null;
			String tagName = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG: {
					try{ 
					tagName = parser.getName();
					// Each corporation tag with a non-blank schema becomes a SchemaConfig; a
					// missing or non-numeric Tidlength or CardPwd throws NumberFormatException and
					// that tag is skipped.
					if ("corporation".equals(tagName)) {
						String name = parser.getAttributeValue(null, "schema");
						String len = parser.getAttributeValue(null, "Tidlength");
						String israndom = parser.getAttributeValue(null, "isRandom");
						String istradecent = parser.getAttributeValue(null, "isTradeCent");
						String encoding = parser.getAttributeValue(null, "ExtraEncoding");
						String cardpwdlen = parser.getAttributeValue(null, "CardPwd");
						if(name != null && name.trim().length() > 0){
							schemaConfig = new SchemaConfig(name,Integer.valueOf(len).intValue(),Boolean.valueOf(israndom).booleanValue(),Boolean.valueOf(istradecent).booleanValue(),encoding,Integer.valueOf(cardpwdlen).intValue());
							schemaConfigs.add(schemaConfig);
						}
					}
					}catch(Exception e){}
					break;
				}
				default: {
					break;
				}
				}
				event = parser.next();
			}
			try{
			// Applies the first entry whose name equals the first entry's trimmed name; an empty
			// list throws here and is ignored, keeping the defaults.
			String thisName = ((SchemaConfig) schemaConfigs.get(0)).getSchemaName();
			if(thisName != null && thisName.trim().length() > 0){
			int schemaLen = schemaConfigs.size();
			thisName = thisName.trim();
			for(int i = 0;i < schemaLen;i++){
				if(((SchemaConfig) schemaConfigs.get(i)).getSchemaName().equals(thisName)){
					schemaName.setLength(0);
					schemaName.append(((SchemaConfig) schemaConfigs.get(i)).getSchemaName());
					// tidLength is static, so this changes it for every caller.
					tidLength = ((SchemaConfig) schemaConfigs.get(i)).getTidLength();
					israndom = ((SchemaConfig) schemaConfigs.get(i)).isRandom();
					istradecent = ((SchemaConfig) schemaConfigs.get(i)).isTradeCent();
					rodeEncoding.setLength(0);
					rodeEncoding.append(((SchemaConfig) schemaConfigs.get(i)).getEncoding());
					cardpwdLen = ((SchemaConfig) schemaConfigs.get(i)).getCardPwdLength();
					System.out.println(schemaName.toString()+":"+tidLength+":"+israndom+":"+istradecent+":"+rodeEncoding.toString()+":"+cardpwdLen);
					break;
				}
			}
			}
			}catch(Exception ee){			}
		} catch (Exception e) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * These initializers run before the constructor body, so the values loadConfig assigns are not
	 * overwritten.
	 */
	private boolean israndom = true;						//是否是随机数是缺省值
	private boolean istradecent = true;					//交易金额按分计是缺省值，否则按元计
	
	private int cardpwdLen = 12;		//缺省为12位
	
	/**
	 * 发送交易请求至qpos设备
	 * @param money 金额
	 * @param code 三位数字代码
	 * @param additional 附加字段
	 * @return 错误码
	 */
	public final int pay(String money, String code, String additional) {
		
		if (device == null) {
			return 0x1E04;
		}
		byte abyte0[] = new byte[0];
		if (money != null && !money.toString().trim().equals("")) {			
			// Strips leading zeros, e.g. 00150 becomes 150; an all-zero amount becomes 0 and is
			// rejected.
			money = money.replaceAll("^0*(\\d+)$", "$1");	//去掉前导0
			if(!money.equals("0") && money.matches("^[1-9]{1}\\d*$")){		//判断不是0就行
			}else{
				return 0x2701;
			}
			// In yuan mode a point goes before the last two digits: 5 becomes 0.05, 25 becomes
			// 0.25, 1234 becomes 12.34.
			if(istradecent == false){
				if(money != null && money.length() == 1){
					money = "0.0"+money;
				}else if(money != null && money.length() == 2){
					money = "0."+money;
				}else if(money != null && money.length() > 2){
					money = money.substring(0,money.length() - 2)+"."+money.substring(money.length() - 2,money.length());
				}
			}
			abyte0 = money.trim().getBytes();
			// The amount text is sent as bytes, at most 12 of them.
			if(abyte0.length > 12)
				return 0x2701;
		}
		byte abyte1[] = new byte[0];
		
		// The 3-digit code is sent only when israndom is set; otherwise the field is empty.
		if (israndom && code != null && code.trim().matches("^[0-9]{3}$")) {
			abyte1 = code.trim().getBytes();
		}
		byte abyte2[] = new byte[0];
		
		if (additional != null && !additional.trim().equals("")) {
			if(additional.length() > 0){
				if(rodeEncoding.toString().equals("BCD")){
					abyte2 = ResponseUtil.fromHex(additional.trim());
				}else{
					abyte2 = additional.trim().getBytes();
				}
			}
		}
		
		// Payload is 1, code length, code, amount length, amount, extra length, extra, 6, then 6
		// time bytes; its size is the three field lengths plus 11, e.g. code 123 and amount 100
		// with no extra give 17 bytes.
		int i = abyte1.length + 2 + 1 + abyte0.length + 1 + abyte2.length + 1;
		i += 6;
		byte abyte3[] = new byte[i];
		abyte3[0] = 1;
		abyte3[1] = (byte) abyte1.length;
		System.arraycopy(abyte1, 0, abyte3, 2, abyte1.length);
		abyte3[abyte1.length + 2] = (byte) abyte0.length;
		System.arraycopy(abyte0, 0, abyte3, 3 + abyte1.length, abyte0.length);
		abyte3[3 + abyte1.length + abyte0.length] = (byte) abyte2.length;
		System.arraycopy(abyte2, 0, abyte3, 4 + abyte1.length + abyte0.length,
				abyte2.length);
		int k = abyte3.length;
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyMMddHHmmss");
		abyte3[k - 1 - 6] = 6;
		byte abyte4[] = new byte[6];
		// The yyMMddHHmmss string is read through fromHex and its 6 bytes fill the tail.
		abyte4 = ResponseUtil.fromHex(simpledateformat.format(new Date()));
		System.arraycopy(abyte4, 0, abyte3, abyte3.length - 6, 6);
		
		int mode = 0x88;
		if(currentMode == 163){
			mode = 8;
		}
		// Saved for loadCardInfo, which reuses it as the header of its read.
		requestHeader = new byte[] { 2, (byte) mode };
		AbstractChannel voicedevice = device;
		byte abyte5[] = PacketUtil.buildPacket(2, mode, 180, abyte3);
		if (Arrays.equals(abyte5, ResponseUtil.intToBytes(0x2703))) {
			return ResponseUtil.bytesToInt(abyte5);
		}
		
		int modemt = 0;
		if(currentMode == 163){
			modemt = 8;
		}
		byte head[] = new byte[2];
		head[0] = 2;
		// The header's mode byte is 0 or 8, not the 0x88 placed in the packet.
		head[1] = (byte) modemt;
		abyte5 = voicedevice.sendAndWait(abyte5, 180, head,2,false,true);
		if (abyte5.length < 9) {
			return ResponseUtil.bytesToInt(abyte5);
		} else {
			int stateCode = PacketUtil.getStatusCode(abyte5);
			if (stateCode == 0) {
				// Mode 163 stops the channel and keeps the reply as card data, which loadCardInfo
				// then returns without another read.
				if(currentMode == 163){
					voicedevice.stop();
					cardData = abyte5;
				}else{
					response = abyte5;
				}
			}
			return stateCode;
		}
	}
	
	/**
	 * 更改QPOS模式
	 * @param mode
	 * @return 是否更改成功
	 */
	public final boolean setMode(int mode) {
		System.out.println("mode:"+mode);
		AbstractChannel voiceDevice = null;
		// Null when the mode is unchanged or unknown; then nothing is reset and false is returned.
		voiceDevice = selectDevice(mode);
		if (voiceDevice != null) {
			// The old channel is closed and released and cached replies cleared before the new one
			// is initialized with the stored context and callback.
			reset();
			device = voiceDevice;
			currentMode = mode;
			setDebugMode(debug);
			device.init(context, callback);
			return true;
		}
		return false;
	}
	
	/**
	 * 初始化设备
	 * @param context 上下文对象
	 * @param posListener qpos监听器
	 * @return 初始化是否成功
	 */
	public final boolean initialize(Context context, Listener posListener) {
		boolean flag = false;
		// Both arguments are required; the channel is initialized again now that a context exists.
		if (context == null || posListener == null)
			return flag;
		this.context = context;
		listener = posListener;
		if (device != null) {
			flag = device.init(this.context, callback);
		}
		return flag;
	}
	
	/**
	 * 释放设备
	 */
	public final void release() {
		reset();
		device = null;
		// A worker exists only when the constructor ran on a thread without a Looper; clearing
		// instance makes the next getInstance build a fresh controller.
		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}
		instance = null;
	}
	
	/**
	 * 查询设备状态
	 * @return 错误码
	 */
	public final int queryStatus() {
		if (device == null) {
			return 0x1E04;
		}
		// Command 2, mode 0, no data; the header's second byte stays 0.
		byte abyte0[] = PacketUtil.buildPacket(2, 0, 8, null);
		if (Arrays.equals(abyte0, ResponseUtil.intToBytes(0x2703))) {
			return ResponseUtil.bytesToInt(abyte0);
		}
		AbstractChannel voicedevice = device;
		byte head[] = new byte[2];
		head[0] = 2;
		abyte0 = voicedevice.send(abyte0, 8, head);
		if (abyte0.length < 9) {
			return ResponseUtil.bytesToInt(abyte0);
		} else {
			int stateCode = PacketUtil.getStatusCode(abyte0);
			if (stateCode == 0)
				response = statusReply = abyte0;
			return stateCode;
		}
	}
	
	/**
	 * 断开与qpos设备的连接；控制器、模式和监听器保留，下次收发时通道重新连接
	 */
	public final void disconnect() {
		if (device != null) {
			// Unlike reset, the channel is only closed, not released, and currentMode is kept.
			device.close();
		}
		response = null;
		cardData = null;
		statusReply = null;
	}

	/**
	 * 获取终端号：最近一次状态查询（queryStatus，指令2/0）应答数据中PSAM号之后的tidLength个字节
	 * @return 终端号（十六进制），没有状态应答时为null
	 */
	public final String getTerminalNumber() {
		return statusField(8, tidLength);
	}

	/**
	 * 获取PSAM卡号：最近一次状态查询（queryStatus，指令2/0）应答数据的前8个字节
	 * @return PSAM卡号（十六进制），没有状态应答时为null
	 */
	public final String getPsamNumber() {
		return statusField(0, 8);
	}

	/**
	 * 取状态应答数据部分的一段
	 * @param from 数据部分中的起始位置
	 * @param len 长度
	 * @return 十六进制串，没有状态应答或长度不够时为null
	 */
	private String statusField(int from, int len) {
		byte[] status = statusReply;
		// Same bound as extractBytes, so a short reply yields null rather than error-code hex;
		// with tidLength 10 the terminal number needs a reply of at least 28 bytes.
		if (status == null || from + len + 9 >= status.length) {
			return null;
		}
		return ResponseUtil.toHex(PacketUtil.extractBytes(status, from, len));
	}

	/**
	 * 获取设备卡号
	 * @return 卡号
	 */
	public final String getCardNo() {
		String s = null;
		if (cardData != null) {
			// The data part is cardData.length - 14 bytes and ends with the 8-byte serial; the
			// card number is the tidLength bytes just before it.
			int i = cardData.length - 9 - 5 - 8 - tidLength;
			int j = tidLength;
			s = ResponseUtil.toHex(PacketUtil.extractBytes(cardData, i, j));
		} else {
			try{
				// Without card data, falls back to data bytes 8 onward of the last pay or status
				// reply; with neither, the hex of code 10001.
				if (response == null) {
					s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
				} else {
					int i = 8;
					int j = tidLength;
					s = ResponseUtil.toHex(PacketUtil.extractBytes(response, i, j));
				}
			}catch(Exception ex){
				s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
			}
		}
		return s;
	}

	/**
	 * 获取设备过期日
	 * @return 过期日
	 */
	public final String getExpiryDate() {
		String s = null;
		if (cardData != null) {
			// The 8 bytes just before the card number.
			int i = cardData.length - 9 - 5 - 8 - tidLength - 8;
			int j = 8;
			s = ResponseUtil.toHex(PacketUtil.extractBytes(cardData, i, j));
		} else {
			try{
				if (response == null) {
					s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
				} else {
					int i = 0;
					int j = 8;
					s = ResponseUtil.toHex(PacketUtil.extractBytes(response, i, j));
				}
			}catch(Exception ex){
				s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
			}
		}
		return s;
	}
	
	/**
	 * 装载卡信息
	 * @return 错误码
	 */
	public final int loadCardInfo() {
		if (device == null) {
			return 0x1E04;
		}
		
		byte abyte0[] = null;
		
		if(currentMode == 163){
			// Mode 163 reuses the card reply pay stored; without it the 10001 code bytes fail the
			// length check below and come back through bytesToInt.
			abyte0 = cardData != null ? cardData : ResponseUtil.intToBytes(10001);
		}else{
			AbstractChannel voicedevice = device;
			// Sends no packet and reads with the header pay stored, so in other modes pay must run
			// first.
			abyte0 = voicedevice.send(null, 180, requestHeader);
		}
		
		if (abyte0.length < 9) {
			return ResponseUtil.bytesToInt(abyte0);
		} else {
			int stateCode = PacketUtil.getStatusCode(abyte0);
			if (stateCode == 0)
				cardData = abyte0;
			return stateCode;
		}
	}
	
	/**
	 * 写入数据
	 * @return 错误码
	 */
	public final int writeData() {
		if (device == null) {
			return 0x1E04;
		}
		// Payload is 0xFF, 3, three fixed bytes, then two zero bytes.
		byte[] copydata = new byte[7];
		copydata[0] = (byte) 0xFF;
		copydata[1] = (byte) 3;
		copydata[2] = (byte) 0x31;
		copydata[3] = (byte) 0x32;
		copydata[4] = (byte) 0x33;
		
		int mode = 0x88;
		if(currentMode == 163){
			mode = 8;
		}
		byte abyte0[] = PacketUtil.buildPacket(2, mode, 8, copydata);
		
		if (Arrays.equals(abyte0, ResponseUtil.intToBytes(0x2703))) {
			return ResponseUtil.bytesToInt(abyte0);
		}
		
		String writehex = ResponseUtil.toHex(abyte0);
		ContextLogger.log(context, "写入的数据："+writehex);
		Logger.log("写入的数据:"+writehex);
		// Returns the channel's read result directly rather than a status byte.
		return device.read(abyte0, 2, 8,true); 
	}
	
	/**
	 * 获取卡磁道信息
	 * @return 卡磁道信息
	 */
	public final String getCardTrack() {
		String s = null;
		if (cardData == null) {
			s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
		} else {
			try{
			int i = 0;
			// The first data byte is the track length; the result includes that byte, so length +
			// 1 bytes.
			int j = (cardData[9] & 0xff) + 1;
			s = ResponseUtil.toHex(PacketUtil.extractBytes(cardData, i, j));
			}catch(Exception ex){
				s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
			}
		}
		
		return s;
	}
	
	/**
	 * 获取卡密码
	 * @return 密码
	 */
	public final String getCardPin() {
		String s = null;
		if (cardData == null) {
			s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
		} else {
			try{
			int i;
			// The PIN block of cardpwdLen bytes follows the track and its length byte.
			i = (cardData[9] & 0xff) + 1;
			s = ResponseUtil.toHex(PacketUtil.extractBytes(cardData, i,  cardpwdLen));
			}catch(Exception ex){
				s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
			}
		}
		return s;
	}
	
	/**
	 * 获取卡系列序号
	 * @return 卡系列序号
	 */
	public final String getCardSerial() {
		String s = null;
		if (cardData == null) {
			s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
		} else {
			try{
			int i;
			// The last 8 bytes of the data part.
			i = cardData.length - 9 - 5 - 8;
			s = ResponseUtil.toHex(PacketUtil.extractBytes(cardData, i,  8));
			}catch(Exception ex){
				s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
			}
		}
		return s;
	}
	
	/**
	 * 获得附加数据部分
	 * @return 附加数据
	 */
	public final String getCardExtra(){
		String s = null;
		if (cardData == null) {
			s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
		} else {
			try{
				int i;
				i = (cardData[9] & 0xff) + 1 + cardpwdLen;
				// A length byte follows the PIN block at data offset i, which is absolute index 9
				// + i, and the extra bytes follow it; with length 0, toHex receives null.
				int extralenth = cardData[9 + i] & 0xff;
				byte[] extradata = null;
				if(extralenth > 0){
					extradata =  PacketUtil.extractBytes(cardData, 1 + i,  extralenth);
				}
				s = ResponseUtil.toHex(extradata);
			}catch(Exception ex){
				s = ResponseUtil.toHex(ResponseUtil.intToBytes(10001));
			}
		}
		return s;
	}

}
