/*
 * Drives a card terminal over an audio link: commands are built by CommandBuilder, sent through
 * send (encrypted when sessionKey is set), and the framed reply is read by receive and decoded by
 * parseResponse into the shared result field. The constructor registers a headset-plug receiver,
 * loads audio parameters for this phone model from the config database (or fixed defaults), then
 * sets the media volume. Each public command calls initTerminal before sending, and the reader is
 * switched active around each exchange when mode is "0". readCardData adds an acknowledgement
 * handshake with one resend before a long wait for the card data, whose length-prefixed fields it
 * unpacks. detectDevice waits for deviceState to leave 0, then probes the terminal with a cancel
 * command.
 */
package com.zalratec.command;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.lormeza.audio.AudioLink;
import com.lormeza.util.Logger;
import com.lormeza.util.SharedPrefs;
import com.lormeza.core.db.CardConfig;
import com.lormeza.core.db.ConfigDatabase;
import com.lormeza.core.db.PhoneParameter;
import com.ixvitix.core.stream.StreamClosedException;
import com.lorrerex.audio.decode.ByteUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 终端驱动控制类. 
 * 
 */
public class TerminalController {
	/**
	 * Result codes written into CommandResult.resultCode by the mark helpers and parse checks; a
	 * code of 0 from the terminal is what getMac, readCardData and detectDevice treat as success.
	 */
	private static byte resultTimeout = 0x01; // 操作超时
	private static byte resultChecksumError = -0x01;
	private static byte resultUserCancel = 0xa; // 用户操作退出
	private static byte resultInvalid = -9; // 返回结果无效

	Logger logger = Logger.getLogger(TerminalController.class);
	/**
	 * Values compared against deviceState; detectDevice only probes the terminal when the state
	 * equals stateReady.
	 */
	static int stateAbsent = 1;
	private static int statePending = 2;
	private static int stateFault = 3;
	static int stateReady = 4;
	/**
	 * Receive timeout for ordinary commands and acknowledgements; card reading waits 103000 ms
	 * instead.
	 */
	private static int timeoutMillis = 5000; // 超时时间

	// 状态反馈类型
	static int statusResend = 2;
	private static int statusAckOk = 1;
	private static int statusCancelled = 3;
	private static int statusTimeout = 4;

	/**
	 * Stays 0 until some other code sets it; detectDevice polls while it is 0.
	 */
	int deviceState = 0; // 当前状态
	AudioLink terminal = AudioLink.getInstance();
	public byte[] sessionKey = null; // 会话密钥，若为空值，则发送时不加密，接收时不校验MAC
	public CommandResult result;
	/**
	 * Holds whatever receive last returned, including null when nothing arrived.
	 */
	private byte[] lastResponse = null; // 最后一次操作获取的响应数据

	private boolean busy = false;
	private CommandBuilder frameBuilder = new CommandBuilder();

	private String sdkVersion = "sdk ver " + "3.11";// SDK版本

	Listener listener;
	private AudioManager audioManager;
	private Context context;
	private HeadsetReceiver headsetReceiver;
	ConfigDatabase database;
	private PhoneParameter dbParameter;
	/**
	 * Audio settings handed to configureFsk and connect on every initTerminal; also read for mode
	 * before each send and receive.
	 */
	private CardConfig phoneParameter;

