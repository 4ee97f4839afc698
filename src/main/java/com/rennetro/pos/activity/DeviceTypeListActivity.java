/*
 * Lets the user pick a card-reader model from a list of maps passed in the "map" extra, and
 * records which screen opened it from the "from" extra. A tap maps the row's DEVICEMODENAME to an
 * AppConfig.readerType and autoReconnect flag, copies readerType into posType, and opens
 * GetDeviceIdActivity for request 1. When that screen returns RESULT_OK, this one passes RESULT_OK
 * back and finishes, but only when it was opened from AuthInfoActivity1 or MyDevicesActivity.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.adapter.DeviceTypeAdapter;
import com.rennetro.pos.util.ResourceUtil;

import java.util.List;
import java.util.Map;

public class DeviceTypeListActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private ListView deviceListView;
	public List deviceMaps;
	private DeviceTypeAdapter adapter;
	private String fromPage;

	public void back(View view) {
		this.finish();
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		System.out.println("DeviceTypeListActivity " + arg0);
		// Other request codes, other result codes, or any other fromPage value leave this screen
		// open.
		if (arg0 == 1 && arg1 == Activity.RESULT_OK) {
			if (fromPage.equals("AuthInfoActivity1")) {
				setResult(Activity.RESULT_OK, new Intent(this,
						AuthInfoActivity1.class));
				finish();
			} else if (fromPage.equals("MyDevicesActivity")) {
				setResult(Activity.RESULT_OK, new Intent(this,
						MyDevicesActivity.class));
				finish();
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same list backs the adapter and the click lookup, so a row position indexes it
		// directly.
		deviceMaps = (List) getIntent().getSerializableExtra("map");
		fromPage = getIntent().getStringExtra("from");
		setContentView(ResourceUtil.getResourceId(this, "layout",
				"device_list_activity"));
		deviceListView = (ListView) findViewById(ResourceUtil.getResourceId(
				this, "id", "deviceTypeList"));
		adapter = new DeviceTypeAdapter(this, deviceMaps);
		deviceListView.setAdapter(adapter);
		deviceListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {

		Intent intent = new Intent();
		intent.setClass(this, GetDeviceIdActivity.class);
		intent.putExtra("from", "DeviceTypeListActivity");
		String deviceType = (String) ((Map) deviceMaps.get(arg2))
				.get("DEVICEMODENAME");
		// A model name that matches none of these branches leaves readerType and autoReconnect as
		// they were, and that earlier readerType is still copied into posType below.
		if (deviceType.equals("米袋宝MPOS")
				|| deviceType.equals("QPOS3.0")) {
			AppConfig.readerType = "Qpos";
			AppConfig.autoReconnect = true;
		} else if (deviceType.equals("VPOS")) {
			AppConfig.readerType = "Vpos";
			AppConfig.autoReconnect = false;
		} else if (deviceType.equals("D180蓝牙POS")) {
			AppConfig.readerType = "D180";
			AppConfig.autoReconnect = true;
		} else if (deviceType.equals("蓝牙VPOS")) {
			AppConfig.readerType = "BlueVpos";
			AppConfig.autoReconnect = true;

		} else if (deviceType.equals("米袋宝VPOS")) {
			AppConfig.readerType = "Xpos";
			AppConfig.autoReconnect = false;
		} else if (deviceType.equals("锦弘霖MPOS")) {
			AppConfig.readerType = "JHLMpos";
			AppConfig.autoReconnect = true;
		} else if (deviceType.equals("魔方POS")) {
			AppConfig.readerType = "MFpos";
			AppConfig.autoReconnect = false;
		} else if (deviceType.equals("BBMPOS")) {
			AppConfig.readerType = "BlueBBPOS";
			AppConfig.autoReconnect = true;
		}else if (deviceType.equals("海贝天喻刷卡器")) {
			AppConfig.readerType = "TYMPos";
			AppConfig.autoReconnect = true;
		}else if (deviceType.equals("海贝天喻刷卡头")) {
			AppConfig.readerType = "TYPos";
			AppConfig.autoReconnect = true;
		}

		// posType always mirrors readerType after a selection.
		AppConfig.posType = AppConfig.readerType;
		System.out.println("select pos type" + AppConfig.readerType);

		this.startActivityForResult(intent, 1);

	}

}
