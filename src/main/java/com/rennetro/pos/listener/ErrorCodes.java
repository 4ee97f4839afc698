package com.rennetro.pos.listener;

import java.util.HashMap;
import java.util.Map;

/**
 * The messages for the return codes of the Xpos reader's calls.
 */
public class ErrorCodes {

	public static Map<Integer, String> messages = new HashMap<Integer, String>();

	public static void initMessages() {
		messages.put(0, "成功");
		messages.put(10001, "通讯超时");
		messages.put(10002, "设备未连接");
		messages.put(10003, "用户取消");
		messages.put(10004, "参数错误");
		messages.put(10005, "数据校验错误");
		messages.put(10100, "设备忙");
	}
}
