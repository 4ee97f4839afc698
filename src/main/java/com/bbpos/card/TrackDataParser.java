package com.bbpos.card;

import java.util.Hashtable;

/**
 * Decodes the card data of a check-card result on the Bluetooth link, in the same formats as the
 * audio reader (CardInfo).
 */
public final class TrackDataParser {
	private final Hashtable<String, String> data;

	public TrackDataParser(Object owner, byte[] cardData) {
		this.data = CardInfo.toHashtable(new CardInfo(new DeviceHolder(), cardData, (byte) 0));
	}

	public Hashtable<String, String> getData() {
		return data;
	}
}
