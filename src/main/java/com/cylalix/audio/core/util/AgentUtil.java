package com.cylalix.audio.core.util;

import android.util.Log;

import com.cylalix.audio.agent.AudioAgent;
import com.cylalix.audio.core.model.MobileConfig;
import com.cylalix.audio.driver.sdk.DovilaSdkInterface;
import com.cylalix.codec.TlvParser;
import com.cylalix.codec.TlvItem;

/** 
 * @ClassName: AgentUtil 
 * @Description: 终端Util
 */
public final class AgentUtil {
	/**
	 * Built once and shared by both product-number readers.
	 */
	private static TlvParser cipher;
	private static byte[] probeCommand;

	static {
		cipher = new TlvParser(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		// Sent unchanged as the product-number query, with its full length passed as the command
		// length.
		probeCommand = new byte[] { -2, 1, 1, 3, 0 };
	}


	/**
	 * Creates and starts an agent. For non-default configs it also sets the baud rate, sets
	 * minimum amplitude to paramInt and turns auto-check off. applyConfig then sets the baud
	 * again, and a config minAmplitude replaces paramInt.
	 */
	public static AudioAgent openSession(MobileConfig config, int paramInt) {
		AudioAgent audioAgent = new AudioAgent(config);
		audioAgent.initSdk();
		audioAgent.initAudio();
		if (!config.isDefaultSDK()) {
			Log.d("AgentUtil", "切换至波特率" + config.baudrate);
			audioAgent.changeBaudrate(config.baudrate);
			audioAgent.setMinAvailableAmplitude(paramInt);
			audioAgent.setAutoCheck(false);
			applyConfig(audioAgent, config);
		}
		return audioAgent;
	}


	/**
	 * Queries through the static driver with the prefix off and a 1500 ms timeout. The finally
	 * block restores 3000 ms and the prefix even on failure. Returns "" rather than null when no
	 * valid reply arrives.
	 */
	public static String readProductNumber() {
		StringBuffer productNumber = new StringBuffer();
		try {
			DovilaSdkInterface.release();
			DovilaSdkInterface.resetDevice();
			DovilaSdkInterface.setCmdPrefix(false);
			DovilaSdkInterface.setTimeout(1500);
			DovilaSdkInterface.closeDevice();
			byte[] arrayOfByte = new byte[300];
			appendDriverProductNumber(productNumber, arrayOfByte);
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			DovilaSdkInterface.setTimeout(3000);
			DovilaSdkInterface.setCmdPrefix(true);
		}
		return productNumber.toString();
	}


	/**
	 * With an agent, commands go through it and its audio is uninitialised afterwards. With null,
	 * the static driver is used and released afterwards. Either way the prefix and a 3000 ms timeout
	 * are restored.
	 */
	public static void sendProbeSequence(AudioAgent agent) {
		if (agent != null) {
			try {
				agent.initAudio();
				byte[] stopCommand = AudioUtils.getStopCommand();
				byte[] startCommand = AudioUtils.getStartCommand();
				byte[] response = new byte[300];
				agent.setCmdPrefix(false);
				agent.transCommand(stopCommand, 7, response, 200L);
				agent.transCommand(startCommand, 7, response, 200L);
				agent.setPreLength(100);
				agent.setDefaultEndLength();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				agent.setTimeout(3000);
				agent.setCmdPrefix(true);
				agent.uninitAudio();
			}
		} else {
			try {
				DovilaSdkInterface.closeDevice();
				DovilaSdkInterface.resetDevice();
				byte[] stopCommand = AudioUtils.getStopCommand();
				byte[] startCommand = AudioUtils.getStartCommand();
				byte[] response = new byte[300];
				DovilaSdkInterface.setCmdPrefix(false);
				DovilaSdkInterface.setTimeout(200);
				DovilaSdkInterface.transCommand(stopCommand, 7, response);
				DovilaSdkInterface.transCommand(startCommand, 7, response);
				DovilaSdkInterface.setPreLength();
				DovilaSdkInterface.setEndLength();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DovilaSdkInterface.setTimeout(3000);
				DovilaSdkInterface.setCmdPrefix(true);
				DovilaSdkInterface.release();
			}
		}
	}


	/**
	 * A null config does nothing. Fields that are null or "n" are skipped. getPreLength runs
	 * first, so values under 10 become 10, but only values above 100 are applied: "150" sets 150,
	 * while "80" is ignored.
	 */
	public static void applyConfig(AudioAgent agent, MobileConfig config) {
		if (config != null) {
			agent.changeBaudrate(config.baudrate);
			if ((config.minAmplitude != null) && (!config.minAmplitude.equals("n")))
				agent.setMinAvailableAmplitude(Integer.valueOf(config.minAmplitude).intValue());
			if ((config.sampleRate != null) && (!config.sampleRate.equals("n")))
				agent.changeSampleRate(Integer.valueOf(config.sampleRate).intValue());
			if ((config.playDelay != null) && (!config.playDelay.equals("n")))
				agent.setPlayDelay(Integer.valueOf(config.playDelay).intValue());
			if ((config.maxAmplitude != null) && (!config.maxAmplitude.equals("n")))
				agent.setMaxAmpDecodeTime((long) Integer.valueOf(config.maxAmplitude).intValue());
			if ((config.getPreLength() != null) && (!config.getPreLength().equals("n"))) {
				int i = Integer.valueOf(config.getPreLength()).intValue();
				if (i > 100)
					agent.setPreLength(i);
			}
		}
	}


	/**
	 * Makes up to two attempts. A reply counts only if it is longer than two bytes and ends in
	 * -112, 0. Those two bytes are stripped before TLV parsing, so j=12 gives a 10-byte buffer.
	 * The first record's value, with spaces removed, is appended and the loop stops.
	 */
	private static void appendDriverProductNumber(StringBuffer productNumber, byte[] arrayOfByte) {
		for (int i = 0; i < 2; i++) {
			byte[] cmd = probeCommand;
			int j = DovilaSdkInterface.transCommand(cmd, cmd.length, arrayOfByte);
			if ((j > 2) && (arrayOfByte[(j - 2)] == -112) && (arrayOfByte[(j - 1)] == 0)) {
				byte[] arrayOfByte2 = new byte[j - 2];
				int k = j - 2;
				System.arraycopy(arrayOfByte, 0, arrayOfByte2, 0, k);
				TlvItem[] arrayOfTlvRecord = cipher.parse(arrayOfByte2);
				if ((arrayOfTlvRecord != null) && (arrayOfTlvRecord.length != 0)) {
					if ((arrayOfTlvRecord[0].getData() != null)
							&& (arrayOfTlvRecord[0].getData().length > 0)) {
						String str = new String(arrayOfTlvRecord[0].getData()).replaceAll(" ", "");
						productNumber.append(str);
						Log.d("AgentUtil", "PN:" + str);
						return;
					}
				} else {
					Log.d("AgentUtil", "设备类型不全！");
				}
			}
		}
	}


	/**
	 * Same rules as appendDriverProductNumber, but sent through the agent with a 1000 ms wait per
	 * attempt.
	 */
	private static void appendProductNumber(AudioAgent agent, StringBuffer productNumber, byte[] arrayOfByte) {
		for (int i = 0; i < 2; i++) {
			byte[] cmd = probeCommand;
			int j = agent.transCommand(cmd, cmd.length, arrayOfByte, 1000L);
			if ((j > 2) && (arrayOfByte[(j - 2)] == -112) && (arrayOfByte[(j - 1)] == 0)) {
				byte[] arrayOfByte2 = new byte[j - 2];
				int k = j - 2;
				System.arraycopy(arrayOfByte, 0, arrayOfByte2, 0, k);
				TlvItem[] arrayOfTlvRecord = cipher.parse(arrayOfByte2);
				if ((arrayOfTlvRecord != null) && (arrayOfTlvRecord.length != 0)) {
					if ((arrayOfTlvRecord[0].getData() != null)
							&& (arrayOfTlvRecord[0].getData().length > 0)) {
						String str = new String(arrayOfTlvRecord[0].getData()).replaceAll(" ", "");
						productNumber.append(str);
						Log.d("AgentUtil", "PN:" + str);
						return;
					}
				} else {
					Log.d("AgentUtil", "设备类型不全！");
				}
			}
		}
	}


	/**
	 * Tests with the prefix off and a 10 ms timeout. The finally block restores the prefix and
	 * 3000 ms whatever configure does. Returns false for a null agent or an exception.
	 */
	public static boolean testConnection(AudioAgent paramAudioAgent) {
		boolean result = false;
		if (paramAudioAgent != null) {
			try {
				paramAudioAgent.setCmdPrefix(false);
				paramAudioAgent.setTimeout(10);
				result = paramAudioAgent.configure();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				paramAudioAgent.setCmdPrefix(true);
				paramAudioAgent.setTimeout(3000);
			}
		}
		return result;
	}


	/**
	 * Makes two attempts, with random packets built from arguments 0 and then 4. Succeeds when a
	 * reply ends in -112, 0. Here j>=2 is enough because no payload is copied.
	 */
	public static boolean probeDevice(AudioAgent agent) {
		try {
			agent.setCmdPrefix(false);
			for (int i = 0;; i++) {
				if (i >= 2)
					break;
				byte[] arrayOfByte = AudioUtils.buildRandomPacket(4 * i);
				byte[] arrayOfByte2 = new byte[300];
				int j = agent.transCommand(arrayOfByte, arrayOfByte.length, arrayOfByte2, 3000L);
				System.out.println("response结果:" + AudioUtils.bytesToHexString2(arrayOfByte2, j));
				if ((j >= 2) && (arrayOfByte2[(j - 2)] == -112) && (arrayOfByte2[(j - 1)] == 0)) {
					boolean result = true;
					return result;
				}
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			agent.setCmdPrefix(true);
		}
		return false;
	}


	/**
	 * Turns the agent's audio off and on before querying. Returns "" when no valid reply arrives.
	 */
	public static String readSessionProductNumber(AudioAgent agent) {
		StringBuffer productNumber = new StringBuffer();
		try {
			agent.uninitAudio();
			agent.initAudio();
			agent.setCmdPrefix(false);
			byte[] arrayOfByte = new byte[300];
			appendProductNumber(agent, productNumber, arrayOfByte);
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			agent.setCmdPrefix(true);
		}
		return productNumber.toString();
	}

}
