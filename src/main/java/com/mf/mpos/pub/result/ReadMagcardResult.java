package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

/**
 * Reply body of the read-magcard command: L(1) track 2 | L(1) track 3 | L(1) PAN, each ASCII.
 * A track the request did not ask for has length 0.
 */
public class ReadMagcardResult {
	public COMMRET commResult;
	public String sTrack2;
	public String sTrack3;
	public String sPan;

	public ReadMagcardResult(COMMRET commResult, byte[] body) {
		this.commResult = commResult;
		if (commResult == COMMRET.NOERROR) {
			int[] pos = {0};
			sTrack2 = ResultReader.readString(body, pos, 1);
			sTrack3 = ResultReader.readString(body, pos, 1);
			sPan = ResultReader.readString(body, pos, 1);
			if (sPan == null) {
				this.commResult = COMMRET.PARSEDATAERR;
			}
		}
	}
}
