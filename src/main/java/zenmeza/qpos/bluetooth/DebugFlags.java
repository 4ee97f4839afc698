/*
 * Holds a debug switch that always reports off, and a shared static map.
 */
package zenmeza.qpos.bluetooth;

import java.util.HashMap;

final class DebugFlags {

	/**
	 * 获取调试开关状态
	 * @return true开，false关
	 */
	public static boolean isDebugEnabled() {
		return false;
	}

	public static final HashMap entries = new HashMap();

}
