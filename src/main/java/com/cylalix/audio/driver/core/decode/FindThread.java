/*
 * Turns queued audio buffers into data frames on its own thread. run quantizes each buffer to +1,
 * -1 or 0 and appends it to samples. searchSync finds a starting pattern, then advanceSegment,
 * findNextPeek and decodeSegment measure successive runs of like-signed samples and turn each run
 * into one to three symbols. processBit groups those symbols into sync groups, bit pairs and stop
 * groups, addBit packs the bits into byteBuffer, and finishFrame hands a finished frame to
 * decodeState.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.util.Config2;
import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.audio.driver.core.util.FrameInfo;
import com.cylalix.audio.driver.core.util.LogBuffer;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.TimingStats;
import java.util.LinkedList;

public class FindThread extends Thread {

	public LinkedList dataQueue = null;

	private int lastState = -1;

	/**
	 * Search width: searchSync and findNextPeek look at most 3 * (12 + 3) = 45 samples ahead, and
	 * a failed sync search skips 12 samples.
	 */
	protected static int windowSize = 12;

	protected short[] samples = new short[8192];

	/**
	 * readIndex is the next unread sample, and decodeState.spareCounter + readIndex is the
	 * position counted from the last reset.
	 */
	protected int readIndex = 0;
	protected int sampleCount = 0;

	/**
	 * -1 resets the sample buffer, 0 searches for a sync pattern and 1 follows segments.
	 */
	protected int state = 0;

	protected FrameInfo currentSegment = new FrameInfo();
	protected FrameInfo nextSegment = new FrameInfo();

	private String threadName = "FindThread";

	private int[] bitHistory = new int[6];

	/**
	 * 数据在{@link #bitHistory}中的索引
	 */
	protected int historyCount = 0;

	/**
	 * 数据在{@link #bitHistory}中的起始索引
	 */
	protected int syncOffset = 0;

	/**
	 * 0 waits for a sync group, 1 reads bit pairs, and 2 expects a sync or stop group after every
	 * fourth complete byte.
	 */
	protected int decodeMode = 0;

	protected int lastBit = 0;

	protected byte[] byteBuffer = new byte[2048];
	protected int byteCount = 0;//有效数据长度(字节)
	protected int bitCount = 0;

	/**
	 * 位缓冲区
	 */
	private int[] bitBuffer = new int[8];

	protected DecodeManager decodeState;

	private int frameCount = 0;

	public FindThread(LinkedList dataQueue, DecodeManager decodeState) {
		super();
		this.dataQueue = dataQueue;
		this.decodeState = decodeState;
		decodeState.spareCounter = 0;
	}

	/**
	 * Drops the partial frame after logging it with its CRC check and returns to sync search,
	 * leaving bitHistory as it is.
	 */
	private void reportError(final String prefixError) {
		final String error = getName();
		Logger.error(error, prefixError);
		Logger.error(error, LogBuffer.dump());
		Logger.debug("tag",
				"onPushDataError->>>>>" + (decodeState.spareCounter + readIndex) + "--------->");
		Logger.debug("tag", "has receive " + byteCount + " byte, " + bitCount
				+ " bit");
		Logger.debug("tag", "buff " + DataUtils.toHexString(byteBuffer, byteCount));
		Logger.debug("tag", "CRC "
				+ DataUtils.verifyCrc(byteBuffer, byteCount));
		Logger.debug("tag",
				"------------------------------------------------------------->");

		setState(0);

		// 清空解码缓冲
		byteCount = 0;
		bitCount = 0;
		lastBit = 0;
		decodeMode = 0;
	}

	/**
	 * Bits arrive least significant first, so 1,0,1,0,0,0,0,0 in that order gives 0x05. Each
	 * complete byte that brings the byte count to a multiple of four switches decodeMode to 2.
	 */
	private void addBit(final int bit) {
		bitBuffer[bitCount++] = bit;
		if (bitCount >= 8) {
			int sum = 0;
			for (int i = 0; i < 8; ++i) {
				sum = (sum << 1) | bitBuffer[7 - i];
			}
			byteBuffer[byteCount++] = (byte) sum;
			bitCount = 0;
		}
		if (byteCount != 0) {
			if (byteCount % 4 == 0) {
				if (bitCount == 0) {
					decodeMode = 2;
				}
			}
		}
	}

	/**
	 * Scans from readIndex for two equal nonzero samples with the opposite sign at i + 3, i + 4 or
	 * i + 5. It stops after 45 samples or where i + 5 would leave the data. A match fills
	 * currentSegment, feeds the two opposite symbols to processBit and moves readIndex past the
	 * match. No match feeds a 0 symbol and moves readIndex by 12, for example from 30 to 42,
	 * capped at sampleCount.
	 */
	private boolean searchSync() {
		TimingStats.markFindStart();
		boolean result = false;
		/**
		 * 从readIndex开始遍历
		 */
		int i = readIndex;
		/**
		 * 遍历终止位置
		 */
		final int mEnd = readIndex + 3 * (windowSize + 3);
		for (; i < mEnd && i < sampleCount - 5; ++i) {
			//匹配同步头
			boolean isOffsetRunning = samples[i] == 1 && samples[i + 1] == 1
					&& (samples[i + 3] == -1 || samples[i + 4] == -1 || samples[i + 5] == -1);
			//匹配反向同步头
			boolean isOffsetTrading = samples[i] == -1 && samples[i + 1] == -1
					&& (samples[i + 3] == 1 || samples[i + 4] == 1 || samples[i + 5] == 1);
			if (isOffsetRunning) {
				// count (i + 5) is where findNextPeek starts its scan, and running false makes it
				// look for a negative run next.
				currentSegment.sampleRate = i + 4;
				currentSegment.channel = samples[i + 4];
				currentSegment.offset = i + 3;
				currentSegment.count = i + 5;
				currentSegment.frameSize = 1;
				currentSegment.ready = true;
				currentSegment.running = false;
				//记录两个bit位
				processBit(1);
				processBit(-1);
				result = true;
				readIndex = i + 5;
				break;
			} else if (isOffsetTrading) {
				currentSegment.sampleRate = i + 4;
				currentSegment.channel = samples[i + 4];
				currentSegment.offset = i + 3;
				currentSegment.count = i + 5;
				currentSegment.frameSize = 1;
				currentSegment.ready = true;
				currentSegment.running = true;
				//记录两个bit位
				processBit(-1);
				processBit(1);
				result = true;
				readIndex = i + 5;
				break;
			}
		}
		if (!result) {
			processBit(0);
			readIndex = Math.min(readIndex + windowSize, sampleCount);
		} else {
			// Only the first sync found after decodeState.ready is set stores its absolute
			// position in callCount.
			if (decodeState.ready) {
				decodeState.ready = false;
				//处理后更新记录
				decodeState.callCount = decodeState.spareCounter + readIndex;
			}
		}
		TimingStats.markFindEnd();
		return result;
	}

	/**
	 * 处理接收完成的帧
	 */
	private void finishFrame() {
		// Without a full byte nothing is delivered, and a lone 0 bit is logged as waiting.
		// Otherwise the bytes go to decodeState, queued audio is discarded, and state -1 makes run
		// reset the sample indexes.
		if (byteCount == 0) {// 没有收到任何数据
			if (bitCount == 1 && bitBuffer[0] == 0) {
				Logger.debug(getName(), "等待帧");
				AudioUtils.markTime();
			}
			setState(0);
		} else {
			Logger.debug("tag",
					"onPushDataFinish->>>buff:"
							+ DataUtils.toHexString(byteBuffer, byteCount));
			decodeState.onDataReceived(byteBuffer, byteCount);
			Logger.error(getName(), LogBuffer.dump());
			++frameCount;
			dataQueue.clear();
			setState(-1);
		}

		// 清空解码缓冲
		byteCount = 0;
		bitCount = 0;
		lastBit = 0;
		decodeMode = 0;
	}

	/**
	 * Falls back to sync search when no run ends within 45 samples or the run's span is out of
	 * range; otherwise the new run becomes currentSegment. After the swap, nextSegment holds the
	 * old segment, so readIndex moves to that segment's end. Always returns 0.
	 */
	protected int advanceSegment() {
		TimingStats.markAnalyseStart();
		if (this.nextSegment == null) {
			setState(0);
		} else {
			if (this.findNextPeek() == -1) {
				Logger.debug("FindThread", "nextPeekIndex is -1!");
				setState(0);
			} else {
				if (decodeSegment(nextSegment) == 0) {
					setState(0);
				} else {
					nextSegment.ready = true;
					final FrameInfo temp = currentSegment;
					currentSegment = nextSegment;
					nextSegment = temp;
					readIndex = nextSegment.count;
					TimingStats.markAnalyseEnd();
				}
			}
		}
		return 0;
	}

	/**
	 * 分析接收到的报文
	 */
	protected int decodeSegment(final FrameInfo sg) {
		// Maps the span count - offset to a number of equal symbols: 9 to 17 gives one, 18 to 30
		// gives two and 31 to 40 gives three. A span below 9 or above 40 feeds a 0 symbol and
		// returns 0. For example, a run from 100 to 124 spans 24 and yields two symbols.
		int result;
		final int mDistance = sg.count - sg.offset;
		if (mDistance < 9) {
			processBit(0);
			result = 0;
		} else if (mDistance <= 17) {
			processBit(sg.running ? 1 : -1);
			//一个同步帧
			sg.frameSize = 1;
			//解读1个bit
			result = 1;
		} else if (mDistance < 18) {
			processBit(0);
			sg.frameSize = 0;
			result = 0;
		} else if (mDistance <= 30) {
			processBit(sg.running ? 1 : -1);
			processBit(sg.running ? 1 : -1);
			sg.frameSize = 2;
			//解读2个bit
			result = 2;
		} else if (mDistance <= 40) {
			processBit(sg.running ? 1 : -1);
			processBit(sg.running ? 1 : -1);
			processBit(sg.running ? 1 : -1);
			sg.frameSize = 3;
			//解读3个bit
			result = 3;
		} else {
			processBit(0);
			sg.frameSize = 0;
			result = 0;
		}
		return result;
	}

	protected final synchronized void setState(final int state) {
		this.state = state;
	}

	/**
	 * Zeros are skipped. The first nonzero sample whose sign matches currentSegment.running (true
	 * means positive) starts the run, and the next nonzero sample of the other sign ends it one
	 * position earlier. Returns -1 if currentSegment is not ready or the run does not end within
	 * 45 samples. Otherwise it fills nextSegment with the opposite running flag and returns the
	 * scan start.
	 */
	protected final int findNextPeek() {
		if (currentSegment == null) {
			return -1;
		}
		if (currentSegment.ready) {
			final int mChannel = currentSegment.count;
			final int mEnd = currentSegment.count + 3 * (windowSize + 3);
			int i = currentSegment.count + 1;
			int fallbackChannel = 0;
			int peekStart = currentSegment.count;
			int peekStop = currentSegment.count;
			for (boolean peekFlag = true; i < mEnd; ++i) {
				final int sample = samples[i];
				if (Math.abs(sample) != 1) continue;
				if (peekFlag && currentSegment.running == (sample > 0)) {
					peekFlag = false;
					fallbackChannel = sample > 0 ? 1 : 0;
					peekStart = i;
					continue;
				} else if (!peekFlag && ((sample > 0 ? 1 : 0) != fallbackChannel)) {
					peekStop = i - 1;
					break;
				}
			}
			if (i >= mEnd) {
				return -1;
			}
			nextSegment.offset = peekStart;
			nextSegment.count = peekStop;
			nextSegment.sampleRate = mChannel;
			nextSegment.channel = samples[mChannel];
			nextSegment.running = !(currentSegment.running);
			return mChannel;
		}
		return -1;
	}

	/**
	 * Mode 0 looks for a, a, -a, a with a nonzero, such as 1, 1, -1, 1, and then enters mode 1
	 * with lastBit = a. Mode 1 turns each opposite pair into a bit and ends the frame on a, a, a,
	 * -a. Mode 2 needs four symbols starting with -lastBit: y, y, -y, y returns to mode 1, and y,
	 * y, y, -y ends the frame.
	 */
	protected final void processBit(int bit) {
		bitHistory[historyCount++] = bit;

		switch (decodeMode) {
		case 0:// 等待同步头
			if (historyCount >= syncOffset + 4) {
				int i = syncOffset;
				for (; i <= historyCount - 4; ++i) {
					if (bitHistory[i] != 0) {
						if (bitHistory[i] == bitHistory[i + 1]
								&& bitHistory[i + 2] != 0
								&& (bitHistory[i + 2] + bitHistory[i + 3] == 0)) {
							if (bitHistory[i + 1] != bitHistory[i + 2]) {
								syncOffset = i + 4;
								lastBit = bitHistory[i + 3];
								Logger.debug("tag", "发现同步帧 dm.decodeIndex:"
										+ (decodeState.spareCounter + readIndex) + " current->"
										+ readIndex);
								decodeMode = 1;
								break;
							}
						}
					}
				}
				// No group was found, so the checked symbols and any zeros after them are dropped,
				// leaving at most three symbols to wait for more input.
				if (decodeMode == 0) {
					syncOffset = i;
					while (syncOffset < historyCount && bitHistory[syncOffset] == 0) {
						++syncOffset;
					}
				}
			}
			break;
		case 1:// 此时buff中应该是数据
			if (lastBit == 0) {
				reportError("lastETUEndWith == NONE");
				break;
			}
			if (historyCount - syncOffset >= 2) {
				if (bitHistory[syncOffset] != 0
						&& (bitHistory[syncOffset] + bitHistory[syncOffset + 1] == 0)) {
					// A pair starting with lastBit gives 1, otherwise 0. With lastBit 1, the pair
					// 1, -1 gives 1 and sets lastBit to -1, so a following pair 1, -1 gives 0.
					if (bitHistory[syncOffset] == lastBit) {
						addBit(1);
					} else {
						addBit(0);
					}
					lastBit = bitHistory[syncOffset + 1];
					syncOffset += 2;
				} else if (bitHistory[syncOffset] != 0) {
					if (historyCount >= syncOffset + 4) {
						if (bitHistory[syncOffset + 2] != 0
								&& (bitHistory[syncOffset + 2] + bitHistory[syncOffset + 3] == 0)) {
							if (bitHistory[syncOffset + 2] == bitHistory[syncOffset + 1]) {
								finishFrame();
								Logger.debug("tag", "发现停止帧 dm.decodeIndex:"
										+ (decodeState.spareCounter + readIndex) + " current->"
										+ readIndex);
								syncOffset += 4;
								decodeMode = 0;
							} else {
								reportError("等待停止帧出错 2和3不相等");
							}
						} else {
							reportError("等待停止帧出错 3和4不相反");
						}
					}
				} else {
					reportError("buff none");
				}
			}
			break;
		case 2:// 接收同步帧
			if (historyCount - syncOffset >= 4) {
				if (bitHistory[syncOffset] != 0
						&& bitHistory[syncOffset] + lastBit == 0
						&& bitHistory[syncOffset + 1] == bitHistory[syncOffset]
						&& bitHistory[syncOffset + 2] != 0
						&& (bitHistory[syncOffset + 2] + bitHistory[syncOffset + 3] == 0)) {
					if (bitHistory[syncOffset + 1] == bitHistory[syncOffset + 2]) {
						Logger.debug("tag", "发现停止帧 dm.decodeIndex:"
								+ (decodeState.spareCounter + readIndex) + " current->"
								+ readIndex);
						finishFrame();
					} else {
						decodeMode = 1;
						Logger.debug("tag", "发现同步帧 dm.decodeIndex:"
								+ (decodeState.spareCounter + readIndex) + " current->"
								+ readIndex);
					}
					lastBit = bitHistory[syncOffset + 3];
					syncOffset += 4;
					break;
				} else {
					Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:"
							+ (decodeState.spareCounter + readIndex));
					reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + lastBit + " "
							+ bitHistory[syncOffset] + " " + bitHistory[syncOffset + 1] + " "
							+ bitHistory[syncOffset + 2] + " " + bitHistory[syncOffset + 3]);
				}
			}
			break;
		default:
			break;
		}
		// Unconsumed symbols are shifted to index 0, so the next call starts with syncOffset 0.
		int k = 0;
		for (int i = syncOffset; i < historyCount; ++i, ++k) {
			bitHistory[k] = bitHistory[i];
		}

		historyCount = historyCount - syncOffset;
		syncOffset = 0;
	}

	@Override
	public void run() {
		// Each pass holds the dataQueue lock and waits only if the queue is empty. It refills
		// samples when fewer than 100 unread samples remain, then runs one step of the state
		// machine.
		while (decodeState.restartPending) {
			synchronized (dataQueue) {
				try {
					if (dataQueue.isEmpty()) {
						dataQueue.wait();
					}
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				if (sampleCount - readIndex < 100) {
					TimingStats.markReadStart();
					// Compaction adds the dropped prefix to spareCounter and shifts
					// currentSegment's indexes by readIndex, so they still point at the same
					// samples.
					decodeState.spareCounter += readIndex;
					for (int i = readIndex, k = 0; i < sampleCount; ++i, ++k) {
						samples[k] = samples[i];
					}
					currentSegment.sampleRate -= readIndex;
					currentSegment.offset -= readIndex;
					currentSegment.count -= readIndex;
					sampleCount -= readIndex;
					readIndex = 0;
					try {
						if (!dataQueue.isEmpty()) {
							final short[] newSample = (short[]) dataQueue.poll();
							//平滑处理
							DataUtils.smooth(newSample, newSample.length);
							//处理接收到的数据
							for (int idx = 0, mCurrentIndex = 0; idx < newSample.length; ++idx, ++mCurrentIndex) {
								try {
									// Magnitudes above Config2.connectTimeoutMs become +1 or -1 by
									// sign and the rest become 0, while Config2.frameIndex keeps
									// the largest magnitude seen.
									int v = Math.abs(newSample[idx]);
									//取所有采样值里的最大值
									Config2.frameIndex = Math.max(Config2.frameIndex, v);
									/**
									 * 幅度高于门限的采样值设为1或-1，其余设为0
									 */
									//采样值幅度大于门限，将当前值设为+1/-1
									if (v > Config2.connectTimeoutMs) {
										newSample[idx] = (short) (newSample[idx] > 0 ? 1 : -1);
									} else {
										//采样值幅度不大于门限，将当前值置0
										newSample[idx] = 0;
									}
								} catch (Exception e) {
									System.err.println("mCurrentIndex->" + mCurrentIndex);
								}
							}
							//接收到的数据拷贝到samples
							System.arraycopy(newSample, 0, samples, sampleCount, newSample.length);
							sampleCount = sampleCount + newSample.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					TimingStats.markReadEnd();
				}

				switch (state) {
				case -1:
					// Set by finishFrame, so decoding restarts from an empty buffer at position
					// zero.
					Logger.debug(getName(), "解码开始,重置index");
					readIndex = 0;
					sampleCount = 0;
					decodeState.spareCounter = 0;
					setState(0);
					break;
				case 0:
					//search sync data
					if (searchSync()) {
						setState(1);
					}
					break;
				case 1://process sync data
					advanceSegment();
					break;
				default:
					break;
				}
			}
		}
		Logger.error("findThread", "findThread exit!");
	}
}
