package com.mf.mpos.pub.result;

import static org.junit.Assert.assertEquals;

import com.mf.mpos.pub.CommEnum.COMMRET;

import org.junit.Test;

public class ReplyBodyTest {

	/** A body that ends inside a field, or names an unknown card type, is a parse error, not a result. */
	@Test
	public void shortOrUnknownBodyIsAParseError() {
		byte[] magcard = {0x02, '6', '2', 0x00};
		assertEquals(COMMRET.PARSEDATAERR, new ReadMagcardResult(COMMRET.NOERROR, magcard).commResult);
		byte[] emv = {0x00, 0x01, 0x5A, 0x02, '6', '2', 0x02, '0'};
		assertEquals(COMMRET.PARSEDATAERR, new GetEmvDataResult(COMMRET.NOERROR, emv).commResult);
		assertEquals(COMMRET.PARSEDATAERR, new OpenCardReaderResult(COMMRET.NOERROR, new byte[] {0x09}).commResult);
	}

	/** A body that ends inside a long TLV field is a parse error, though the bytes left would read as PAN fields. */
	@Test
	public void emvDataCutShortInsideALongTlvIsAParseError() {
		byte[] emv = {0x01, 0x00, 0x02, '6', '2', 0x01, '0'};
		assertEquals(COMMRET.PARSEDATAERR, new GetEmvDataResult(COMMRET.NOERROR, emv).commResult);
	}
}
