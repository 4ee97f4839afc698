/*
 * Reads a device identifier from one of several readers chosen by AppConfig.posType. onCreate sets
 * up the screen and picker dialog, builds that type's reader objects into AppConfig fields with
 * handler as their callback target, then either auto-connects through PosController or calls
 * startScan. startScan either fills the picker with bonded devices or starts a DeviceIdThread.
 * Choosing a device connects it, for most types on a helper thread, and starts a fresh
 * DeviceIdThread. back and onBackPressed release or disconnect the current type's reader, and
 * onActivityResult passes a request-100 success back to the caller.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.zenmeza.xswipe.controller.POSManage;
import com.zenmeza.xswipe.utils.L;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.R;
import com.rennetro.pos.adapter.DeviceAdapter;
import com.rennetro.pos.listener.CardReaderListener;
import com.rennetro.pos.listener.ErrorCodes;
import com.rennetro.pos.listener.HeadPlugReceiver;
import com.rennetro.pos.listener.PosDeviceListener;
import com.rennetro.pos.listener.SwipeResultListener;
import com.rennetro.pos.listener.TransactionListener;
import com.rennetro.pos.listener.XSwipeStatusListener;
import com.rennetro.pos.task.DeviceIdThread;
import com.rennetro.pos.util.ResourceUtil;
import com.jhl.jhlblueconn.BluetoothCommmanager;
import com.jhl.jhlblueconn.BluetoothConnController;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

import java.util.ArrayList;

/**
 * Acts as its own dialog-dismiss and list-click listener; the handler, touch, scan-button and
 * helper-thread objects are built around this activity.
 */
