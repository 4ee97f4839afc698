package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

/**
 * Reply body of the work-key load: one byte, 0 when the reader stored the keys.
 */
public class LoadWorkKeyResult {
	public COMMRET commResult;
	public boolean loadResult;

	public LoadWorkKeyResult(COMMRET commResult, byte[] body) {
		this.commResult = commResult;
		loadResult = commResult == COMMRET.NOERROR && body.length > 0 && body[0] == 0;
	}
}
