package com.rennetro.pos.activity;

/**
 * 实名认证各步骤之间共用的商户信息。
 */
public class MerchantInfo {
	public static String userName;
	public static String idNumber;
	public static String merName;
	public static String merAddr;
	public static String merScope;
	public static String posNo;
	public static String merType;
	public static boolean editable;
	public static String provinceCode;
	public static String provinceName;
	public static String cityCode;
	public static String cityName;
	public static String bankCode;
	public static String bankName;
	public static String showBankName;
	public static String accountName;
	public static String accountNo;
	public static String branchBankName;

	public static void clear() {
		userName = null;
		idNumber = null;
		merName = null;
		merAddr = null;
		merScope = null;
		posNo = null;
		merType = null;
		editable = false;
		provinceCode = null;
		provinceName = null;
		cityCode = null;
		cityName = null;
		bankCode = null;
		bankName = null;
		showBankName = null;
		accountName = null;
		accountNo = null;
		branchBankName = null;
	}
}
