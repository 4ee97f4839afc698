/*
 * Plays the most recently submitted sample buffer through the player whenever
 * decodeState.decodeState is 0, and polls every 2 ms otherwise. After writing a buffer it enables
 * audio, notifies the receive side waiting on AudioUtils.trackLock and then waits on that lock
 * itself, so sending and receiving take turns.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.dovila.audio.AudioTrack2;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.util.Config2;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.TimingStats;
import java.util.LinkedList;

public final class SendThread extends Thread {

	private LinkedList pending = new LinkedList();
	private int waitState = -1;
	DecodeManager decodeState = null;
	int loopCount = 0;
	private AudioTrack2 track = AudioUtils.getPlayer();
	private String threadName = "SendThread";

	public SendThread(DecodeManager decodeState) {
		this.decodeState = decodeState;
	}

	public final void reloadTrack() {
		track = AudioUtils.getPlayer();
		if (track == null) {
			Logger.error(getName(), "track is null");
		}
	}

	/**
	 * Keeps only the newest buffer, replacing any buffer not yet sent.
	 */
	public final synchronized void submitSamples(short[] samples) {
		synchronized (pending) {
			pending.clear();
			pending.add(samples);
		}
	}

	@Override
	public final void run() {
		while (true) {
			loopCount++;
			if (this.decodeState.decodeState == 0) {
				short[] dataBuffer;
				synchronized (pending) {
					if (pending.size() == 0) {
						try {
							// A timed wait, so the loop keeps rechecking decodeState even when
							// nothing has been submitted.
							pending.wait(2L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (track == null) {
						track = AudioUtils.getPlayer();
						continue;
					}

					dataBuffer = (short[]) pending.poll();
				}
				if (track != null) {
					if (track.checkError() == -1) {
						try {
							sleep(20L);
							continue;
						} catch (InterruptedException e) {
							e.printStackTrace();
							continue;
						}
					}
					if (dataBuffer != null && track != null) {
						synchronized (AudioUtils.trackLock) {
							Logger.debug(threadName, "send");
							TimingStats.markSingleStart();
							TimingStats.markTotalStart();
							// Resets the receive-side counters before the new transmission.
							this.decodeState.spareCounter = 0;
							this.decodeState.taskState = 0;
							track.beginWrite();

							int size = dataBuffer.length;
							int writeRet;
							// Writes in chunks, advancing by each write's return value while
							// getPlayState() returns 3; a return of -3 or -2 ends the loop.
							for (int nwrite = 0; (nwrite < size) && (track != null)
									&& (track.getPlayState() == 3); nwrite += writeRet) {
								writeRet = track.write(dataBuffer, nwrite + 0, (size - nwrite));
								Logger.debug(threadName, "writeRet:" + writeRet);
								if (-3 == writeRet || -2 == writeRet) {
									break;
								}
							}

							track.endWrite();
							if (Config2.frameOffset > 0) {
								try {
									sleep(Config2.frameOffset);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							track.flush();
							AudioUtils.setEnabled(true);
							TimingStats.markSendEnd();
							TimingStats.markDecodeStart();
							// Wakes the receiver waiting for audio, then holds here until
							// pauseReceiving notifies back after a decode result, a retransmit or
							// a timeout.
							AudioUtils.trackLock.notify();

							try {
								AudioUtils.trackLock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				try {
					sleep(2L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