	public TerminalController(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
		logger.info("SDK ver: " + sdkVersion);
		// Registered once per controller so plug and unplug broadcasts reach HeadsetReceiver for
		// this instance.
		if (this.headsetReceiver == null) {
			this.headsetReceiver = new HeadsetReceiver(this, (byte) 0);
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.HEADSET_PLUG");
			this.context.registerReceiver(this.headsetReceiver, filter);
			this.logger.info("register ServiceReceiver");
		}
		// 查手机参数
		this.database = ConfigDatabase.getInstance(context);
		// 这里查数据库获取参数
		String phoneModel = AudioLink.getDeviceModel();

		// Key carries the comparison operator, so the query matches rows whose modelnumber equals
		// the device model.
		Map<String, String> conditions2 = new HashMap();
		conditions2.put("modelnumber=", phoneModel);

		logger.info("手机型号:" + phoneModel);
		this.database = ConfigDatabase.getInstance(this.context);
		List<PhoneParameter> phoneList = ConfigDatabase.query("TB_PHONE_PARAMETER", conditions2);
		// Only the first matching row is used; an empty result leaves dbParameter null and
		// triggers the defaults below.
		if (phoneList.size() > 0)
			this.dbParameter = ((PhoneParameter) phoneList.get(0));
		else {
			this.dbParameter = null;
		}

		if (this.dbParameter != null) {
			logger.info("OK");
			// 这里弄到phone参数 dbParameter
			this.phoneParameter = new CardConfig();
			this.phoneParameter.headLength = this.dbParameter.headLength;
			this.phoneParameter.inputRate = this.dbParameter.oldOutSampleF;
			this.logger.info("dbParameter.getOldOutSampleF()" + this.dbParameter.oldOutSampleF);
			// Both rates take oldOutSampleF; fullDuplex is forced to "1" whatever the database
			// holds.
			this.phoneParameter.outputRate = this.dbParameter.oldOutSampleF;
			this.phoneParameter.audioEffect = this.dbParameter.audioEffect;
			this.phoneParameter.fullDuplex = "1";
			this.phoneParameter.mode = this.dbParameter.mode;
			this.phoneParameter.polarity = this.dbParameter.polarity;
			this.phoneParameter.gain = this.dbParameter.gain;
			this.phoneParameter.outputLevel = this.dbParameter.outputLevel;
			this.phoneParameter.gainMode = this.dbParameter.gainMode;
		}

		// Fallback when no row matched: 8000 sample rate for input and output, mode "0", so the
		// reader is toggled around every exchange.
		if (this.phoneParameter == null) {
			logger.info("NULL");
			this.phoneParameter = new CardConfig();
			this.phoneParameter.headLength = "500";
			this.phoneParameter.outputRate = "8000";
			this.phoneParameter.inputRate = "8000";
			this.phoneParameter.audioEffect = "0";
			this.phoneParameter.fullDuplex = "1";
			this.phoneParameter.mode = "0";
			this.phoneParameter.polarity = "1";
			this.phoneParameter.gain = "1";
			this.phoneParameter.outputLevel = "100";
			this.phoneParameter.gainMode = "4";
		}

		// Runs after phoneParameter and dbParameter are set, because the volume percentage and
		// flags come from dbParameter.
		adjustVolume();
	}

	/**
	 * 标记数据错误
	 * 
	 * @param result
	 *            返回结果
	 */
	private void markChecksumError(CommandResult result) {
		// A null reply from receive is reported through this path, so callers see
		// resultChecksumError (-1) and the listener gets onCheckCRCErr.
		if (result != null) {
			result.resultCode = resultChecksumError;
			listener.onCheckCRCErr();

			logger.info("返回结果" + ByteUtil.byteToHex(result.resultCode));
			logger.warn("校验和错误");
		}
	}

