package com.lormeza.audio;

/**
 * What the swiper reports for a successful swipe: the key serial number, the encrypted tracks
 * with their lengths, the masked card number and the MAC over them.
 */
public class SwipeData {
	public String formatId;
	public String ksn;
	public String encTracks;
	public int track1Length;
	public int track2Length;
	public int track3Length;
	public String randomNumber;
	public String maskedPan;
	public String expiryDate;
	public String cardHolderName;
	public String mac;
}
