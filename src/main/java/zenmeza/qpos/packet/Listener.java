package zenmeza.qpos.packet;

import zenmeza.qpos.bluetooth.DeviceInfo;

/**
 * 通道监听器。
 */
public interface Listener {
	/**
	 * 通道状态变化通知。
	 * @param state	通道状态。
	 */
	void onStateChanged(int state);
	/**
	 * 发现设备通知。
	 * @param deviceInfo 设备信息对象。
	 */
	void onDeviceFound(DeviceInfo deviceInfo);
}