	/**
	 * 解析返回的数据格式
	 * 
	 * @param resp
	 *            响应
	 * @param result
	 *            终端命令操作结果
	 */
	private void parseResponse(byte[] resp, CommandResult result) {
		// Frame layout: bytes 0-1 frame length, 2 sequence, 3-4 command code, 5 result code, 6-7
		// body length, body from offset 8; fewer than 8 bytes cannot hold the header.
		if (resp.length < 8) {
			result.resultCode = resultInvalid;
			return;
		}
		result.sequence = resp[2];

		byte[] temp = new byte[2];
		System.arraycopy(resp, 3, temp, 0, 2);
		result.commandCode = temp;// 命令码

		result.resultCode = resp[5];
		// Big-endian unsigned length: bytes 0x01 0x02 give 1*256+2 = 258; it must fit in what
		// follows the 8-byte header or the frame is marked invalid.
		int length = ByteUtil.toUnsigned(resp[6]) * 256
				+ ByteUtil.toUnsigned(resp[7]);
		byte[] body = null;
		if (length > resp.length - 8) {
			result.resultCode = resultInvalid;
			return;
		}
		if (length != 0) {
			body = new byte[length];
			System.arraycopy(resp, 8, body, 0, length);
		}
		result.data = body;

		byte[] mac = null;// 响应报文中的mac
		// With a session key the MAC offset comes from the frame length: bytes 0x00 0x14 give 20-2
		// = 18, so the 4 MAC bytes are 18..21; the bound check keeps the copy inside resp.
		if (this.sessionKey != null) {
			mac = new byte[4];
			int front = ByteUtil.toUnsigned(resp[0]);
			int end = ByteUtil.toUnsigned(resp[1]);
			int leng = front * 256 + end - 2;
			if (leng < 0 || leng > resp.length - 4) {
				result.resultCode = resultInvalid;
				return;
			}
			System.arraycopy(resp, leng, mac, 0, 4);
		}
		result.responseMac = mac;

		String cmdtag = ByteUtil.toHex(result.commandCode);
		// A failed MAC sets result code -2 except for command code hex "0200", which keeps its own
		// result code.
		boolean macveri = verifyMac(resp, this.sessionKey);
		if (!macveri && !cmdtag.equals("0200")) {
			logger.info("校验不对返回 FE");
			result.resultCode = -2;
		}
	}

	/**
	 * 效验MAC.
	 * 
	 * @param resp
	 *            响应报文的字节数组
	 * @param key
	 *            会话密钥
	 * @return 效验结果. true-通过;false-不通过
	 */
	private boolean verifyMac(byte[] resp, byte[] key) {
		if (key == null) // 密钥为空，默认效验通过
			return true;

		// Anything shorter than 6 bytes cannot hold both the 2-byte length prefix and a 4-byte
		// MAC, so it fails.
		boolean verify = false;
		if (resp.length < 6)
			return verify;

		byte[] mac = new byte[4];
		System.arraycopy(resp, resp.length - 4, mac, 0, 4);

		// The MAC covers everything between the length prefix and the trailing MAC: for a 20-byte
		// reply, bytes 2..15 (14 bytes) are checked against bytes 16..19.
		byte[] bytesToVerify = new byte[resp.length - 6];
		System.arraycopy(resp, 2, bytesToVerify, 0, resp.length - 6);
		try {
			byte[] macReceived = CryptoUtil.computeMac(bytesToVerify, key);
			if (Arrays.equals(mac, macReceived))
				verify = true;
		} catch (Exception e) {
			listener.onKeyError();
			e.printStackTrace();
		}
		return verify;
	}

	/**
	 * 接收操作，若超时抛出异常.
	 * 
	 * @param timeout
	 *            超时时间
	 * @return 接收到的数据
	 * @throws StreamClosedException
	 *             操作取消流关闭异常
	 * @throws IOException
	 *             输入输出异常
	 */
	private byte[] receive(int timeout) throws StreamClosedException,
	IOException {
		// In mode "0" the reader is only active for the duration of the blocking receive;
		// receiveData signals cancellation and timeout through the declared exceptions.
		if (phoneParameter.mode.equals("0")) {
			this.terminal.reader.setActive(true);
		}
		this.lastResponse = this.terminal.receiveData(timeout);

		if (phoneParameter.mode.equals("0")) {
			this.terminal.reader.setActive(false);
		}
		return this.lastResponse;
	}

	/**
	 * 标记超时
	 * 
	 * @param result
	 *            返回结果
	 */
	private void markTimeout(CommandResult result) {
		if (result != null) {
			// Sets resultTimeout (0x01) and notifies the listener; a null result is ignored.
			result.resultCode = resultTimeout;
			listener.onTimeout();
			logger.info("返回结果" + ByteUtil.byteToHex(result.resultCode));
			logger.warn("命令处理超时");
		}
	}

