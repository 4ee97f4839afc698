/*
 * Reads audio from an AudioReader in a loop and hands each read to the decoder through
 * decodeState's sample queue, taking turns with the send side on AudioUtils.trackLock. While audio
 * is disabled it waits on that lock. After each read it checks decodeState and its task state; on
 * a retransmit, a successful decode or a timeout, it wakes the other waiter and waits again.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.bridge.ReflectionBridge;
import com.cylalix.audio.driver.core.reader.AudioReader;
import com.cylalix.audio.driver.core.util.Config2;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.TimingStats;

public final class ReceiveThread extends Thread {
	private int lastState = -1;

	private AudioReader recorder = new AudioReader();

	private DecodeManager decodeState = null;

	private boolean paused = false;

	/**
	 * Set to -1 while waiting on trackLock and to 1 after being woken from the disabled wait.
	 */
	private int threadState = 0;

	public static int bufferSize = 4 * 1024;

	short[] readBuffer = new short[bufferSize];

	private boolean ready = false;

	public ReceiveThread(DecodeManager dOmsParameter) {

		decodeState = dOmsParameter;
	}

	private synchronized void setThreadState(int i) {
		threadState = i;
	}

	/**
	 * Must be called while holding trackLock, as run does, because notify and wait throw
	 * IllegalMonitorStateException otherwise. It wakes one waiter and then blocks until it is
	 * notified.
	 */
	private void pauseReceiving() {
		AudioUtils.trackLock.notify();
		try {
			setThreadState(-1);
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public final AudioReader getRecorder() {
		return recorder;
	}

	public final synchronized int getThreadState() {
		return threadState;
	}

	@Override
	public final void run() {
		while (true) {
			boolean skip = false;
			synchronized (AudioUtils.trackLock) {
				if (!AudioUtils.isEnabled()) {
					try {
						setThreadState(-1);
						AudioUtils.trackLock.wait();
						setThreadState(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				//开始接收
				TimingStats.markReceiveStart();
				// 等待持有该锁的线程释放
				synchronized (AudioUtils.recordLock) {
				}
				//获取音频原始数据
				int decodedSize = recorder.readSamples(readBuffer, bufferSize);
				//判断是否需要解码
				if (decodeState.decodeState == 0 && decodedSize > 0) {
					/**
					 * 只负责接收音频数据,解码转移到解码线程
					 */
					decodeState.decodeCount += decodedSize;
					// Copies exactly the samples read, so the queued array is not overwritten by
					// the next read into readBuffer.
					short dataBuffer[] = new short[decodedSize];
					System.arraycopy(readBuffer, 0, dataBuffer, 0, decodedSize);
					if (Config2.defaultMode != Config2.modeIdle) {
						try {
							ReflectionBridge.sendSamples(dataBuffer.clone());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					TimingStats.markReceiveEnd();
					synchronized (decodeState.sampleQueue) {
						decodeState.enqueueSamples(dataBuffer);
					}
				}
				// Retransmit states (decodeState 2 or task state 4) pause the thread and then
				// restart the loop, skipping the later checks.
				int mTaskState = -1;
				// 等待持有该锁的线程释放
				synchronized (decodeState.queueLock) {
				}
				//重发
				if (decodeState.decodeState == 2) {
					Logger.error("ReceiveThread", "处理重发帧,暂停接收线程");
					//跳过本次循环
					skip = true;
					pauseReceiving();
				}
				if (skip) {
					continue;
				}
				//获取任务状态
				mTaskState = decodeState.getTaskState();
				//是否需要重发
				if (mTaskState == 4) {
					Logger.error("ReceiveThread", "处理重发,暂停接收线程");
					skip = true;
					pauseReceiving();
				}
				if (skip) {
					continue;
				}

				//解码标识更新
				if (decodeState.decodeState == 1) {
					Logger.debug("ReceiveThread", "decode success");
					decodeState.taskState = 1;
					TimingStats.markDecodeEnd();
					TimingStats.reportAndReset();
					pauseReceiving();
				}
				//超时判断
				if (decodeState.getTaskState() == 3) {
					// Disabling audio makes the next pass wait at the top of the loop until the
					// send side enables it again.
					Logger.debug("ReceiveThread", "do Timeout!");
					AudioUtils.setEnabled(false);
					Logger.error("ReceiveThread", "通讯超时");
					TimingStats.markDecodeEnd();
					TimingStats.reportAndReset();
					pauseReceiving();
				}
			}
		}
	}
}
