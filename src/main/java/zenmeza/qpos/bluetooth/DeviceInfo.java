/*
 * Holds one remote device's name, address, bond state and signal strength. The event receiver
 * builds it for discovered devices, and the transport builds it for bonded ones.
 */
package zenmeza.qpos.bluetooth;

/**
 * 设备信息封装类。
 */
public final class DeviceInfo {

	private String name;// 蓝牙名称。
	private String address;// 蓝牙地址。
	private int bondState;// 绑定状态。
	/**
	 * Zero for entries from the bonded-device list.
	 */
	private int rssi;// 信号强度。

	/**
	 * 构造函数。
	 */
	public DeviceInfo() {
	}
	public DeviceInfo(String name, String address, int bondState, int rssi) {
		this.name = name;
		this.address = address;
		this.bondState = bondState;
		this.rssi = rssi;
	}

	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final void setBondState(int bondState) {
		this.bondState = bondState;
	}
	public final String getAddress() {
		return address;
	}
	public final void setRssi(int rssi) {
		this.rssi = rssi;
	}
	public final int getBondState() {
		return bondState;
	}
	public final int getRssi() {
		return rssi;
	}
}