	/**
	 * 解析磁条卡数据
	 * 
	 * @param trackbytes
	 *            等待解析的磁条卡数据
	 * @param result
	 *            终端命令操作结果
	 */
	private void parseTrackData(byte[] trackbytes, CommandResult result) {

		byte[] track1 = null;
		byte[] track2 = null;
		int count = 0;
		// Byte values are widened to int before comparing, so 0xffffffff (-1) matches a 0xFF byte,
		// which separates the track fields.
		for (int i = 0; i < trackbytes.length; i++) {
			if (trackbytes[i] == 0xffffffff) {
				break;
			}
			count++;
		}
		track1 = new byte[count];
		System.arraycopy(trackbytes, 0, track1, 0, count);

		// Skips the run of 0xFF separators after the first field; count now points at the start of
		// the second field.
		for (int i = count; i < trackbytes.length; i++) {
			if (trackbytes[i] == 0xffffffff) {
				count++;
			} else {
				break;
			}
		}
		int temp = count;
		for (int i = temp; i < trackbytes.length; i++) {
			if (trackbytes[i] == 0xffffffff) {
				break;
			}
			count++;
		}

		if (count - temp != 0) {
			track2 = new byte[count - temp];
			System.arraycopy(trackbytes, temp, track2, 0, count - temp);
		}

		// A first field of 21 bytes or more is stored as track 3, shorter as track 2; e.g. 19
		// bytes, two 0xFF, then 40 bytes gives track2 of 19 and track3 of 40.
		if (track1.length >= 21) {
			result.track3 = track1;
			logger.info("三磁道数据长度："
					+ result.track3.length);
		} else {
			result.track2 = track1;
			logger.info("二磁道数据长度："
					+ result.track2.length);
		}
		// A non-empty second field always goes to track3, replacing a first field stored there.
		if (track2 != null) {
			result.track3 = track2;
			logger.info("三磁道数据长度："
					+ result.track3.length);
		}
	}

	/**
	 * 标记用户退出
	 * 
	 * @param result
	 *            返回结果
	 */
	private void markCancelled(CommandResult result) {
		if (result != null) {
			// Unlike timeout and checksum marking, the listener is not notified here.
			result.resultCode = resultUserCancel;
			logger.info("返回结果" + ByteUtil.byteToHex(result.resultCode));
			logger.warn("用户退出");
		}
	}

	/**
	 * 发送命令，设有会话密钥时先加密
	 * 
	 * @param cmd
	 *            待发送的命令
	 */
	private void send(byte[] cmd) {
		// Activates the reader before sending in mode "0"; receive deactivates it again after the
		// reply.
		if (this.phoneParameter.mode.equals("0"))
			this.terminal.reader.setActive(true);
		if (this.sessionKey != null) {
			try {
				cmd = CryptoUtil.encrypt(cmd, this.sessionKey);
				this.terminal.sendData(cmd);
			} catch (Exception e) {
				this.listener.onKeyError();
				this.logger.warn("input key error");
			}
		} else {
			this.terminal.sendData(cmd);
		}
	}

	/**
	 * 发送数据并等待确认
	 * 
	 * @param cmd
	 *            待发送的命令
	 */
	private AckResult sendAndReceive(byte[] cmd) {
		AckResult ack = new AckResult();
		send(cmd); // 首次发送
		// At most two sends: a null reply or a non-0x80 code triggers one retry, and the second
		// outcome is returned as is.
		ack = receiveAck();
		if (ack.status == statusResend) {
			logger.warn("send again");
			// 应答为空或应答码错误时再发送一次
			send(cmd);
			ack = receiveAck();
		}
		return ack;
	}

