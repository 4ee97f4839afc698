package zenmeza.qpos.shadow;

import android.util.Log;

import com.renveZa.audioDevice.AudioDevice;
import com.renveZa.audioDevice.ReadResult;
import com.renveZa.nativeInterface.NativeAudioDataParser;
import com.renveZa.posAudioDevice.PosPackageHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileWriter;

/**
 * Stands in for the native audio data parser library behind
 * com.renveZa.nativeInterface.NativeAudioDataParser (the renveZa AudioDevice under QPOS's
 * AudioTransport). A Robolectric shadow of the JNI wrapper: it skips the library load and does the
 * work in Java. Register it (and instrument com.renveZa.nativeInterface) in robolectric.properties.
 *
 * <p>wrap builds the 72-byte packages PosPackageHelper reads. The waveform is F2F through a
 * HalfWaveModem set from setAdapterParams: a '1' is two half-waves and a '0' one, each the middle
 * of its [min, max] sample range; headOneNumber/tailOneNumber '1' bits frame it after
 * outputNumberOfZero silent samples; the top/bottom thresholds split the recording into half-waves
 * (isNotNeedCalcInflectionPoint: at the zero crossings instead); the Converse flags invert the
 * output or the input; valueIfOnlyHalfWave is the bit for a lone short half-wave. The library's
 * only algorithm is this one, whatever analysisAlgorithmId says.
 */
@Implements(value = NativeAudioDataParser.class, isInAndroidSdk = false)
public class ShadowNativeAudioDataParser {
	private static final HalfWaveModem modem = new HalfWaveModem();
	private static final Object lock = new Object();
	private static boolean stopped;
	private static boolean infoLog, dataLog;
	private static String logPath;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static byte[] wrap(byte[] coreData, int len, int commandCode) {
		int max = PosPackageHelper.CORE_DATA_MAX;
		int groups = len <= 0 ? 0 : (len + max - 1) / max;
		byte[] out = new byte[Math.max(1, groups) * PosPackageHelper.PACKAGE_LEN];
		for (int g = 0; g < Math.max(1, groups); g++) {
			int base = g * PosPackageHelper.PACKAGE_LEN;
			int chunk = groups == 0 ? 0 : Math.min(max, len - g * max);
			out[base] = (byte) commandCode;
			out[base + 1] = (byte) groups;
			out[base + 2] = (byte) (groups == 0 ? 0 : g + 1);
			out[base + 3] = (byte) chunk;
			if (chunk > 0)
				System.arraycopy(coreData, g * max, out, base + PosPackageHelper.HEADER_LEN, chunk);
			int crc = PosPackageHelper.crc16(out, base, PosPackageHelper.PACKAGE_LEN - 2);
			out[base + PosPackageHelper.PACKAGE_LEN - 2] = (byte) (crc >> 8);
			out[base + PosPackageHelper.PACKAGE_LEN - 1] = (byte) crc;
		}
		return out;
	}

	@Implementation
	protected static short[] generateAudioData(byte[] data, int len) {
		log("send", data, len);
		return modem.encode(data, len);
	}

	@Implementation
	protected static void addAudioData(short[] data, int len) {
		synchronized (lock) {
			modem.write(data, 0, len);
			lock.notifyAll();
		}
	}

	@Implementation
	protected static ReadResult startAnalysis() {
		synchronized (lock) {
			stopped = false;
			while (modem.available() == 0 && !stopped) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					return new ReadResult(AudioDevice.INTERRPUTED, null);
				}
			}
			byte[] frame = modem.poll();
			if (frame == null)
				return new ReadResult(AudioDevice.INTERRPUTED, null);
			log("recv", frame, frame.length);
			return new ReadResult(AudioDevice.OK, frame);
		}
	}

	@Implementation
	protected static void stopAnalysis() {
		synchronized (lock) {
			stopped = true;
			lock.notifyAll();
		}
	}

	@Implementation
	protected static void clearAudioData() {
		synchronized (lock) {
			modem.reset();
		}
	}

	@Implementation
	protected static void setAdapterParams(String phoneName,
			boolean isNeedConverseAnalasisWave, boolean isNeedConverseOutputWave,
			int headOneNumber, int tailOneNumber, int analysisAlgorithmId,
			int minSampleNumOfWavOne, int minSampleNumOfWavZero,
			int minThresholdValueOfTopWave, int maxThresholdValueOfBottomWave,
			int minVoiceVolume, int valueIfOnlyHalfWave, int outputNumberOfZero,
			boolean isNotNeedCalcInflectionPoint,
			int maxSampleNumOfWavOne, int maxSampleNumOfWavZero) {
		synchronized (lock) {
			modem.setLengths((minSampleNumOfWavOne + maxSampleNumOfWavOne) / 2, 2,
					(minSampleNumOfWavZero + maxSampleNumOfWavZero) / 2, 1);
			modem.oneMin = minSampleNumOfWavOne;
			modem.oneMax = maxSampleNumOfWavOne;
			modem.zeroMin = minSampleNumOfWavZero;
			modem.zeroMax = maxSampleNumOfWavZero;
			modem.preambleBits = headOneNumber;
			modem.tailBits = Math.max(1, tailOneNumber);
			modem.leadingSilence = Math.max(0, outputNumberOfZero);
			modem.highThreshold = Math.max(1, Math.abs(minThresholdValueOfTopWave));
			modem.lowThreshold = -Math.max(1, Math.abs(maxThresholdValueOfBottomWave));
			modem.zeroCrossing = isNotNeedCalcInflectionPoint;
			modem.invertOutput = isNeedConverseOutputWave;
			modem.invertInput = isNeedConverseAnalasisWave;
			modem.loneHalfValue = valueIfOnlyHalfWave;
			modem.reset();
		}
		if (infoLog)
			Log.i("NativeAudioDataParser", "params " + phoneName);
	}

	@Implementation
	protected static void setLogcat(boolean isNeedInfoLog, boolean isNeedDataLog) {
		infoLog = isNeedInfoLog;
		dataLog = isNeedDataLog;
	}

	@Implementation
	protected static void setLogSavePath(String path) {
		logPath = path;
	}

	/** data log: to logcat, and appended to parse_log.txt under the log path when one is set */
	private static void log(String what, byte[] data, int len) {
		if (!dataLog)
			return;
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < len; i++)
			hex.append(String.format("%02X", data[i] & 0xff));
		Log.d("NativeAudioDataParser", what + " " + hex);
		if (logPath != null) {
			try {
				FileWriter writer = new FileWriter(logPath + "/parse_log.txt", true);
				try {
					writer.write(what + " " + hex + "\n");
				} finally {
					writer.close();
				}
			} catch (Exception e) {
				Log.w("NativeAudioDataParser", e.toString());
			}
		}
	}
}
