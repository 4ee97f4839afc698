package com.rennetro.pos.util;

import java.math.BigDecimal;

/**
 * Amounts in yuan as the screens hold them ("12.5", "12.50", "12") and in cents as the readers
 * and the gateway take them ("1250", "1200").
 */
public class AmountUtil {

	public static String toCents(String amount) {
		return new BigDecimal(amount).movePointRight(2).setScale(0, BigDecimal.ROUND_DOWN).toPlainString();
	}
}