	/**
	 * 初始化终端
	 */
	private void initTerminal() {
		try {
			logger.info("phoneParameter is" + this.phoneParameter);
			// Reconfigures and reconnects on every command so the current phoneParameter is
			// applied; a connect IOException is only reported to the listener and the command
			// still proceeds.
			this.terminal.configureFsk(this.phoneParameter);
			this.terminal.connect(8000, false, this.phoneParameter);
			if (this.phoneParameter.mode.equals("0"))
				this.terminal.reader.setActive(true);
		} catch (IOException e) {
			this.listener.onConnectErr();
			e.printStackTrace();
		}
	}

	/**
	 * 接收帧应答. 若接收的应答信息正确，则返回应答结果；若接收的应答为空或应答码错误，则返回请求重传；
	 * 若超时,则返回读取超时。
	 * 
	 * @return 返回应答结果
	 */
	private AckResult receiveAck() {
		AckResult ack = new AckResult();
		try {
			byte[] resp = receive(timeoutMillis);
			ack.data = resp;
			if (resp == null) {
				logger.warn("recv ack null");
				ack.status = statusResend;
			} else {
				// Byte 5 of the frame is the result code; -128 is 0x80 as a signed byte, the only
				// value accepted as a positive acknowledgement.
				if (resp.length > 5 && resp[5] == -128) {// 返回的应答码为0x80
					logger.warn("recv ack ok");
					ack.status = statusAckOk;
				} else {// 应答错误
					logger.warn("recv ack false");
					ack.status = statusResend;
				}

			}
		} catch (StreamClosedException e) {
			ack.status = statusCancelled;
		} catch (IOException e) {
			ack.status = statusTimeout;
		}
		return ack;
	}

	/**
	 * 保存当前铃声模式和音量，并按手机参数设置媒体音量
	 */
	private void adjustVolume() {
		this.audioManager = ((AudioManager) this.context
				.getSystemService("audio"));
		logger.warn("getRingerMode" + this.audioManager.getRingerMode());

		SharedPrefs prefs = new SharedPrefs(this.context);
		// Saves the current ringer mode and music volume under "Config" before changing them.
		prefs.writePref("Config", "AudioMode", this.audioManager.getRingerMode()
				+ "");
		// Mode 2 is AudioManager.RINGER_MODE_NORMAL; stream 3 is STREAM_MUSIC, the stream the
		// terminal audio uses.
		this.audioManager.setRingerMode(2);
		logger.warn("getStreamVolume" + this.audioManager.getStreamVolume(3));
		prefs.writePref("Config", "AudioVolume",
				this.audioManager.getStreamVolume(3) + "");
		int max = this.audioManager.getStreamMaxVolume(3);
		// Default volume percentage when no database row exists or its volume is not a number.
		int m = 85;
		if (this.dbParameter != null) {
			try {
				// If volume is not a number, the exception is swallowed and 85 percent is
				// kept.
				m = Integer.valueOf(this.dbParameter.volume).intValue();
			} catch (Exception e) {
			}
		}
		// gainMode is passed as the setStreamVolume flags; a non-numeric value leaves 0.
		int flags = 0;
		if (this.dbParameter != null) {
			try {
				flags = Integer.valueOf(this.dbParameter.gainMode).intValue();
				this.logger.info("getStreamVolumeflags:" + flags);
			} catch (Exception localException1) {
			}
		}
		// Integer math: a maximum of 15 at 85 percent gives 15*85/100 = 12.
		this.audioManager.setStreamVolume(3, max * m / 100, flags);
	}

