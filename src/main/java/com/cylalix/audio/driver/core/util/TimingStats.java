/*
 * Measures elapsed time for the stages of a session with SystemClock.elapsedRealtime, keeping all
 * state in shared static fields with no locking. Each stage has a start mark and an end mark.
 * Encode, send and decode keep only their latest marks, while the end marks for receive, find,
 * analyse and read add to running totals. reportAndReset counts the session, prints single, stage
 * and average times, and clears the four totals. Every method does nothing unless enabled is true.
 */
package com.cylalix.audio.driver.core.util;

import android.os.SystemClock;

/**
 * 耗时统计
 * 
 */
public final class TimingStats {

	// 开始时间
	public static long singleStart, totalStart, encodeStart, sendStart, receiveStart, decodeStart, findStart, analyseStart, readStart;
	// 结束时间
	public static long singleEnd, totalEnd, encodeEnd, sendEnd, receiveEnd, decodeEnd, findEnd, analyseEnd, readEnd;
	// 是否统计耗时
	public static boolean enabled = false;

	public static void markSingleStart() {
		if (enabled) {
			// Opens the per-session interval that reportAndReset closes.
			singleStart = SystemClock.elapsedRealtime();
		}
	}

	public static void markTotalStart() {
		if (enabled) {
			// The total and the average are measured from this mark; reportAndReset never resets
			// it.
			totalStart = SystemClock.elapsedRealtime();
		}
	}

	public static void markSendStart() {
		if (enabled) {
			sendStart = SystemClock.elapsedRealtime();
		}
	}

	public static void markSendEnd() {
		if (enabled) {
			sendEnd = SystemClock.elapsedRealtime();
		}
	}

	public static void markEncodeStart() {
		if (enabled) {
			encodeStart = SystemClock.elapsedRealtime();
		}
	}

	public static void markEncodeEnd() {
		if (enabled) {
			encodeEnd = SystemClock.elapsedRealtime();
		}
	}

	public static void markDecodeStart() {
		if (enabled) {
			decodeStart = SystemClock.elapsedRealtime();
		}
	}

	public static void markDecodeEnd() {
		if (enabled) {
			decodeEnd = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Sum of every find interval since the last reset; unlike the other totals, it is public.
	 */
	public static long findTotal = 0;
	private static long analyseTotal = 0;
	private static long readTotal = 0;
	private static long receiveTotal = 0;
	public static int sessionCount = 0;
	private static String lineSeparator = "\r\n";

	/**
	 * Sets singleEnd and totalEnd to the same instant. sessionCount is incremented first, so the
	 * average never divides by zero; e.g. totalStart at 1000 ms and a fourth report at 9000 ms
	 * give a total of 8000 and an average of 2000.
	 */
	public static void reportAndReset() {
		if (enabled) {
			sessionCount++;
			singleEnd = SystemClock.elapsedRealtime();
			totalEnd = singleEnd;
			if (enabled) {
				// Encode, send and decode show the difference of whatever marks were taken last,
				// not a sum.
				StringBuffer buff = new StringBuffer().append("单次耗时:").append(singleEnd - singleStart).append(lineSeparator)
						.append("编码耗时:").append(encodeEnd - encodeStart).append(lineSeparator)
						.append("发送耗时:").append(sendEnd - sendStart).append(lineSeparator)
						.append("接收耗时:").append(receiveTotal).append(lineSeparator)
						.append("解码耗时:").append(decodeEnd - decodeStart).append(lineSeparator)
						.append("find耗时:").append(findTotal).append(lineSeparator)
						.append("analyse耗时:").append(analyseTotal).append(lineSeparator)
						.append("read耗时:").append(readTotal).append(lineSeparator);
				System.out.println(buff.toString());
			}
			if (enabled) {
				StringBuffer buff1 = new StringBuffer().append("总共耗时:").append(totalEnd - totalStart).append(lineSeparator)
						.append("平均耗时:").append((totalEnd - totalStart) / sessionCount).append(lineSeparator);
				System.out.println(buff1.toString());
			}
			// Only the four running totals are cleared; sessionCount and totalStart carry over, so
			// the average keeps covering every session.
			findTotal = 0;
			analyseTotal = 0;
			readTotal = 0;
			receiveTotal = 0;
		}
	}

	public static void markReceiveStart() {
		if (enabled) {
			receiveStart = SystemClock.elapsedRealtime();
		}
	}

	public static void markReceiveEnd() {
		if (enabled) {
			receiveEnd = SystemClock.elapsedRealtime();
			// Adds to the total, so several receive rounds within one session sum up; an end with
			// no fresh start reuses the previous start time.
			receiveTotal += (receiveEnd - receiveStart);
		}
	}

	public static void markFindStart() {
		if (enabled) {
			findStart = SystemClock.elapsedRealtime();
		}
	}

	public static void markFindEnd() {
		if (enabled) {
			findEnd = SystemClock.elapsedRealtime();
			// Accumulates like receiveTotal until reportAndReset clears it.
			findTotal += (findEnd - findStart);
		}
	}

	public static void markAnalyseStart() {
		if (enabled) {
			analyseStart = SystemClock.elapsedRealtime();
		}
	}

	public static void markAnalyseEnd() {
		if (enabled) {
			analyseEnd = SystemClock.elapsedRealtime();
			// Accumulates like receiveTotal until reportAndReset clears it.
			analyseTotal += (analyseEnd - analyseStart);
		}
	}

	public static void markReadStart() {
		if (enabled) {
			readStart = SystemClock.elapsedRealtime();
		}
	}

	public static void markReadEnd() {
		if (enabled) {
			readEnd = SystemClock.elapsedRealtime();
			// Accumulates like receiveTotal until reportAndReset clears it.
			readTotal += readEnd - readStart;
		}
	}

	public static int unusedCount = 0;

}
