package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;

/**
 * Reply body of the open-card-reader command: one byte, the SWIPECARDTYPE ordinal of what the
 * cardholder presented (USERCACEL, MAGCARD, ICCARD, RFID, FORCEIC, TIMEOVER or CHECKERR).
 */
public class OpenCardReaderResult {
	public COMMRET commResult;
	public SWIPECARDTYPE cardType;

	public OpenCardReaderResult(COMMRET commResult, byte[] body) {
		this.commResult = commResult;
		if (commResult == COMMRET.NOERROR) {
			if (body.length < 1 || (body[0] & 0xFF) >= SWIPECARDTYPE.values().length) {
				this.commResult = COMMRET.PARSEDATAERR;
			} else {
				cardType = SWIPECARDTYPE.values()[body[0] & 0xFF];
			}
		}
	}
}