	/**
	 * 获取MAC
	 * @param data 计算MAC的数据
	 * @return 终端命令操作结果
	 */
	public final CommandResult getMac(byte[] data) {
		logger.info("getMAC()");
		// Volume is reapplied before each MAC request in case it was changed since construction.
		adjustVolume();
		initTerminal();
		byte[] command = CommandBuilder.buildMacCommand(data);

		send(command);

		result = new CommandResult();
		try {
			byte[] resp = receive(timeoutMillis);
			if (phoneParameter.mode.equals("0")) {
				logger.info("非5800");
				terminal.reader.setActive(false);
			}
			if (resp != null) {
				parseResponse(resp, result);
				logger.info("返回结果：" + result.resultCode);
				// MAC bytes are the whole response body and are copied only when the terminal
				// reported code 0.
				if ((result.data != null) && (result.resultCode == 0)) {
					if (result.data != null) {
						result.mac = result.data;
						logger.info("返回的MAC:" + ByteUtil.toHexString(result.mac, result.mac.length));
					}
				}

			} else {
				markChecksumError(result);
			}
		} catch (StreamClosedException e) {
			terminal.reader.setActive(false);
			markCancelled(result);
		} catch (IOException e) {
			terminal.reader.setActive(false);
			markTimeout(result);
		}
		return result;
	}

	/**
	 * 发送数据交换命令
	 * @return 终端命令操作结果
	 */
	public final CommandResult exchangeData(byte[] sysinfo, byte[] cnt,
			byte[] execmd) {
		// Unlike getMac and getPsamNo, the volume is not reset before this exchange.
		initTerminal();

		byte[] command = CommandBuilder.buildExchangeCommand(sysinfo, cnt, execmd);

		send(command);

		result = new CommandResult();
		try {
			byte[] response = receive(timeoutMillis);
			if (response != null) {
				parseResponse(response, result);
				logger.info("返回结果：" + result.resultCode);
			} else {
				markChecksumError(result);
			}
		} catch (StreamClosedException e) {
			terminal.reader.setActive(false);
			markCancelled(result);
		} catch (IOException e) {
			terminal.reader.setActive(false);
			markTimeout(result);
		}
		return result;
	}

	public final Listener getListener() {
		return listener;
	}

	/**
	 * 获取PSAM卡号及终端序列号
	 * @return 终端命令的操作结果
	 */
	public final CommandResult getPsamNo() {
		logger.info("Get_PsamNo");
		adjustVolume();
		initTerminal();
		byte[] temp = CommandBuilder.readInfoCommand;
		send(temp);
		result = new CommandResult();
		try {
			byte[] resp = receive(timeoutMillis);
			if (phoneParameter.mode.equals("0")) {
				terminal.reader.setActive(false);
			}
			if (resp != null) {
				parseResponse(resp, result);
				logger.info("返回结果：" + result.resultCode);

				// Body layout: first 8 bytes are the PSAM number, the next 10 the terminal serial
				// number when at least 18 bytes arrived.
				if ((result.data != null) && (result.data.length >= 8)) {
					byte[] cardNo = new byte[8];
					System.arraycopy(result.data, 0, cardNo, 0, 8);
					result.psamNo = cardNo;
					logger.info("返回卡号："
							+ ByteUtil.toHexString(result.psamNo, result.psamNo.length));

					if (result.data.length < 18) {
						result.terminalNo = null;
					} else {
						byte[] termNo = new byte[10];
						System.arraycopy(result.data, 8, termNo, 0, 10);
						result.terminalNo = termNo;
						logger.info("返回终端号："
								+ ByteUtil.toHexString(result.terminalNo, result.terminalNo.length));
					}
				} else {
					result.psamNo = null;
					result.terminalNo = null;
				}
			} else {
				markChecksumError(result);
			}
		} catch (StreamClosedException e) {
			terminal.reader.setActive(false);
			markCancelled(result);
		} catch (IOException e) {
			terminal.reader.setActive(false);
			markTimeout(result);
		}
		return result;
	}

