package com.bbpos.connection;

public enum SwipeStatus {
	NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, TRACK2_ONLY, USE_ICC_CARD, TAP_CARD_DETECTED, MAG_HEAD_FAIL
}
