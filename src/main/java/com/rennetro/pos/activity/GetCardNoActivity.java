/*
 * Runs a card-number read on the reader chosen by AppConfig.posType and the AppConfig flags.
 * onCreate builds the main screen and a device-picker dialog and starts the spinner. For Qpos or
 * D180 it then either initializes the PosController singleton with posListener (auto-reconnect) or
 * calls startScan, and Vpos goes straight to startScan. startScan either fills the picker with
 * bonded devices or starts a TaskFactory task that reports through handler. Picking a list entry
 * connects that device and starts the same kind of task.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.R;
import com.rennetro.pos.adapter.DeviceAdapter;
import com.rennetro.pos.task.BaseTask;
import com.rennetro.pos.task.TaskFactory;
import com.rennetro.pos.util.ResourceUtil;

import java.util.ArrayList;

/**
 * Acts as its own dialog-dismiss and list-click listener, while handler and posListener are
 * separate objects built around this activity.
 */
public class GetCardNoActivity extends Activity implements DialogInterface.OnDismissListener,
		AdapterView.OnItemClickListener {
	public DeviceAdapter deviceAdapter;
	/**
	 * Backing list of deviceAdapter; onItemClick casts its entries to DeviceInfo, so only
	 * DeviceInfo objects may go in.
	 */
	public ArrayList deviceList;
	/**
	 * Scratch list filled from getBondedDevices in startScan and then copied whole into
	 * deviceList.
	 */
	public ArrayList foundDevices;
	Context context;
	// 主密钥
	private byte[] masterKey = { 0, 0, 0, 0, 0, 0, 0, 0 };

	TextView deviceText;
	Dialog deviceDialog;
	LinearLayout dataLoadLayout;
	TextView dataLoadText;

	ProgressBar deviceProgress;
	private ListView deviceListView;// 设备列表
	private TextView deviceAddressText;
	Button scanButton;

	/**
	 * Target for messages from the card tasks and for the "OnDeviceUnPlug" message sent when a
	 * D180 connect fails.
	 */
	private Handler handler = new GetCardNoMessageHandler(this);

	private zenmeza.qpos.bluetooth.DeviceInfo selectedDevice;
	private BaseTask cardTask;
	/**
	 * Request code checked in onActivityResult; a RESULT_OK reply under it re-initializes
	 * AppConfig.qposDevice.
	 */
	int deviceRequestCode = 10;

	/**
	 * Lets startScan run its body once per activity instance; nothing in this class sets it back
	 * to false.
	 */
	private boolean scanStarted = false;
	/**
	 * Handed to qposDevice.initialize both in onCreate's auto-reconnect path and in
	 * onActivityResult.
	 */
	private zenmeza.qpos.packet.Listener posListener = new GetCardNoReaderStateListener(this);// 设备处理监控事件

	/**
	 * Spins the "img" view one full turn per second about its own center; a repeat count of -1 is
	 * Animation.INFINITE.
	 */
	final void startRotateAnimation()
	{
		Animation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);			
		animation.setDuration(1000L);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.RESTART);
		animation.setFillAfter(true);			
		// The view must exist in the current content view, so this runs only after setContentView
		// in onCreate.
		ImageView imageView = (ImageView)findViewById(ResourceUtil.getResourceId(this,"id","img"));
		imageView.setAnimation(animation);
		animation.startNow();
	}

	/**
	 * With autoReconnect false, as when onCreate calls this, the picker branch fails and a task is
	 * started instead.
	 */
	final void startScan() {
		if(this.scanStarted)
            return;

        this.scanStarted = true;

        // Only Qpos or D180 with both autoReconnect and showDevicePicker set shows the device picker; every
        // other case starts a task instead.
        if(((AppConfig.posType.equals("Qpos")) || (AppConfig.posType.equals("D180"))) && (AppConfig.autoReconnect && AppConfig.showDevicePicker))
        {
            // 8 is View.GONE, which hides the loading overlay while the picker is up.
            this.dataLoadLayout.setVisibility(8);

            if(deviceDialog != null)
            {
                // Both lists are cleared before refilling so repeated fills do not stack duplicate
                // entries.
                if(this.deviceList.size() != 0)
                    this.deviceList.clear();

                if(this.foundDevices.size() != 0)
                    this.foundDevices.clear();

                this.foundDevices.addAll(zenmeza.qpos.packet.PosController.getBondedDevices());
                this.deviceList.addAll(this.foundDevices);
                // The adapter wraps deviceList directly, so it must be told the list changed.
                this.deviceAdapter.notifyDataSetChanged();
            }

            // The header is picked after the refill: an empty list shows the no-devices text.
            if(this.deviceList.size() == 0)
            {
                this.deviceText.setText("设备列表:暂无设备");
            } else
            {
                this.deviceText.setText("设备列表：");
            }

            deviceDialog.show();
            return;
        }

        if(AppConfig.useQposTask)
        {
            // Only Qpos without autoReconnect queries device status and sets mode 162 before the
            // task is built.
            if(AppConfig.posType.equals("Qpos") && !AppConfig.autoReconnect)
            {
                zenmeza.qpos.packet.PosController.getDeviceStatus();
                AppConfig.qposDevice.setMode(162);
            }

            String s = "0";
            // Here the new task is kept in cardTask; the other branch passes the current cardTask
            // into createTask and keeps nothing.
            this.cardTask = TaskFactory.createPosTask(this, this.handler, s, AppConfig.qposDevice);
            this.cardTask.execute(new Void[0]);
            return;
        } else
        {
            String s1 = "0";
            TaskFactory.createTask(this, this.handler, this.cardTask, s1, true).execute(new Void[0]);
        }
	}

    static void startCardAnimation(GetCardNoActivity activity)
    {
        // Type 2 is Animation.RELATIVE_TO_PARENT: the card slides from 30% of the parent width
        // left of its place to 30% right over 1.5 s, with no vertical move.
        TranslateAnimation animation = new TranslateAnimation(2, -0.3F, 2, 0.3F, 2, 0.0F, 2, 0.0F);
        animation.setDuration(1500L);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.RESTART);
        ImageView imageView = (ImageView)activity.findViewById(ResourceUtil.getResourceId(activity,"id","card"));
        imageView.setAnimation(animation);
        animation.startNow();
    }

    static void startImageFadeAnimation(GetCardNoActivity activity)
    {
        // Fades "img" from fully transparent to opaque each second, then starts over.
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(1000L);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.RESTART);
        ImageView imageView = (ImageView)activity.findViewById(ResourceUtil.getResourceId(activity,"id","img"));
        imageView.setAnimation(animation);
        animation.startNow();
    }
	
	/**
	 * Click handler for a view; it finishes the activity without touching the reader.
	 */
	public void back(View view) {
		finish();
	}

	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// -1 is RESULT_OK; a successful request-100 result goes unchanged to this activity's
		// caller before finishing.
		if (reqCode == 100 && resultCode == -1) {
			setResult(resultCode, data);
			finish();
		} else if ((reqCode == this.deviceRequestCode) && (resultCode == -1)) {
			// Same singleton, mode 177 and initialize steps as the auto-reconnect path in
			// onCreate.
			AppConfig.qposDevice = zenmeza.qpos.packet.PosController.getInstance();
			AppConfig.qposDevice.setMode(177);
			AppConfig.qposDevice.initialize(this.context, this.posListener);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "detect_device"));
		this.context = this;
		deviceAddressText = (TextView) findViewById(ResourceUtil.getResourceId(this,
				"id", "deviceaddress"));
		dataLoadLayout = (LinearLayout) findViewById(ResourceUtil.getResourceId(this, "id", "dialog_data_load"));
        dataLoadLayout.setOnTouchListener(new GetCardNoTouchListener(this));
        dataLoadText = (TextView)findViewById(ResourceUtil.getResourceId(this,"id","dialog_data_load_txt"));
        
        deviceDialog = new Dialog(this,R.style.ContentOverlay);
        deviceDialog.setContentView(ResourceUtil.getResourceId(this,"layout","choose_device"));
        // Touching outside cannot close the picker; any close goes through onDismiss, which stops
        // scanning.
        deviceDialog.setCanceledOnTouchOutside(false);
        deviceDialog.setOnDismissListener(this);
        
        // These views live in the dialog's layout, so they are found on the dialog, not the
        // activity.
        deviceText = (TextView)deviceDialog.findViewById(ResourceUtil.getResourceId(this,"id","device_txt"));
        deviceProgress = (ProgressBar)deviceDialog.findViewById(ResourceUtil.getResourceId(this,"id","device_progress"));
        deviceListView = (ListView)deviceDialog.findViewById(ResourceUtil.getResourceId(this,"id","device_list"));

        scanButton = (Button)deviceDialog.findViewById(ResourceUtil.getResourceId(this,"id","device_btn"));
        scanButton.setOnClickListener(new CardNoScanToggleListener(this));

        // The lists must exist before the adapter wraps deviceList and before startScan fills
        // them.
        this.deviceList = new ArrayList();
        this.foundDevices = new ArrayList();

        this.deviceAdapter = new DeviceAdapter(this, this.deviceList);
        this.deviceListView.setAdapter(this.deviceAdapter);
        this.deviceListView.setOnItemClickListener(this);
        startRotateAnimation();
        System.out.println("AppConfig.posType" + AppConfig.posType);
        if (AppConfig.posType.equals("Qpos") || AppConfig.posType.equals("D180")) {
            AppConfig.qposDevice = zenmeza.qpos.packet.PosController.getInstance();// initialization

            if (AppConfig.posType.equals("D180")) {
                AppConfig.d180Reader = com.lorrerex.bluetooth.D180Reader.getInstance(this.context);
            }
            if (AppConfig.autoReconnect) {
                // 此模式为自动连接
                AppConfig.qposDevice.setMode(177);
                AppConfig.qposDevice.initialize(this.context, this.posListener);
                // Debug mode is switched on after initialize in this path.
                zenmeza.qpos.packet.PosController.setDebugMode(true);
            } else {
                // 此模式下需要点击列表上的设备才执行连接
                startScan();
            }
        } else if (AppConfig.posType.equals("Vpos")) {
            startScan();
        }
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void onDismiss(DialogInterface dialog) {
		// Stops scanning when the progress bar is not GONE or the controller still reports a scan,
		// then resets the button text.
		if ((this.deviceProgress.getVisibility() != 8)
				|| (zenmeza.qpos.packet.PosController.isScanning())) {
			zenmeza.qpos.packet.PosController.stopScan();
			this.deviceProgress.setVisibility(8);
			this.scanButton.setText("扫描设备");
		}
	}

	public void onItemClick(AdapterView parent, View view,
			int position, long id) {
		// position indexes deviceList, the list the adapter shows. The address is stored in
		// AppConfig.selectedDeviceAddress before connecting.
		this.selectedDevice = ((zenmeza.qpos.bluetooth.DeviceInfo) this.deviceList.get(position));
		String address = this.selectedDevice.getAddress();
		AppConfig.selectedDeviceAddress = this.selectedDevice.getAddress();
		// Only Qpos and D180 have a connect step here; other types go straight to dismissing the
		// dialog and starting the task.
		if (AppConfig.posType.equals("Qpos")) {
			zenmeza.qpos.packet.PosController.verifyPin(this.selectedDevice.getAddress());
		} else if (AppConfig.posType.equals("D180")) {
            try {
                com.lorrerex.bluetooth.D180Reader.connect(address);
            } catch (com.lorrerex.bluetooth.ReaderException ex) {
                ex.printStackTrace();
                Message message = new Message();
                message.obj = "OnDeviceUnPlug";
                this.handler.sendMessage(message);
                Toast.makeText(this, "蓝牙连接出错或不支持该pos", 1).show();
                return;
            }
        }
		// Dismissing fires onDismiss, which stops any scan still running.
		if (deviceDialog != null && deviceDialog.isShowing()) {
			deviceDialog.dismiss();// 蓝牙选择界面
		}
		// showDevicePicker is cleared before the task starts, so a later startScan will not take the
		// device-picker branch.
		AppConfig.showDevicePicker = false;
		TaskFactory.createTask(this, this.handler, this.cardTask, "0", true).execute(new Void[0]);
	}

	protected void onResume() {
		// swipeFrom is reloaded on every resume from the private (mode 0) "hbjf" preferences
		// key "swipeFrom". It is empty when the key is unset.
		AppConfig.swipeFrom = this.getSharedPreferences("hbjf", 0).getString("swipeFrom", "");
		super.onResume();
	}

}