	/**
	 * 读卡操作
	 * @param macin 数据
	 * @return 终端操作结果类
	 */
	public final CommandResult readCardData(byte[] macin) {
		initTerminal();
		// The command embeds macin; sendAndReceive then expects an 0x80 acknowledgement before the
		// card data arrives.
		byte[] data = CommandBuilder.buildReadCardCommand(1, 1, 1, (byte) 31, macin,
				100);
		result = new CommandResult();
		AckResult ack = sendAndReceive(data);

		// A timeout while waiting for the acknowledgement abandons the read without waiting for
		// the card.
		if (ack.status == statusTimeout) {
			// 等待应答超时，则放弃读取卡片操作
			listener.onNoAck();
			result.resultCode = resultTimeout;
			logger.warn("没有收到应答信息");
			terminal.reader.setActive(false);
		} else if (ack.status == statusCancelled) {
			// 主动取消操作
			result.resultCode = resultUserCancel;
			logger.warn("用户退出");
			terminal.reader.setActive(false);
		} else if (ack.status == statusResend) {
			// 应答信息错误
			if (ack.data == null) {
				result.resultCode = resultChecksumError;
				listener.onCheckCRCErr();
				logger.warn("应答信息校验和错误");
			} else {
				parseResponse(ack.data, result);
				logger.info("应答信息错误，应答结果为" + ByteUtil.byteToHex(result.resultCode));
			}
			terminal.reader.setActive(false);
		} else {
			listener.onWaitingOper();
			try {
				byte[] resp;
				// Waits up to 103 seconds for the user to swipe and enter data on the terminal.
				resp = receive(103000);
				// 长度越界时停止解析
				parse: if (resp != null) {
					parseResponse(resp, result);
					if ((result.data != null) && (result.resultCode == 0)) {
						byte[] data1 = result.data;
						if (data1 != null) {
							// 不带卡号密文时，从下标1开始解析
							int count = 1;
							int all = data1.length;
							// First body byte is a flag set: 0x08 means an encrypted card number
							// follows, 0x20 selects plain track data over encrypted track data;
							// e.g. 0x28 means both.
							byte FD = data1[0];
							if ((FD & 0x8) == 8) {
								if (all < 2) {
									// Each field is a one-byte length followed by data; any length
									// running past the body stops parsing, keeping fields already
									// filled.
									break parse;
								}
								int cardlength = ByteUtil.toUnsigned(data1[1]);
								count = 2;

								if (cardlength + count > all) {
									break parse;
								} else if (cardlength != 0) {
									result.encryptedCardNo = new byte[cardlength];
									System.arraycopy(data1, 2,
											result.encryptedCardNo, 0, cardlength);
									count += cardlength;

									logger.info("卡号密文："
											+ ByteUtil.toHexString(result.encryptedCardNo,
													cardlength));
								}
							}
							if ((FD & 0x20) == 32) {
								if (count >= all) {
									break parse;
								}
								int trackdatalength = ByteUtil
										.toUnsigned(data1[count]);
								count++;
								if (count + trackdatalength > all) {
									break parse;
								} else if (trackdatalength != 0) {
									byte[] trackdata = new byte[trackdatalength];
									System.arraycopy(data1, count,
											trackdata, 0, trackdatalength);
									count += trackdatalength;
									// Plain track data is split into track2 and track3 by the 0xFF
									// separators.
									parseTrackData(trackdata, result);
								}
							} else {
								if (count >= all) {
									break parse;
								}
								int trackdatalength = ByteUtil
										.toUnsigned(data1[count]);
								count++;
								if (count + trackdatalength > all) {
									break parse;
								} else if (trackdatalength != 0) {
									result.encryptedTrack = new byte[trackdatalength];
									System.arraycopy(data1, count,
											result.encryptedTrack, 0,
											trackdatalength);
									count += trackdatalength;
									logger.info("磁道密文："
											+ ByteUtil.toHexString(result.encryptedTrack,
													trackdatalength));
								}
							}
							// After the track data come, in order, the password, PSAM number,
							// terminal serial number and MAC, each length-prefixed.
							if (count >= all) {
								break parse;
							}
							int phonepsdlength = ByteUtil
									.toUnsigned(data1[count]);
							count++;
							if (count + phonepsdlength > all) {
								break parse;
							} else if (phonepsdlength != 0) {
								result.password = new byte[phonepsdlength];
								System.arraycopy(data1, count,
										result.password, 0,
										phonepsdlength);
								count += phonepsdlength;
								logger.info("密码长度："
										+ phonepsdlength);
							}
							if (count >= all) {
								break parse;
							}
							int psamcardno = ByteUtil
									.toUnsigned(data1[count]);
							count++;
							if (count + psamcardno > all) {
								break parse;
							} else if (psamcardno != 0) {
								result.psamNo = new byte[psamcardno];
								System.arraycopy(data1, count,
										result.psamNo, 0, psamcardno);
								count += psamcardno;
								logger.info("PSAM卡号："
										+ ByteUtil.toHexString(result.psamNo,
												psamcardno));
							}
							if (count >= all) {
								break parse;
							}
							int terminal = ByteUtil
									.toUnsigned(data1[count]);
							count++;
							if (count + terminal > all) {
								break parse;
							} else if (terminal != 0) {
								result.terminalNo = new byte[terminal];
								System.arraycopy(data1, count,
										result.terminalNo, 0, terminal);
								count += terminal;
								logger.info("终端序列号："
										+ ByteUtil.toHexString(result.terminalNo,
												terminal));
							}
							if (count >= all) {
								break parse;
							}
							int macdata = ByteUtil
									.toUnsigned(data1[count]);
							count++;
							// The MAC is kept only when its length exactly reaches the end of the
							// body.
							if (count + macdata == all) {
								if (macdata != 0) {
									result.mac = new byte[macdata];
									System.arraycopy(data1, count,
											result.mac, 0, macdata);
									logger.info("MAC："
											+ ByteUtil.toHexString(result.mac,
													macdata));
								}
							}
						}
					}
				} else {
					markChecksumError(result);
				}
				terminal.reader.setActive(false);
			} catch (StreamClosedException e) {
				markCancelled(result);
				terminal.reader.setActive(false);
			} catch (IOException e) {
				markTimeout(result);
				terminal.reader.setActive(false);
			}
		}
		return result;
	}

