/*
 * Shows a list of card-reader devices through MyDeviceAdapter, lets the user mark one as
 * preferred, closes the active reader connection and looks up a terminal id. Shared state lives in
 * AppConfig static fields. readerType picks which reader handle disconnectDevice closes, and
 * terminalId carries the looked-up id to onActivityResult. chooseFirstDevice works in two taps:
 * the first puts the adapter into selection mode, and the second sends a bind request for the
 * selected row through BindDeviceTask. onCreate and disconnectDevice each start a VendorInfoTask
 * tagged with this screen's name.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.adapter.MyDeviceAdapter;
import com.rennetro.pos.task.BindDeviceTask;
import com.rennetro.pos.task.DeviceListTask;
import com.rennetro.pos.task.VendorInfoTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.SessionManager;
import com.mf.mpos.pub.Controler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MyDevicesActivity extends Activity {
	private ListView deviceList;
	private MyDeviceAdapter deviceAdapter;
	private Button editButton;
	private Button getDeviceIdButton;
	private Button addButton;
	public EditText posNoText;
	
	/**
	 * Set to 1 once a preferred device is chosen. It is sent as ISFIRST, and disconnectDevice
	 * reads it before resetting the signedIn and showDevicePicker flags.
	 */
	public int firstDeviceFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourceId(this, "layout", "layout_my_device_activity"));
        deviceList = (ListView) findViewById(ResourceUtil.getResourceId(this, "id", "lv"));
        editButton = (Button) findViewById(ResourceUtil.getResourceId(this, "id", "editButton"));
        getDeviceIdButton = (Button) findViewById(ResourceUtil.getResourceId(this, "id", "getDeviceIdBtn"));
        addButton = (Button) findViewById(ResourceUtil.getResourceId(this, "id", "addBtn"));
        posNoText = (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "posNo"));
        new VendorInfoTask(this, "MyDevicesActivity").execute();
    }
    
	/**
     * 断开当前外设，再重新执行查询
     */
	public final void disconnectDevice() {
		// readerType holds the device type name. Each branch releases only that type's connection,
		// and nulls the shared handle where it has one so the next connect starts fresh.
		if(AppConfig.readerType.equals("Qpos")) {
			if(AppConfig.qposDevice!=null) {
				AppConfig.qposDevice.disconnect();
			}
		} else if(AppConfig.readerType.equals("Xpos")) {
			if(AppConfig.posManager!=null) {
				AppConfig.posManager.Destroy();
				AppConfig.posManager = null;
			}
		} else if(AppConfig.readerType.equals("JHLMpos")) {
			if(AppConfig.qposDevice!=null) {
				AppConfig.qposDevice.disconnect();
			}
			if(AppConfig.bluetoothManager!=null) {
				AppConfig.bluetoothManager.release();
				AppConfig.bluetoothManager = null;
			}
		} else if(AppConfig.readerType.equals("MFpos")) {
			// MFpos has no AppConfig handle, because the static Controler holds the connection. It
			// is closed only when posConnected reports one.
			if(Controler.posConnected()) {
				Controler.disconnectPos();
			}
		} else if(AppConfig.readerType.equals("BlueBBPOS")) { 
			if(AppConfig.qposDevice!=null) {
				AppConfig.qposDevice.disconnect();
			}
			if(AppConfig.bbposManager!=null) {
				com.bbpos.connection.WisePadController.stopBluetooth2();
				AppConfig.bbposManager = null;
			}
		} else if(AppConfig.readerType.equals("TYMPos") || AppConfig.readerType.equals("TYPos")) {
			if(AppConfig.qposDevice!=null) {
				AppConfig.qposDevice.disconnect();
			}
			// For whtyDevice the work is handed to a new MyDevicesSyncThread rather than done on
			// this thread, and whtyDevice is not set to null here.
			if(AppConfig.whtyDevice!=null) {
				new MyDevicesSyncThread(this).start();
			}
		}
		
		// The global signedIn and showDevicePicker flags are reset only after a preferred device has been set.
		if (firstDeviceFlag == 1) {
			AppConfig.signedIn = false;
			AppConfig.showDevicePicker = true;
		}
		
		// This query runs whichever branch ran, even when readerType matched none of them.
		// readerType must not be null, since equals is called on it first.
		new VendorInfoTask(this,"MyDevicesActivity").execute();
	}
    
	/**
	 * 显示设备信息
	 * @param list
	 */
	public final void showDeviceList(List list) {
		// Only the value 3 hides the id button. Other values leave its visibility as it was, so it
		// is never shown again here.
		if(AppConfig.batteryLevel==3) {
			getDeviceIdButton.setVisibility(View.INVISIBLE);
		}
    	// Each call replaces the adapter, so chooseFirstDevice reads items and selectedPosition
    	// from the most recent list.
    	deviceAdapter = new MyDeviceAdapter(this, list, deviceList);
    	deviceList.setAdapter(deviceAdapter);
	}
	
	/**
	 * 返回
	 * @param view
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * 设置首选设备
	 * @param view
	 */
	public void chooseFirstDevice(View view) {
		// The button label doubles as the toggle state. Exactly "设置首选" enters selection mode, and
		// any other label, including the padded " 完成  ", takes the submit branch, so editing
		// either string changes the toggle.
		String target = editButton.getText().toString();
		if(target.equals("设置首选")) {
			deviceAdapter.selectionMode = true;
			deviceAdapter.notifyDataSetChanged();
			editButton.setText(" 完成  ");
		} else {
			firstDeviceFlag = 1;
			// A LinkedHashMap keeps the keys in insertion order, PHONENUMBER, DEVICENO, ISFIRST,
			// when iterated. With firstDeviceFlag at 1, ISFIRST becomes the string "1".
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			// The instance returned here is dropped. Only the static getPhoneNumber value is used.
			SessionManager.getInstance(this);
			map.put("PHONENUMBER", SessionManager.getPhoneNumber());
			// selectedPosition must index a row in items, and that row must hold a DEVICENO entry.
			// A missing entry makes deviceNo null, and the toString call then throws.
			String deviceNo = ((Map<String, String>)deviceAdapter.items.get(deviceAdapter.selectedPosition)).get("DEVICENO");
			map.put("DEVICENO", deviceNo.toString());
			map.put("ISFIRST", firstDeviceFlag+"");
			String json = NetworkUtil.toJsonString(map);
			BindDeviceTask task = new BindDeviceTask(this, json);
			task.execute();
			// Selection mode and the label are reset as soon as the task starts, without waiting
			// for its result.
			deviceAdapter.selectionMode = false;
			editButton.setText("设置首选");
		}
	}
	
	/**
	 * 查询设备ID
	 * @param view
	 */
	public void getDeviceId(View view) {
		// terminalId is cleared before DeviceListTask starts, and onActivityResult later shows
		// whatever value it holds then.
		AppConfig.terminalId = "";
		DeviceListTask task = new DeviceListTask(this,"MyDevicesActivity");
		task.execute();
	}
	
    @Override  
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 with RESULT_OK is handled. The id goes into posNoText, and the add
        // button is shown and given a MyDevicesQueryClickListener.
        if(requestCode==2 && resultCode==RESULT_OK) {
        	posNoText.setText(AppConfig.terminalId);
        	addButton.setVisibility(View.VISIBLE);
        	addButton.setOnClickListener(new MyDevicesQueryClickListener(this));
        }
    }

}
