/*
 * Static facade over DovilaApi for exchanging command frames with a device over audio. The static
 * initializer configures the SDK once when the class is first used, with baud rate 3, 44100 Hz
 * sampling and command prefix on, before any method here runs. transCommand sends a command and
 * keeps requesting continuation chunks into the caller's buffer; the other methods each forward
 * one setting or lifecycle call, log the outcome and turn exceptions into false.
 */
package com.cylalix.audio.driver.sdk;

import android.util.Log;

import com.cylalix.audio.driver.core.dovila.DovilaApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DovilaSdkInterface {
	private static int baudRate = 3;
	private static int sampleRate = 44100;
	private static boolean is_cmdPrefix = true;
	private static boolean is_amplitudeCheck = true;
	private static int preLength = 0;

	private static boolean isInit = false;
	protected static boolean is_audioTransfer = false;

	private static boolean is_audioBusy = false;

	private static ExecutorService executorService = Executors
			.newFixedThreadPool(1);
	static {

		DovilaApi.enableFlag();

		DovilaLogger.enableLog();

		DovilaLogger.logDebug("DovilaSDKInterface",
				"Call DovilaSDKInterface.initDovilaSDK().");
		if (isInit == false) {
			baudRate = 3;
			sampleRate = 44100;
			DovilaApi.initSDK2(baudRate, sampleRate);// 初始化SDK
			DovilaApi.setCmdPrefix2(true);
			DovilaApi.enableFlag();
			DovilaApi.setFileSaveMode2();

			DovilaLogger.logDebug("DovilaSDKInterface",
					"initDovilaSDK() finished.");

			isInit = true;
		}
	}

	/**
	 * Returns -11, -12 or -13 when cmd is shorter than 5 bytes, res is under 250 bytes or cmdLen
	 * is outside 1..cmd.length; otherwise it returns the bytes placed in res, or a non-positive
	 * value from transCommand2 unchanged.
	 */
	public static int transCommand(byte[] cmd, int cmdLen,
			byte[] res) {
		int result;
		byte[] currentCmd;
		int currentLen;
		DovilaLogger.logDebug("DovilaSDKInterface",
				"Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
		if ((cmd == null) || (cmd.length < 5)) {
			DovilaLogger.logError("DovilaSDKInterface",
					"cmd is null, or too short.");
			result = -11;
		} else if ((res == null)
				|| (res.length < 250)) {
			DovilaLogger.logError("DovilaSDKInterface",
					"res is null, or too short.");
			result = -12;
		} else if ((cmdLen <= 0)
				|| (cmdLen > cmd.length)) {
			DovilaLogger
					.logError("DovilaSDKInterface",
							"cmdLen is less than 0, or larger than length of cmd.");
			result = -13;
		} else {
			result = 0;
			currentCmd = cmd;
			currentLen = cmdLen;
			while (true) {
				byte[] buffer = new byte[300];
				// Each round reads into a fresh 300-byte buffer; a reported length above 300 is
				// clamped to it.
				int len = DovilaApi.transCommand2(currentCmd, currentLen, buffer);
				Log.d("DovilaSDKInterface", "complete Dovila Api transCommand...");
				if (len <= 0) {
					return len;
				}
				if (len > buffer.length) {
					len = buffer.length;
				}
				if ((len >= 4) && (buffer[(len - 2)] == -120)
						&& (buffer[(len - 1)] == -127))
				{
					// The two bytes before the 0x88 0x81 marker give the length still to fetch
					int remaining = 0xFF & buffer[(len - 3)] | 256 * buffer[(len - 4)];
					if (remaining > 0) {
						// The chunk's payload is its first len-4 bytes; while it fits strictly
						// inside res it is appended and a 5-byte follow-up carrying the low byte
						// of remaining is sent next, otherwise res is filled to its end and
						// res.length is returned, e.g. 16 payload bytes at result 240 in a
						// 250-byte res copy only 10.
						if (result + len - 4 - res.length < 0) {
							System.arraycopy(buffer, 0,
									res, result, len - 4);

							result = result + len - 4;
							currentCmd = new byte[] { -16, Byte.MIN_VALUE, 0,
									0, (byte) remaining };
							currentLen = 5;
						}
						else {
							System.arraycopy(buffer, 0,
									res, result, res.length - result);
							result = res.length;
							break;
						}
					}
					else if (remaining == 0){
						// A zero count ends the exchange after this chunk, under the same
						// fill-to-capacity rule.
						if (result + len - 4 - res.length < 0) {
							System.arraycopy(buffer, 0,
									res, result, len - 4);
							result = result + len - 4;
							break;
						} else {
							System.arraycopy(buffer, 0,
									res, result, res.length - result);
							result = res.length;
							break;
						}
					}
				}
				else {
					// A reply without the marker is copied only as far as res has room and ends
					// the call, returning this reply's own length rather than the accumulated
					// total.
					System.arraycopy(buffer, 0, res, result,
							Math.min(len, res.length - result));
					return len;
				}
			}

		}
		return result;
	}

	public static void release() {
		DovilaApi.uninitAudio2();
	}

	public static boolean changeBaudrate(int baudrate) {
		try {
			// baudRate changes only when changeBaudrate2 reports success; false is returned only
			// when it throws.
			boolean bool = DovilaApi.changeBaudrate2(baudrate);
			if (bool) {
				baudRate = baudrate;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLogger
					.logError("DovilaSDKInterface",
							"Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
			return false;
		}
		DovilaLogger.logVerbose("DovilaSDKInterface",
				"Success:change baudrate to " + String.valueOf(baudrate));

		return true;
	}

	public static boolean setCmdPrefix(boolean prefix) {
		try {
			DovilaApi.setCmdPrefix2(prefix);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLogger
					.logError("DovilaSDKInterface",
							"Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
			return false;
		}
		DovilaLogger.logVerbose("DovilaSDKInterface",
				"Success: Set CmdPrefix to " + String.valueOf(prefix));
		return true;
	}

	public static void resetDevice() {
		DovilaApi.initAudio2();
	}

	public static boolean setTimeout(int timeout) {
		try {
			DovilaApi.setTimeOut2(timeout);

		} catch (Exception e) {
			e.printStackTrace();
			DovilaLogger
					.logError("DovilaSDKInterface",
							"Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
			return false;
		}
		DovilaLogger.logVerbose("DovilaSDKInterface",
				"Success: set Timeout to " + String.valueOf(timeout));
		return true;
	}

	public static boolean setPreLength() {
		try {
			// Pre-length here, like end length below, is fixed at 100; neither method takes an
			// argument.
			DovilaApi.setPreLength2(100);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLogger
					.logError("DovilaSDKInterface",
							"Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");

			return false;
		}
		DovilaLogger.logVerbose("DovilaSDKInterface",
				"Success: set setPreLength to 100");
		return true;
	}

	public static boolean setEndLength() {
		try {
			DovilaApi.setEndLength2(100);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLogger
					.logError("DovilaSDKInterface",
							"Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
			return false;
		}
		DovilaLogger.logVerbose("DovilaSDKInterface",
				"Success: set setEndLength to 100");
		return true;
	}

	public static boolean setMinAvailableAmplitude() {
		try {
			DovilaApi.setMinAvailableAmplitude2();
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLogger
					.logError("DovilaSDKInterface",
							"Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
			return false;
		}
		DovilaLogger.logVerbose("DovilaSDKInterface",
				"Success: set MinAvailableAmplitude to 3000");
		return true;
	}

	public static int getStatusCode() {
		return DovilaApi.getMinAvailableAmplitude();
	}

	public static void closeDevice() {
		DovilaApi.clearStopFlag();
	}
}
