package com.rennetro.pos.listener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.rennetro.pos.AppConfig;

/**
 * 百度定位listener：保存经纬度，交易时作为CHECKX/CHECKY上送
 */
public final class LocationUpdateListener implements BDLocationListener {

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null) {
			return;
		}
		AppConfig.latitude = String.valueOf(location.getLatitude());
		AppConfig.longitude = String.valueOf(location.getLongitude());
	}
}