	/**
	 * 撤销上一次的操作
	 * @return 终端操作的结果
	 */
	public final CommandResult cancelLastCommand() {
		try {
			logger.warn("撤销上次命令");
			// Interrupts any pending reader operation first so the cancel command is not blocked;
			// failures are ignored.
			terminal.reader.cancel();
		} catch (Exception e) {
		}
		initTerminal();

		send(CommandBuilder.cancelCommand);

		result = new CommandResult();
		try {
			byte[] response = receive(timeoutMillis);
			if (response != null) {
				parseResponse(response, result);
			} else {
				markChecksumError(result);
			}
			terminal.reader.setActive(false);
		} catch (StreamClosedException e) {
			markCancelled(result);
			terminal.reader.setActive(false);
		} catch (IOException e) {
			markTimeout(result);
			logger.warn("time out ");
			terminal.reader.setActive(false);
		}
		return result;
	}

	/**
	 * 设备检测. 检测设备是否能正常使用
	 */
	public final boolean detectDevice() {
		boolean b = false;
		logger.warn("into device detect , device state=" + this.deviceState);
		int count = 0;
		// Sleeps 50 ms up to 41 times, so it waits about two seconds for deviceState to be set.
		while ((this.deviceState == 0) && (count <= 40)) {
			count++;
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (this.deviceState == stateAbsent) {
			logger.warn("未检测到终端插入");
		} else if (this.deviceState == stateReady) {
			logger.info("begin to test command");
			// The cancel command is a harmless probe; one timeout earns one retry, and only result
			// code 0 counts as a working terminal.
			CommandResult result = cancelLastCommand();
			if (result.resultCode == resultTimeout)
				result = cancelLastCommand();

			if (result.resultCode == 0) {
				logger.warn("终端正常");
				b = true;
			} else {
				logger.warn("终端不可用");
			}
		}
		// Exactly one listener callback fires, whatever the state, including the absent and
		// still-unknown cases.
		if (b)
			this.listener.onDevicePresent();
		else
			this.listener.onDeviceUnPresent();
		return b;
	}
}
