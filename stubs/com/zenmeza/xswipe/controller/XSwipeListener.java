/*
 * Stand-in for the Xpos swipe SDK's listener interface (the app's XSwipeStatusListener implements
 * it): POSManage reports a swiped card (track 2 encrypted under the track key, and the PAN) or a
 * swipe that timed out with no card.
 */
package com.zenmeza.xswipe.controller;

public interface XSwipeListener {

	void onSwipeCard(String encTrack, String pan);

	void onTimeout();
}
