package com.rennetro.pos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rennetro.pos.util.crypto.CryptoHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every gateway request rests on: the body's order, its cipher, and the reply's list. */
@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest {

	@Test
	public void requestBodyKeepsOrderAndSurvivesTheCipherButNotTampering() {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("PHONENUMBER", "13800000000");
		map.put("PASSWORD", "密码1");
		map.put("IP", "10.0.0.2");
		String json = NetworkUtil.toJsonString(map);
		assertEquals("{\"PHONENUMBER\":\"13800000000\",\"PASSWORD\":\"密码1\",\"IP\":\"10.0.0.2\"}", json);

		String cipher = CryptoHelper.encrypt(json);
		assertEquals(json, CryptoHelper.decrypt(cipher));
		String tampered = cipher.substring(0, cipher.length() - 2) + (cipher.endsWith("00") ? "11" : "00");
		assertNull(CryptoHelper.decrypt(tampered));
	}

	@Test
	public void replyListIsReadFromItsArrayWhateverItsKey() throws Exception {
		JSONObject reply = new JSONObject("{\"RSPCOD\":\"00\",\"RSPMSG\":\"成功\",\"ROWS\":[{\"LOGNO\":\"1\",\"TXNAMT\":100},{\"LOGNO\":\"2\",\"TXNAMT\":null}]}");
		List<Map<String, String>> rows = NetworkUtil.parseJsonLists(reply);
		assertEquals(2, rows.size());
		assertEquals("100", rows.get(0).get("TXNAMT"));
		assertNull(rows.get(1).get("TXNAMT"));
		assertEquals(0, NetworkUtil.parseJsonLists(new JSONObject("{\"RSPCOD\":\"00\"}")).size());
	}
}
