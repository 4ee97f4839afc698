/*
 * Two KSN encodings; CardSwiperListener starts with KSN_ASCII.
 */
package com.rennetro.pos.listener;

/**
 * 刷卡器KSN格式
 * 
 */
public enum KsnFormat {
	KSN_ASCII,
	KSN_BCD;
}
