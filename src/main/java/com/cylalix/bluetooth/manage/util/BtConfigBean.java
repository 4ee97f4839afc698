/*
 * Serializable record of one Bluetooth configuration entry (model, device type, factory,
 * connection type), with a toString that lists all four fields in a bracketed form.
 */
package com.cylalix.bluetooth.manage.util;

import java.io.Serializable;

public final class BtConfigBean implements Serializable {

	private String connType;	
	public String deviceType;
	public String factory;
	public String model;
	public final String getConnType() {
		return connType;
	}
	public final void setConnType(String type)
	{
		connType = type;
	}
	
	public final String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("BtConfigBean [connType=").append(connType)
				.append(", deviceType=").append(deviceType)
				.append(", factory=").append(factory).append(", model=")
				.append(model).append("]");
		return builder.toString();
	}
}
