/*
 * Starts an EMV transaction on a worker thread once DeviceController is ready, by one of two
 * routes. In controller mode it gathers the non-null settings, amount data and selected extra tags
 * into a Hashtable for emvController.startEmv. Otherwise it builds a binary payload whose layout
 * depends on the stored firmware version and sends it as a packet. Both routes consume the shared
 * amount, cashback and currency fields and reset them after use. A failed send or an unmatched
 * firmware version is reported as an error.
 */
package com.bbpos.card;

import com.bbpos.connection.CheckCardMode;
import com.bbpos.connection.EmvStartOption;
import com.bbpos.connection.ErrorCode;
import com.bbpos.connection.HexUtil;
import com.bbpos.controller.SettingConverter;

import com.bbpos.controller.CheckCardModeSetting;
import com.bbpos.controller.EmvOption;
import com.bbpos.controller.TransactionTypeSetting;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SendCommandTask implements Runnable {
	private DeviceController controller;
	private final EmvStartOption startMode;
	private final CheckCardMode checkCardMode;
	/**
	 * The timeout and terminal time strings are used only on the controller-mode route; the packet
	 * route never reads them.
	 */
	private final String terminalTime;
	private final String checkCardTimeout;
	private final String setAmountTimeout;
	private final String selectApplicationTimeout;
	private final String finalConfirmTimeout;
	private final String onlineProcessTimeout;
	private final String pinEntryTimeout;
	/**
	 * orderId and randomNumber are hex strings; on the newest firmware band each is written as a
	 * length byte followed by its bytes, or as a single 0x00 when null.
	 */
	private final String orderId;
	private final String randomNumber;
	private final Object enableDisplayText;
	/**
	 * Only the six enc-prefixed keys are copied from it, and only in controller mode.
	 */
	private final Hashtable extraTags;
	/**
	 * On firmware from 070963 upward, null selects the 0x86 packet and non-null selects 0x87 with
	 * extraData appended after the header.
	 */
	private final byte[] extraData;
	/**
	 * emvOption and the four ints after it are each written as two big-endian bytes, but only when
	 * emvOption is zero or more; a negative emvOption leaves out all five.
	 */
	private final int emvOption;
	private final int ect;
	private final int ksn;
	private final int dps;
	private final int etl;

	SendCommandTask(DeviceController d, EmvStartOption st, CheckCardMode cc, String tt, String ct, String sat, String sat2, String fct, String opt, String pet, String orderId, String rn, Object etd, Hashtable extraTags, byte[] extraData, int emvOption, int ect, int ksn, int dps, int etl) {
		super();
		controller = d;
		startMode = st;
		checkCardMode = cc;
		terminalTime = tt;
		checkCardTimeout = ct;
		setAmountTimeout = sat;
		selectApplicationTimeout = sat2;
		finalConfirmTimeout = fct;
		onlineProcessTimeout = opt;
		pinEntryTimeout = pet;
		this.orderId = orderId;
		randomNumber = rn;
		enableDisplayText = etd;
		this.extraTags = extraTags;
		this.extraData = extraData;
		this.emvOption = emvOption;
		this.ect = ect;
		this.ksn = ksn;
		this.dps = dps;
		this.etl = etl;
	}

	public final void run() {
		if (!DeviceController.isReady()) {
			return;
		}
		if (DeviceController.controllerMode) {
			Hashtable h = new Hashtable();
			// Each setting is added only when it, or its converted form, is non-null, so the map
			// carries only what was supplied.
			EmvOption e = SettingConverter.toEmvOption(startMode);
			if (e != null) {
				h.put("emvOption", e);
			}
			CheckCardModeSetting c = SettingConverter.convertCheckCardMode(checkCardMode);
			if (c != null) {
				h.put("checkCardMode", c);
			}
			if (terminalTime != null) {
				h.put("terminalTime", terminalTime);
			}
			if (checkCardTimeout != null) {
				h.put("checkCardTimeout", checkCardTimeout);
			}
			if (setAmountTimeout != null) {
				h.put("setAmountTimeout", setAmountTimeout);
			}
			if (selectApplicationTimeout != null) {
				h.put("selectApplicationTimeout", selectApplicationTimeout);
			}
			if (finalConfirmTimeout != null) {
				h.put("finalConfirmTimeout", finalConfirmTimeout);
			}
			if (onlineProcessTimeout != null) {
				h.put("onlineProcessTimeout", onlineProcessTimeout);
			}
			if (pinEntryTimeout != null) {
				h.put("pinEntryTimeout", pinEntryTimeout);
			}
			if (orderId != null) {
				h.put("orderID", orderId);
			}
			if (randomNumber != null) {
				h.put("randomNumber", randomNumber);
			}
			if (enableDisplayText != null) {
				h.put("enableDisplayText", enableDisplayText);
			}
			// A transaction type set beforehand brings in the shared currency, amount and cashback
			// values, which are then reset to "0" and "" so they apply to one start only; a type
			// that cannot be converted reports INPUT_INVALID and stops before startEmv.
			if (DeviceController.transactionType != null) {
				TransactionTypeSetting t = SettingConverter.convertTransactionType(DeviceController.transactionType);
				if (t == null) {
					DeviceController.reportError(ErrorCode.INPUT_INVALID, "");
					return;
				} else {
					h.put("transactionType", t);
				}
				h.put("currencyCode", DeviceController.currencyCode);
				h.put("amount", DeviceController.amount);
				h.put("cashbackAmount", DeviceController.cashbackAmount);
				DeviceController.amount = "0";
				DeviceController.cashbackAmount = "0";
				DeviceController.clearAmountFields();
				DeviceController.currencyCode = "";
			}
			if (extraTags.containsKey("encOnlineMessageTags")) {
				h.put("encOnlineMessageTags", extraTags.get("encOnlineMessageTags"));
			}
			if (extraTags.containsKey("encBatchDataTags")) {
				h.put("encBatchDataTags", extraTags.get("encBatchDataTags"));
			}
			if (extraTags.containsKey("encReversalDataTags")) {
				h.put("encReversalDataTags", extraTags.get("encReversalDataTags"));
			}
			if (extraTags.containsKey("encPinKey")) {
				h.put("encPinKey", extraTags.get("encPinKey"));
			}
			if (extraTags.containsKey("encDataKey")) {
				h.put("encDataKey", extraTags.get("encDataKey"));
			}
			if (extraTags.containsKey("encMacKey")) {
				h.put("encMacKey", extraTags.get("encMacKey"));
			}
			DeviceController.emvController.startEmv(h);
		} else {
			DeviceController.commandTimer.reset();
			boolean result = false;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			// The payload always opens with Utils.enableSharpPower, then 0x00 for EmvStartOption.START
			// or 0x01 for any other mode.
			o.write(Utils.enableSharpPower);
			if (startMode == EmvStartOption.START) {
				o.write(0x00);
			} else {
				o.write(0x01);
			}
			// Three hex thresholds split the stored firmware version into four bands: below
			// 070963, 070963 up to 070B61, 070B61 up to 070B63, and 070B63 or later, chosen by the
			// sign of compareVersion.
			if (DeviceController.compareVersion(DeviceController.firmwareVersion, HexUtil.hexToBytes("070963")) < 0) {
				// Oldest band: prepareStartEmv runs, then only the two-byte header is sent,
				// ignoring extraData and all later fields.
				DeviceController.prepareStartEmv();
				Packet p = new Packet((byte) 0x86, o.toByteArray());
				result = DeviceController.sendPacket(p);
			} else if (DeviceController.compareVersion(DeviceController.firmwareVersion, HexUtil.hexToBytes("070963")) >= 0 && DeviceController.compareVersion(DeviceController.firmwareVersion, HexUtil.hexToBytes("070B61")) < 0) {
				// Without extraData this band sends just the header and, unlike the neighbouring
				// bands, does not call prepareStartEmv.
				if (extraData == null) {
					Packet p = new Packet((byte) 0x86, o.toByteArray());
					result = DeviceController.sendPacket(p);
				} else {
					o.write(extraData, 0, extraData.length);
					// A flag byte follows extraData: 0x01 plus getAmountData's bytes when a
					// transaction type is set, else 0x00 alone; the shared amount fields and
					// buffer are cleared once copied.
					if (DeviceController.transactionType != null) {
						o.write(0x01);
						byte[] amountData = DeviceController.getAmountData();
						o.write(amountData, 0, amountData.length);
						DeviceController.amount = "0";
						DeviceController.cashbackAmount = "0";
						DeviceController.clearAmountFields();
						DeviceController.currencyCode = "";
						DeviceController.clearAmountBuffer();
					} else {
						o.write(0x00);
					}
					Packet p = new Packet((byte) 0x87, o.toByteArray());
					result = DeviceController.sendPacket(p);
				}
			} else if (DeviceController.compareVersion(DeviceController.firmwareVersion, HexUtil.hexToBytes("070B61")) >= 0 && DeviceController.compareVersion(DeviceController.firmwareVersion, HexUtil.hexToBytes("070B63")) < 0) {
				if (extraData == null) {
					DeviceController.prepareStartEmv();
					Packet p = new Packet((byte) 0x86, o.toByteArray());
					result = DeviceController.sendPacket(p);
				} else {
					o.write(extraData, 0, extraData.length);
					if (DeviceController.transactionType != null) {
						o.write(0x01);
						byte[] amountData = DeviceController.getAmountData();
						o.write(amountData, 0, amountData.length);
						DeviceController.amount = "0";
						DeviceController.cashbackAmount = "0";
						DeviceController.clearAmountFields();
						DeviceController.currencyCode = "";
						DeviceController.clearAmountBuffer();
					} else {
						o.write(0x00);
					}
					// The five ints become ten bytes, high byte first; for example emvOption 300
					// writes 0x01 then 0x2C, and bits above 16 are dropped.
					if (emvOption >= 0) {
						o.write((emvOption>>8) & 0xFF);
						o.write(emvOption & 0xFF);
						o.write((ect>>8) & 0xFF);
						o.write(ect & 0xFF);
						o.write((ksn>>8) & 0xFF);
						o.write(ksn & 0xFF);
						o.write((dps>>8) & 0xFF);
						o.write(dps & 0xFF);
						o.write((etl>>8) & 0xFF);
						o.write(etl & 0xFF);
					}
					Packet p = new Packet((byte) 0x87, o.toByteArray());
					result = DeviceController.sendPacket(p);
				}
			} else if (DeviceController.compareVersion(DeviceController.firmwareVersion, HexUtil.hexToBytes("070B63")) >= 0) {
				if (extraData == null) {
					DeviceController.prepareStartEmv();
					// Newest band without extraData: header, optional ten option bytes, then
					// length-prefixed orderId and randomNumber; orderId "A1B2" adds 0x02 0xA1
					// 0xB2, and a length above 255 keeps only its low eight bits.
					if (emvOption >= 0) {
						o.write((emvOption>>8) & 0xFF);
						o.write(emvOption & 0xFF);
						o.write((ect>>8) & 0xFF);
						o.write(ect & 0xFF);
						o.write((ksn>>8) & 0xFF);
						o.write(ksn & 0xFF);
						o.write((dps>>8) & 0xFF);
						o.write(dps & 0xFF);
						o.write((etl>>8) & 0xFF);
						o.write(etl & 0xFF);
					}
					if (this.orderId != null) {
						byte[] orderId = HexUtil.hexToBytes(this.orderId);
						o.write(orderId.length);
						o.write(orderId, 0, orderId.length);
					} else {
						o.write(0x00);
					}
					if (this.randomNumber != null) {
						byte[] randomNumber = HexUtil.hexToBytes(this.randomNumber);
						o.write(randomNumber.length);
						o.write(randomNumber, 0, randomNumber.length);
					} else {
						o.write(0x00);
					}
					Packet p = new Packet((byte) 0x86, o.toByteArray());
					result = DeviceController.sendPacket(p);
				} else {
					o.write(extraData, 0, extraData.length);
					if (DeviceController.transactionType != null) {
						o.write(0x01);
						byte[] amountData = DeviceController.getAmountData();
						o.write(amountData, 0, amountData.length);
						DeviceController.amount = "0";
						DeviceController.cashbackAmount = "0";
						DeviceController.clearAmountFields();
						DeviceController.currencyCode = "";
						DeviceController.clearAmountBuffer();
					} else {
						o.write(0x00);
					}
					// In this band an extra 0x00 follows the amount flag section, before the
					// option bytes.
					o.write(0x00);
					if (emvOption >= 0) {
						o.write((emvOption>>8) & 0xFF);
						o.write(emvOption & 0xFF);
						o.write((ect>>8) & 0xFF);
						o.write(ect & 0xFF);
						o.write((ksn>>8) & 0xFF);
						o.write(ksn & 0xFF);
						o.write((dps>>8) & 0xFF);
						o.write(dps & 0xFF);
						o.write((etl>>8) & 0xFF);
						o.write(etl & 0xFF);
					}
					if (this.orderId != null) {
						byte[] orderId = HexUtil.hexToBytes(this.orderId);
						o.write(orderId.length);
						o.write(orderId, 0, orderId.length);
					} else {
						o.write(0x00);
					}
					if (this.randomNumber != null) {
						byte[] randomNumber = HexUtil.hexToBytes(this.randomNumber);
						o.write(randomNumber.length);
						o.write(randomNumber, 0, randomNumber.length);
					} else {
						o.write(0x00);
					}
					Packet p = new Packet((byte) 0x87, o.toByteArray());
					result = DeviceController.sendPacket(p);
				}
			} else {
				// Reached when none of the four comparisons held; nothing is sent and UNKNOWN is
				// reported.
				controller.reportError(ErrorCode.UNKNOWN, "");
				return;
			}
			// A false from sendPacket in any band is reported as DEVICE_BUSY.
			if (!result) {
				controller.reportError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
	}

}
