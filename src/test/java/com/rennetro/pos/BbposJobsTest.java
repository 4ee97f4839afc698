package com.rennetro.pos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import com.bbpos.connection.WisePadController;
import com.bbpos.device.WisePadReader;
import com.rennetro.pos.activity.DeviceTypeListActivity;
import com.rennetro.pos.activity.GetDeviceIdActivity;
import com.rennetro.pos.activity.MyDevicesActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import zenmeza.qpos.bluetooth.BluetoothTransport;
import zenmeza.qpos.device.ShadowSppBluetoothDevice;

/** Jobs with the BBPOS Bluetooth reader (posType BlueBBPOS) through its device stand-in. */
public class BbposJobsTest extends AppTest {

	static final String PHONE = "13900000032";
	static final String ADDR = "00:11:22:33:44:32", KSN = "FFFF9876543210E00032", TERM = "0000" + KSN;
	static final String PAN = "6222020200112233445", TRACK2 = PAN + "=28121010000012345678";

	WisePadReader reader;

	private JSONObject loggedIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject account = server.addAccount(PHONE, "123456");
		account.put("STATUS", "4");
		SessionManager.getInstance(app).saveLogin(app, PHONE, "123456");
		AppConfig.timestamp = app.getString(R.string.app_name);
		AppConfig.busy = false;
		AppConfig.payerAddress = "";
		AppConfig.ready = true;
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDR)));
		reader = new WisePadReader(ADDR, KSN);
		reader.setCard(PAN, TRACK2, "123456", "2812", false);
		return account;
	}

	@After
	public void release() {
		if (AppConfig.bbposManager != null) {
			WisePadController.stopBluetooth2();
			AppConfig.bbposManager = null;
		}
		ShadowSppBluetoothDevice.detach(ADDR);
		if (AppConfig.qposDevice != null) {
			AppConfig.qposDevice.release();
			AppConfig.qposDevice = null;
		}
		BluetoothTransport.getInstance().destroy();
	}

	@Test
	public void j25ReadsTheTerminalIdFromTheReadersPinKsn() throws Exception {
		loggedIn();
		server.terminals.put(TERM, "BBMPOS");
		MyDevicesActivity devices = launch(MyDevicesActivity.class);
		click(devices, "getDeviceIdBtn");
		Intent typesRequest = started(devices, DeviceTypeListActivity.class);
		DeviceTypeListActivity types = launch(DeviceTypeListActivity.class, typesRequest);
		List models = types.deviceMaps;
		int bb = 0;
		while (!"BBMPOS".equals(((Map) models.get(bb)).get("DEVICEMODENAME"))) {
			bb++;
		}
		((ListView) view(types, "deviceTypeList")).performItemClick(null, bb, bb);
		Intent idRequest = started(types, GetDeviceIdActivity.class);
		GetDeviceIdActivity id = launch(GetDeviceIdActivity.class, idRequest);
		waitFor(() -> readerList(id) != null && readerList(id).getCount() > 0);
		readerList(id).performItemClick(null, 0, 0);
		waitFor(() -> id.isFinishing());
		shadowOf(types).receiveResult(idRequest, shadowOf(id).getResultCode(), shadowOf(id).getResultIntent());
		shadowOf(devices).receiveResult(typesRequest, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());

		assertEquals(TERM, text(devices, "posNo"));
	}

	private static ListView readerList(Activity a) {
		Dialog chooser = ShadowDialog.getLatestDialog();
		return chooser == null || !chooser.isShowing() ? null
				: (ListView) chooser.findViewById(a.getResources().getIdentifier("device_list", "id", a.getPackageName()));
	}

	private static Intent started(Activity from, Class<?> type) {
		waitFor(() -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			return next != null && type.getName().equals(next.getComponent().getClassName());
		});
		return shadowOf(from).getNextStartedActivity();
	}
}
