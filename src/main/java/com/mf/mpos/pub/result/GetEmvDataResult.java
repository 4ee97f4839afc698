package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

/**
 * Reply body of the get-EMV-data command: L(2) TLV data for the online request | L(1) PAN
 * (ASCII) | L(1) PAN sequence number (ASCII).
 */
public class GetEmvDataResult {
	public COMMRET commResult;
	public byte[] tlvData;
	public String pan;
	public String pansn;

	public GetEmvDataResult(COMMRET commResult, byte[] body) {
		this.commResult = commResult;
		if (commResult == COMMRET.NOERROR) {
			int[] pos = {0};
			tlvData = ResultReader.readBytes(body, pos, 2);
			pan = ResultReader.readString(body, pos, 1);
			pansn = ResultReader.readString(body, pos, 1);
			if (tlvData == null || pansn == null) {
				this.commResult = COMMRET.PARSEDATAERR;
			}
		}
	}
}
