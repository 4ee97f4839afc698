package com.lormeza.audio;

/**
 * Events of the LormeZa swiper, from SwipeEventReceiver's broadcasts.
 */
public interface SwipeListener {

	/** A headset with a microphone was plugged in. */
	void onDevicePlugged();

	void onDeviceUnplugged();

	/** Recording has started; the swiper is being looked for. */
	void onWaitingForDevice();

	void onWaitingForCardSwipe();

	void onDecodingStart();

	void onDecodeError();

	/** The swipe was decoded. */
	void onCardSwipeDetected();

	/** Recording was stopped. */
	void onInterrupted();

	/** Decoding ended without a card. */
	void onTimeout();

	void onError(int code, String message);

	/**
	 * The swiper's data for a successful swipe. By default it is reported as onCardSwipeDetected;
	 * a listener that needs the data overrides this.
	 */
	default void onSwipeData(SwipeData data) {
		onCardSwipeDetected();
	}
}
