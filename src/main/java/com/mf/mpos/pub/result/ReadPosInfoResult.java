package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

/**
 * Reply body of the read-info command: snLen(1) | sn (ASCII), the reader's serial number.
 */
public class ReadPosInfoResult {
	public COMMRET commResult;
	public String sn;

	public ReadPosInfoResult(COMMRET commResult, byte[] body) {
		this.commResult = commResult;
		if (commResult == COMMRET.NOERROR) {
			int[] pos = {0};
			sn = ResultReader.readString(body, pos, 1);
			if (sn == null) {
				this.commResult = COMMRET.PARSEDATAERR;
			}
		}
	}
}
