package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

/**
 * Reply body of the get-IC-data command: L(1) track 2 equivalent data (EMV tag 57).
 */
public class GetEmvICDataResult {
	public COMMRET commResult;
	public byte[] TRACK2EQUDATA_57;

	public GetEmvICDataResult(COMMRET commResult, byte[] body) {
		this.commResult = commResult;
		if (commResult == COMMRET.NOERROR) {
			int[] pos = {0};
			TRACK2EQUDATA_57 = ResultReader.readBytes(body, pos, 1);
			if (TRACK2EQUDATA_57 == null) {
				this.commResult = COMMRET.PARSEDATAERR;
			}
		}
	}
}
