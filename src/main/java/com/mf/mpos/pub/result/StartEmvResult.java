package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;

/**
 * Reply body of the start-EMV command: one byte, the STARTEMVRESULT code.
 */
public class StartEmvResult {
	public COMMRET commResult;
	public STARTEMVRESULT execResult;

	public StartEmvResult(COMMRET commResult, byte[] body) {
		this.commResult = commResult;
		if (commResult == COMMRET.NOERROR) {
			if (body.length < 1) {
				this.commResult = COMMRET.PARSEDATAERR;
			} else {
				execResult = STARTEMVRESULT.fromByte(body[0]);
			}
		}
	}
}
