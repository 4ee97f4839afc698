package com.rennetro.pos.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zenmeza.qpos.bluetooth.DeviceInfo;

/**
 * The Bluetooth readers found, each row showing the reader's name and address.
 */
public final class DeviceAdapter extends BaseAdapter {

	private Activity activity;
	private List devices;

	public DeviceAdapter(Activity activity, List devices) {
		this.activity = activity;
		this.devices = devices;
	}

	@Override
	public final int getCount() {
		return devices.size();
	}

	@Override
	public final Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
		}
		DeviceInfo device = (DeviceInfo) devices.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
		return convertView;
	}
}
