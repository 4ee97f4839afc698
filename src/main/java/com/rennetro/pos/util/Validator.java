package com.rennetro.pos.util;

/**
 * Checks what the user typed: mobile phone numbers and resident ID card numbers.
 */
public class Validator {

	private static final int[] ID_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String ID_CHECK_CODES = "10X98765432";

	/** An 11-digit mainland mobile number. */
	public static boolean isValidPhone(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/**
	 * 0 for a valid ID card number; 1 for a wrong length or character, 2 for a wrong birth date,
	 * 3 for a wrong check character.
	 */
	public static int validateIdCard(String idNumber) {
		if (idNumber == null || !idNumber.matches("\\d{15}|\\d{17}[0-9Xx]")) {
			return 1;
		}
		String birth = idNumber.length() == 15 ? "19" + idNumber.substring(6, 12) : idNumber.substring(6, 14);
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		try {
			if (format.parse(birth).after(new java.util.Date())) {
				return 2;
			}
		} catch (java.text.ParseException e) {
			return 2;
		}
		if (idNumber.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (idNumber.charAt(i) - '0') * ID_WEIGHTS[i];
			}
			if (ID_CHECK_CODES.charAt(sum % 11) != Character.toUpperCase(idNumber.charAt(17))) {
				return 3;
			}
		}
		return 0;
	}
}