public class GetDeviceIdActivity extends Activity implements DialogInterface.OnDismissListener,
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

	/**
	 * 主密钥，请修改密钥为自己的密钥
	 */
	private byte[] masterKey = { 0, 0, 0, 0, 0, 0, 0, 0 };

	TextView deviceText;
	Dialog deviceDialog;
	LinearLayout dataLoadLayout;
	TextView dataLoadText;

	ProgressBar deviceProgress;
	private ListView deviceListView;
	private TextView deviceAddressText;
	Button scanButton;

	/**
	 * Never assigned in this class; it is passed as it stands to blueVposReader.setPayload in the manual
	 * BlueVpos setup.
	 */
	private byte[] payload = null;

	/**
	 * One target for every reader: PosDeviceListener, CardReaderListener, SwipeResultListener,
	 * XSwipeStatusListener, HeadPlugReceiver and DeviceIdThread are all built with this handler.
	 */
	private Handler handler = new DeviceMessageHandler(this);

	private zenmeza.qpos.bluetooth.DeviceInfo selectedDevice;
	/**
	 * Holds the most recently started DeviceIdThread; startScan and onItemClick each replace it
	 * with a new one.
	 */
	private DeviceIdThread deviceIdThread;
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
	private zenmeza.qpos.packet.Listener posListener = new DeviceStateListener(this);// 设备处理监控事件
	/**
	 * Read from the "from" extra in onCreate; it is null when the caller leaves that extra out.
	 */
	String fromSource;
	
	final void startRotateAnimation()
    {
        // Spins the "img" view one full turn per second about its own center, repeating without
        // end (-1 is Animation.INFINITE).
        Animation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);			
		animation.setDuration(1000L);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.RESTART);
		animation.setFillAfter(true);			
		ImageView imageView = (ImageView)findViewById(ResourceUtil.getResourceId(this,"id","img"));
		imageView.setAnimation(animation);
		animation.startNow();
    }

	/**
	 * With autoReconnect false, as in every call from onCreate, the picker condition fails and
	 * this goes to the DeviceIdThread branch.
	 */
	final void startScan() {
		if(scanStarted)
			return;
		
		scanStarted = true;
        // The picker is shown only for the seven types listed here, and only when autoReconnect
        // and showDevicePicker are both set. Vpos, Xpos and MFpos always go to DeviceIdThread.
        if(((AppConfig.posType.equals("Qpos")) || (AppConfig.posType.equals("D180")) || (AppConfig.posType.equals("BlueVpos")) || (AppConfig.posType.equals("JHLMpos")) || (AppConfig.posType.equals("BlueBBPOS")) || (AppConfig.posType.equals("TYMPos")) || (AppConfig.posType.equals("TYPos"))) && ((AppConfig.autoReconnect) && (AppConfig.showDevicePicker)))
        {
            // Hides the loading overlay while the picker is shown.
            dataLoadLayout.setVisibility(View.GONE);

            if(deviceDialog != null)
            {
                // Both lists are cleared before refilling so repeated fills do not stack duplicate
                // entries.
                if(deviceList.size() != 0)
                    deviceList.clear();

                if(foundDevices.size() != 0)
                    foundDevices.clear();

                foundDevices.addAll(zenmeza.qpos.packet.PosController.getBondedDevices());
                deviceList.addAll(foundDevices);
                // The adapter wraps deviceList directly, so it must be told the list changed.
                deviceAdapter.notifyDataSetChanged();
            }

            if(deviceList.size() == 0)
                deviceText.setText("设备列表:暂无设备");
            else
                deviceText.setText("设备列表：");

            deviceDialog.show();
        } else
        {
            // bluetoothManager is created only in onCreate's JHLMpos branch, so that setup must
            // have run before this call.
            if(AppConfig.posType.equals("JHLMpos"))
                AppConfig.bluetoothManager.b();

            deviceIdThread = new DeviceIdThread(this, handler);
            deviceIdThread.start();
        }
	}

    static void startCardAnimation(GetDeviceIdActivity activity)
    {
        // Type 2 is Animation.RELATIVE_TO_PARENT: the card slides from 30% of the parent width
        // left to 30% right over 1.5 s, with no vertical move.
        TranslateAnimation animation = new TranslateAnimation(2, -0.3F, 2, 0.3F, 2, 0.0F, 2, 0.0F);
        animation.setDuration(1500L);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.RESTART);
        ImageView imageView = (ImageView)activity.findViewById(ResourceUtil.getResourceId(activity,"id","card"));
        imageView.setAnimation(animation);
        animation.startNow();
    }

    static void startImageFadeAnimation(GetDeviceIdActivity activity)
    {
        // Fades "img" from transparent to opaque each second, then starts over.
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(1000L);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.RESTART);
        ImageView imageView = (ImageView)activity.findViewById(ResourceUtil.getResourceId(activity,"id","img"));
        imageView.setAnimation(animation);
        animation.startNow();
    }

	/**
	 * Click handler that releases or disconnects the reader for the current posType and then
	 * finishes; other types only finish.
	 */
	public void back(View view) {
		if (AppConfig.posType.equals("Qpos")) {
            AppConfig.qposDevice.release();
        } else if (AppConfig.posType.equals("BlueVpos")) {
            // BlueVpos and Vpos cleanup runs on new threads, so finish below does not wait for it
            // to end.
            new DeviceIdRefreshThread(this).start();
        } else if (AppConfig.posType.equals("Vpos")) {
            System.out.println("AppConfig.lormeZaController****"+ AppConfig.lormeZaController);
            new DeviceIdStartThread(this).start();
        } else if (AppConfig.posType.equals("Xpos")) {
        	// posManager is set only by onCreate's Xpos branch, hence the null check before
        	// Destroy.
        	if(AppConfig.posManager != null)
        	{
                AppConfig.posManager.Destroy();
        	}
        } else if (AppConfig.posType.equals("JHLMpos")) {
            AppConfig.bluetoothManager.c();
        } else if (AppConfig.posType.equals("MFpos")) {
            // MFpos disconnects first and then cancels communication.
            Controler.disconnectPos();
            Controler.CancelComm();
        } else if ((AppConfig.posType.equals("TYMPos"))
                || (AppConfig.posType.equals("TYPos")))
        {
	           // For the TY types qposDevice was set in onCreate, and whtyDevice is cancelled only
	           // while it reports a connection.
	           AppConfig.qposDevice.release();
	           // cancel runs only when whtyDevice.isConnected() is true.
	           if (AppConfig.whtyDevice.isConnected()) {
	               AppConfig.whtyDevice.cancel();
	           }
        }
        finish();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is RESULT_OK; a successful request-100 result goes unchanged to this activity's
		// caller before finishing.
		if (requestCode == 100 && resultCode == -1) {
			data.getStringExtra("msg");
			this.setResult(resultCode, data);
			finish();
		} else if ((requestCode == this.deviceRequestCode) && (resultCode == -1)) {
			// Same singleton, mode 177 and initialize steps as the auto-reconnect path in
			// onCreate.
			AppConfig.qposDevice = zenmeza.qpos.packet.PosController.getInstance();
			AppConfig.qposDevice.setMode(177);
			AppConfig.qposDevice.initialize(this.context, this.posListener);
		}
	}

	/**
	 * Runs the default back handling first, then the same per-type cleanup as back, except that
	 * BlueVpos and Vpos use different helper threads.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		if (AppConfig.posType.equals("Qpos")) {
	           AppConfig.qposDevice.release();
	    } else if (AppConfig.posType.equals("BlueVpos")) {
	           new BluetoothStopThread(this).start();
	    } else if (AppConfig.posType.equals("Vpos")) {
	           System.out.println("AppConfig.lormeZaController****"+ AppConfig.lormeZaController);
	           new BluetoothReleaseThread(this).start();
	    } else if (AppConfig.posType.equals("Xpos")) {
	    	if(AppConfig.posManager != null)
	    	{
	    		AppConfig.posManager.Destroy();
	    	}
	    } else if (AppConfig.posType.equals("JHLMpos")) {
	           AppConfig.bluetoothManager.c();
	    } else if (AppConfig.posType.equals("MFpos")) {
	           Controler.disconnectPos();
	           Controler.CancelComm();
	    } else if ((AppConfig.posType.equals("TYMPos"))
	           || (AppConfig.posType.equals("TYPos")))
	    {
		  AppConfig.qposDevice.release();
		  if (AppConfig.whtyDevice.isConnected()) {
		 	 AppConfig.whtyDevice.cancel();
		  }
	    }
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getResourceId(this, "layout", "detect_device"));
		// The intent extra must be read after the activity is created with its intent; the value
		// is only stored here.
		fromSource = getIntent().getStringExtra("from");
		context = this;
		deviceAddressText = (TextView) this
				.findViewById(ResourceUtil.getResourceId(this,
						"id", "deviceaddress"));
		dataLoadLayout = (LinearLayout) findViewById(ResourceUtil.getResourceId(this,
				"id", "dialog_data_load"));
         dataLoadLayout.setOnTouchListener(new TouchBlockListener(this));
         dataLoadText = ((TextView)findViewById(ResourceUtil.getResourceId(this,"id","dialog_data_load_txt")));
         // The picker dialog is built up front, whether or not this type ever shows it.
         deviceDialog = new Dialog(this,R.style.ContentOverlay);
         deviceDialog.setContentView(ResourceUtil.getResourceId(this,"layout","choose_device"));
         // Touching outside cannot close the picker; any close goes through onDismiss, which stops
         // scanning.
         deviceDialog.setCanceledOnTouchOutside(false);
         deviceDialog.setOnDismissListener(this);
         // These views belong to the dialog's layout, so they are found on the dialog.
         deviceText = ((TextView)this.deviceDialog.findViewById(ResourceUtil.getResourceId(this,"id","device_txt")));
         deviceProgress = ((ProgressBar)this.deviceDialog.findViewById(ResourceUtil.getResourceId(this,"id","device_progress")));
         deviceListView = ((ListView)this.deviceDialog.findViewById(ResourceUtil.getResourceId(this,"id","device_list")));
         scanButton = ((Button)this.deviceDialog.findViewById(ResourceUtil.getResourceId(this,"id","device_btn")));
         scanButton.setOnClickListener(new DeviceScanToggleListener(this));
         // The lists must exist before the adapter wraps deviceList and before startScan fills
         // them.
         deviceList = new ArrayList();
         foundDevices = new ArrayList();
         deviceAdapter = new DeviceAdapter(this, this.deviceList);
         deviceListView.setAdapter(this.deviceAdapter);
         deviceListView.setOnItemClickListener(this);
         startRotateAnimation();		
         
         System.out.println("AppConfig.posType" + AppConfig.posType);
         // These six types share the PosController singleton, get their own extra setup, and then
         // branch on autoReconnect.
         if (((AppConfig.posType.equals("Qpos")) || (AppConfig.posType.equals("D180")) || (AppConfig.posType.equals("JHLMpos")) || (AppConfig.posType.equals("BlueBBPOS")) || (AppConfig.posType.equals("TYMPos")) || (AppConfig.posType.equals("TYPos")))) {
        	 AppConfig.qposDevice = zenmeza.qpos.packet.PosController.getInstance();// initialization

             if (AppConfig.posType.equals("D180"))
             {
                 AppConfig.d180Reader = com.lorrerex.bluetooth.D180Reader.getInstance(this.context);
             }else if(AppConfig.posType.equals("JHLMpos"))
             {
            	 // The listener wraps handler and must exist before the manager is built with it;
            	 // the service is started and then a status broadcast is sent.
            	 AppConfig.deviceListener = new PosDeviceListener(handler);
                 AppConfig.bluetoothManager = BluetoothCommmanager.a(AppConfig.deviceListener,this);
                 Intent serviceIntent = new Intent(this, BluetoothConnController.class);
                 this.startService(serviceIntent);
                 Intent statusIntent = new Intent("GET_SERIVICE_STATUS_ACTION");
                 this.sendBroadcast(statusIntent);
             }else if(AppConfig.posType.equals("BlueBBPOS"))
             {
            	 AppConfig.cardReaderListener = new CardReaderListener(handler,this);
            	 // The BlueBBPOS controller is created with a listener that reports to handler.
            	 AppConfig.bbposManager = com.bbpos.connection.WisePadController.getInstance(this,AppConfig.cardReaderListener);
             }else if(AppConfig.posType.equals("TYMPos") || (AppConfig.posType.equals("TYPos")))
             {
            	 // The pinpad listener is attached before connectDevice, so connection events
            	 // reach handler.
            	 AppConfig.whtyDevice = new com.cylalix.pinpad.PinpadApi(this);
            	 AppConfig.swipeResultListener = new SwipeResultListener(handler);
            	 AppConfig.whtyDevice.setListener(AppConfig.swipeResultListener);
        	     AppConfig.whtyDevice.connectDevice("BlueToothDevice");
             }
             
             // For all six types a false autoReconnect leads, through startScan, to a
             // DeviceIdThread rather than the picker.
             if (!AppConfig.autoReconnect)
             {
                 startScan();
             } else {
                 // 此模式为自动连接
                 AppConfig.qposDevice.setMode(177);
                 AppConfig.qposDevice.initialize(this.context, this.posListener);
                 zenmeza.qpos.packet.PosController.setDebugMode(true);
             }
         }else if (AppConfig.posType.equals("BlueVpos")) {
        	 // The ReaderFacade is built with 0 in manual mode and 1 in auto mode; only auto mode
        	 // also initializes PosController.
        	 AppConfig.transactionListener = new TransactionListener();
             if (!AppConfig.autoReconnect) {
                 AppConfig.blueVposReader = new com.zalratec.command.ReaderFacade(this,
                		 AppConfig.transactionListener,
                         0);
                 AppConfig.blueVposReader.setPayload(payload);
                 startScan();
             } else {
                 // 此模式为自动连接
                 AppConfig.blueVposReader = new com.zalratec.command.ReaderFacade(this,
                		 AppConfig.transactionListener,
                         1);
                 AppConfig.qposDevice = zenmeza.qpos.packet.PosController.getInstance();// initialization
                 AppConfig.qposDevice.setMode(177);
                 AppConfig.qposDevice.initialize(this.context, this.posListener);
                 zenmeza.qpos.packet.PosController.setDebugMode(true);
             }
         } else if (AppConfig.posType.equals("Vpos")) {
             startScan();
         } else if (AppConfig.posType.equals("Xpos")) {
        	 // Xpos loads the error messages before registering the status listener, then starts
        	 // the scan.
        	 AppConfig.posManager = POSManage.getInstance();
        	 AppConfig.xSwipeStatusListener = new XSwipeStatusListener(handler);
			ErrorCodes.initMessages();
			AppConfig.posManager.setListener(this, AppConfig.xSwipeStatusListener);
			AppConfig.posManager.setDebugMode(true);
			L.isOpenLog(true);
             startScan();
        } else if (AppConfig.posType.equals("MFpos"))
        {
          // MFpos listens for headset plug events through handler, initializes Controler in AUDIO
          // mode with parameter 4, then starts the scan.
          HeadPlugReceiver headPlugReceiver = new HeadPlugReceiver(handler);
          IntentFilter filter = new IntentFilter();
          filter.addAction("android.intent.action.HEADSET_PLUG");
          this.registerReceiver(headPlugReceiver,filter);
          CommEnum.CONNECTMODE connectMode = CommEnum.CONNECTMODE.AUDIO;
          int initParam = 4;
          Controler.Init(this,connectMode,initParam);
          startScan();
        }

	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stops scanning when the progress bar is not GONE (8) or the controller still reports a scan,
	 * then resets the button text.
	 */
	public void onDismiss(DialogInterface dialog) {
		if ((this.deviceProgress.getVisibility() != 8)
				|| (zenmeza.qpos.packet.PosController.isScanning())) {
			zenmeza.qpos.packet.PosController.stopScan();
			this.deviceProgress.setVisibility(8);
			this.scanButton.setText("扫描设备");
		}
	}

	public void onItemClick(AdapterView parent, View view,
			int position, long id) {
		// position indexes deviceList. The address is stored in AppConfig.selectedDeviceAddress before
		// connecting.
		this.selectedDevice = ((zenmeza.qpos.bluetooth.DeviceInfo) this.deviceList.get(position));
		String address = this.selectedDevice.getAddress();
		System.out.println("address&&&&&&&"+address);
		AppConfig.selectedDeviceAddress = this.selectedDevice.getAddress();
		// Qpos verifies by address and D180 connects on this thread; BlueVpos, JHLMpos, BlueBBPOS
		// and the TY types connect on helper threads given the address.
		if (AppConfig.posType.equals("Qpos")) {
			zenmeza.qpos.packet.PosController.verifyPin(this.selectedDevice.getAddress());
		} else if (AppConfig.posType.equals("D180")) {
            try {
           	 	com.lorrerex.bluetooth.D180Reader.connect(address);
            }catch(com.lorrerex.bluetooth.ReaderException ex) {
                   ex.printStackTrace();
                   Message message = new Message();
                   message.obj = "OnDeviceUnPlug";
                   this.handler.sendMessage(message);
                   Toast.makeText(this, "蓝牙连接出错或不支持该pos", 1).show();
                   return;
            }
        } else if (AppConfig.posType.equals("BlueVpos")) {
            new DeviceIdSubmitThread(this, address).start();
        } else if (AppConfig.posType.equals("JHLMpos")) {
            new DeviceAddressSetThread(this,address).start();
        } else if (AppConfig.posType.equals("BlueBBPOS")) {
            new RemoteDeviceConnectThread(this,address).start();
        } else if ((AppConfig.posType.equals("TYMPos")) || (AppConfig.posType.equals("TYPos"))) {
						new LooperConnectThread(this,address).start();
		}
		// Dismissing fires onDismiss, which stops any scan still running.
		if (this.deviceDialog != null && this.deviceDialog.isShowing()) {
			this.deviceDialog.dismiss();// 蓝牙选择界面
		}
		// showDevicePicker is cleared so a later startScan skips the picker. The deviceIdThread field is
		// replaced by a new thread.
		AppConfig.showDevicePicker = false;
		// The thread starts right after the helper connect threads are launched, without waiting
		// for them.
		this.deviceIdThread = new DeviceIdThread(this, this.handler);
		this.deviceIdThread.start();

	}

	protected void onResume() {
		// swipeFrom is reread on every resume from the private "hbjf" key "swipeFrom", empty
		// when unset.
		AppConfig.swipeFrom = this.getSharedPreferences("hbjf", 0).getString("swipeFrom", "");
		super.onResume();
	}

}
