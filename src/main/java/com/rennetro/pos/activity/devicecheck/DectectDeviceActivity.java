/*
 * Runs a card-payment checkout screen. It takes the amount from the launching intent and picks a
 * reader driver by AppConfig.posType. It then connects the reader and starts the task that handles
 * the card. Most state lives in AppConfig static fields and in the static requestTask, so the
 * tasks and listeners share it with this activity. The order is onCreate, then connectDevice (its
 * body runs once per instance), then either the device dialog and onItemClick or a task built at
 * once. Results return through messageHandler and onActivityResult, and back() and onBackPressed
 * cancel the tasks and shut the chosen driver down.
 */
package com.rennetro.pos.activity.devicecheck;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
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

import com.lorrerex.bluetooth.D180Reader;
import com.lorrerex.bluetooth.ReaderException;
import com.zenmeza.xswipe.controller.POSManage;
import com.zenmeza.xswipe.utils.L;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.R;
import com.rennetro.pos.adapter.DeviceAdapter;
import com.rennetro.pos.device.DeviceCheckThread;
import com.rennetro.pos.device.SwipeCardThread;
import com.rennetro.pos.device.TyDeviceThread;
import com.rennetro.pos.listener.CardReaderListener;
import com.rennetro.pos.listener.ErrorCodes;
import com.rennetro.pos.listener.HeadPlugReceiver;
import com.rennetro.pos.listener.PosDeviceListener;
import com.rennetro.pos.listener.SwipeResultListener;
import com.rennetro.pos.listener.TransactionListener;
import com.rennetro.pos.listener.XSwipeStatusListener;
import com.rennetro.pos.receiver.BlueToothDeviceReceiver;
import com.rennetro.pos.task.BaseTask;
import com.rennetro.pos.task.TaskFactory;
import com.rennetro.pos.transaction.CardTransactionTask;
import com.rennetro.pos.transaction.SwipeCardTask5;
import com.rennetro.pos.util.ResourceUtil;
import com.jhl.jhlblueconn.BluetoothCommmanager;
import com.jhl.jhlblueconn.BluetoothConnController;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.lormeza.util.Logger;
import com.a.a.b.DeviceInfo;
import com.a.a.b.ScanListener;
import com.zalratec.command.ReaderFacade;

import zenmeza.qpos.packet.PosController;
import zenmeza.qpos.packet.Listener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙连接,检测pos设备
 */
public class DectectDeviceActivity extends Activity implements DialogInterface.OnDismissListener,
        android.widget.AdapterView.OnItemClickListener, ScanListener{

	/**
	 * Set only on the TY path of onCreate, where the receiver is registered on the application
	 * context, not on this activity.
	 */
	private BroadcastReceiver blueToothReceiver = null;
	
	private byte[] keyData = new byte[] {
		    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		private byte[] pinKey = null;	
		/**
		 * Device picked in onItemClick; its address is what the chosen driver connects to.
		 */
		private zenmeza.qpos.bluetooth.DeviceInfo currentBTInfo;
				
		/**
		 * onActivityResult answers this request code by fetching the PosController instance again
		 * and initializing it with posCallback.
		 */
		int blueToothResultCode = 0x000A;
		private boolean mRegisterReceiver = false;
		
		/** 转账操作回调 */
		int transferRequestCode = 0x0066;
		/** 消费撤销操作回调 */
		int cancelConsumeRequestCode = 0x0067;
		/** 确认设备回退银行卡信息 */
		int confirmDeviceRequestCode = 0x0068;
		/**
		 * Static, so a later instance still sees the last task stored here and cancels it on back.
		 */
		public static BaseTask requestTask;
		/**
		 * Built in onCreate over devices, so the list view shows whatever devices holds when
		 * notifyDataSetChanged is called.
		 */
		public DeviceAdapter adapter;
		/**
		 * Raw list behind the device dialog; connectDevice refills it from mScanResults each time
		 * the picker is shown.
		 */
		public ArrayList devices;
		/**
		 * Receives each device reported to onDeviceFound.
		 */
		public List mLeDevices;
		/**
		 * Staging list for PosController.getBondedDevices(); connectDevice copies it into devices.
		 */
		public ArrayList mScanResults;
		/** 返回按钮 */

		public void back(View v) {
			// Either task may be null when its step never ran; cancel(true) allows a running task
			// to be interrupted.
			if (connectTask != null) { // 金额查询
				connectTask.cancel(true);
			}

			if (requestTask != null) { // 执行支付等请求
				requestTask.cancel(true);
			}
			// posType decides which driver call ends the session; a type not listed goes straight
			// on to finish().
			if (AppConfig.posType.equals("Qpos")) {
				AppConfig.qposDevice.release();
			} else if (AppConfig.posType.equals("BlueVpos")) {
				// The thread runs on its own, so finish() below does not wait for it.
				new CloseDeviceThread(this).start();
			} else if (AppConfig.posType.equals("Vpos")) {
				new ClearLogThread(this).start();
			} else if (AppConfig.posType.equals("Xpos")) {
				if(AppConfig.posManager != null){
					AppConfig.posManager.Destroy();
				}

			} else if (AppConfig.posType.equals("JHLMpos")) {
				AppConfig.bluetoothManager.c();

			} else if (AppConfig.posType.equals("MFpos")) {
				Controler.disconnectPos();
				Controler.CancelComm();
			} else if(AppConfig.posType.equals("BlueBBPOS")){
				// bbposStage selects which BlueBBPOS call ends the session. onCreate resets it to
				// 0, and at 0 nothing is called.
				if (AppConfig.bbposStage == 1) {
					com.bbpos.connection.WisePadController.cancelCheckCard();
				} else if (AppConfig.bbposStage == 2) {
					com.bbpos.connection.WisePadController.resetKeyPad();
				} else if (AppConfig.bbposStage == 3) {
					com.bbpos.connection.WisePadController.cancelTransaction();
				}
			} else if(AppConfig.posType.equals("TYMPos") || AppConfig.posType.equals("TYPos")){
					// TY types release qposDevice as well, then cancel the pinpad only while it
					// reports a connection.
					AppConfig.qposDevice.release();
					if(AppConfig.whtyDevice.isConnected()){
						AppConfig.whtyDevice.cancel();
					}
			}
			
			finish();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {

			super.onActivityResult(requestCode, resultCode, data);
			// Request code 100 passes the child's result data on to this activity's caller and
			// closes; a cancel there closes without setting a result.
			if (requestCode == 100 && resultCode == RESULT_OK ) {
				
				data.getStringExtra("msg");
				setResult(RESULT_OK, data);
				
				finish();

			} else if (requestCode == 100 && resultCode == RESULT_CANCELED) {

				finish();

			} else if (requestCode == blueToothResultCode
					&& resultCode == Activity.RESULT_OK) {
				AppConfig.qposDevice = PosController.getInstance();
				AppConfig.qposDevice.setMode(0xb1);
				AppConfig.qposDevice.initialize(context, posCallback);
			} else if (requestCode == transferRequestCode && resultCode == RESULT_OK) {
				// The dealing layout must be set before startFadeAnimation, which looks up its img
				// view in the current content view.
				setContentView(ResourceUtil.getResourceId(this, "layout", "dealing"));
				String PwdEntry = data.getExtras().getString("pwd");
				startFadeAnimation();
				// amount has two decimals by now, so removing the point gives cents: "12.50" is
				// passed as "1250" together with the display form "12.50".
				new SwipeCardTask5(DectectDeviceActivity.this, "180001",
						messageHandler, amount.replace(".", ""), amount,
						AppConfig.pan, PwdEntry).execute();
			} else if (requestCode == cancelConsumeRequestCode && resultCode == RESULT_OK) {
				setContentView(ResourceUtil.getResourceId(this, "layout", "dealing"));
				String PwdEntry = data.getExtras().getString("pwd");
				startFadeAnimation();
				// Same cents and display pair as the transfer branch, plus the entered password.
				new CardTransactionTask(DectectDeviceActivity.this, messageHandler,
						amount.replace(".", ""), amount, PwdEntry).execute();
			} else if (requestCode == confirmDeviceRequestCode && resultCode == RESULT_OK) {
				setContentView(ResourceUtil.getResourceId(this, "layout", "dealing"));
				String PwdEntry = data.getExtras().getString("pwd");
				// pinBlock is cleared first, so if encryptPinBlock(...) throws, it stays empty rather than
				// holding the previous payer.
				AppConfig.pinBlock = "";
								
				AppConfig.pinBlock = AppConfig.whtyDevice.encryptPinBlock(PwdEntry, new Object[0]);
				
				// isRunning() runs before the pos task is created, so the task starts only after this
				// device call returns.
				AppConfig.whtyDevice.isRunning();
				startFadeAnimation();
				// The pos task gets the display amount and qposDevice and is kept in the static
				// requestTask, so back can cancel it.
				requestTask = TaskFactory.createPosTask(this, messageHandler,
						amount, AppConfig.qposDevice);
				requestTask.execute();
			}
			

		}
		
		/* 系统返回键处理 */
		@Override
		public void onBackPressed(){		
			// super.onBackPressed() finishes the activity first, but the cancels and device
			// shutdown below still run in this call. Unlike back(), BlueVpos stops the scan and
			// Vpos clears the cache here, the TY types skip qposDevice.l(), and bbposStage 3 only
			// logs.
			super.onBackPressed();
			
		if (connectTask != null) { // 金额查询
			connectTask.cancel(true);
				}
		if (requestTask != null) { // 执行支付等请求
			requestTask.cancel(true);
				}
					if (AppConfig.posType.equals("Qpos")) {			
				AppConfig.qposDevice.release();
			} else if (AppConfig.posType.equals("BlueVpos")) {
				new StopScanThread(this).start();
			} else if (AppConfig.posType.equals("Vpos")) {
				new ClearCacheThread(this).start();
			} else if (AppConfig.posType.equals("Xpos")) {
				if(AppConfig.posManager != null){
					AppConfig.posManager.Destroy();
				}
			} else if (AppConfig.posType.equals("JHLMpos")) {
				AppConfig.bluetoothManager.c();
				
			} else if (AppConfig.posType.equals("MFpos")) {
				Controler.disconnectPos();
				Controler.CancelComm();
			} else if(AppConfig.posType.equals("BlueBBPOS")){
				if (AppConfig.bbposStage == 1) {
					com.bbpos.connection.WisePadController.cancelCheckCard();
				} else if (AppConfig.bbposStage == 2) {
					com.bbpos.connection.WisePadController.resetKeyPad();
				} else if (AppConfig.bbposStage == 3) {
					System.out.println("AppConfig.cancelSetAmount");
				}
			}else if(AppConfig.posType.equals("TYPos") || AppConfig.posType.equals("TYMPos")){
				if(AppConfig.whtyDevice.isConnected()){
					AppConfig.whtyDevice.cancel();
				}
			}
				
		}

		/**
	 * 显示设备检测中对话框
	 * 
	 * */
	Dialog chooseDialog;
	/** 当前预期交易金额 */
	String amount;
	LinearLayout loadingLayout;
	TextView loadingText;
	TextView statusText;
	ProgressBar scanProgress;
	Button scanButton;
	private ListView deviceListView;
	private TextView deviceName;

	/** 请求交易的线程 */
	public BaseTask connectTask;
	
	
	/** 是否调度过 */
	private boolean dispatched = false;
	/**
	 * Set to this in onCreate; startSwipeAnimation and the driver init calls read it.
	 */
	Context context;
	
	/** 是否取消了 */
	private boolean cancelled = false;
	
	Logger logger = Logger.getLogger(DectectDeviceActivity.class);
	/**
	 * 设备连接的操作回调
	 */
	Handler messageHandler = new DeviceMessageHandler(this);

	/**
	 * pos接口的回调函数
	 */
	private Listener posCallback = new BluetoothStateListener(
			DectectDeviceActivity.this);
    /**
     * 启动闪光动画
     */
	final void startFadeAnimation(){
		// Fades from invisible to opaque in 1000 ms, then jumps back and repeats until the view is
		// replaced.
		AlphaAnimation animation = new AlphaAnimation(0,1);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		// Looks up img in whatever layout is current; without an img view this is null and
		// setAnimation throws.
		ImageView image = (ImageView) this.findViewById(ResourceUtil.getResourceId(this,"id", "img"));
		image.setAnimation(animation);	
		animation.startNow();
	}
	/**
	 * Spins the img view once a second about its own centre, without end; onCreate runs it on the
	 * detect_device layout.
	 */
	final void startRotateAnimation(){
		RotateAnimation rotate = new RotateAnimation(0f,360f,
				Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setRepeatMode(Animation.RESTART);
		rotate.setFillAfter(true);
		ImageView image = (ImageView) this.findViewById(ResourceUtil.getResourceId(this,"id", "img"));
		image.setAnimation(rotate);	
		rotate.startNow();
		
	}

	/**
	 * 切换到刷卡界面并启动卡片移动动画
	 */
	static void startSwipeAnimation(DectectDeviceActivity activity) {
		// Types outside this list get the swiping layout with one moving card; the listed types
		// get an ic_swiping layout (TYMPos its _pwd variant) with both a card and an ic image
		// moving.
		if (!AppConfig.posType.equals("Qpos") && !AppConfig.posType.equals("Xpos")
				&& !AppConfig.posType.equals("JHLMpos") && !AppConfig.posType.equals("MFpos")
				&& !AppConfig.posType.equals("BlueBBPOS") && !AppConfig.posType.equals("TYMPos")
				&& !AppConfig.posType.equals("TYPos")) {
			// activity.context is set only in onCreate, so this must not run before it.
			activity.setContentView(ResourceUtil.getResourceId(activity.context, "layout", "swiping"));
			// The card slides from 30% of the parent width left of its place to 30% right, 1.5 s
			// per pass, with no vertical motion.
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -0.3f, Animation.RELATIVE_TO_PARENT, 0.3f,
					Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
			animation.setDuration(1500);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			((ImageView) activity.findViewById(ResourceUtil.getResourceId(activity, "id", "card"))).setAnimation(animation);
			animation.startNow();
		} else {
			System.out.println("startAnimainton 2");
			if (AppConfig.posType.equals("TYMPos")) {
				activity.setContentView(ResourceUtil.getResourceId(activity.context, "layout", "ic_swiping_pwd"));
			} else {
				activity.setContentView(ResourceUtil.getResourceId(activity.context, "layout", "ic_swiping"));
			}
			ImageView icImage = (ImageView) activity.findViewById(ResourceUtil.getResourceId(activity, "id", "ic"));
			ImageView cardImage = (ImageView) activity.findViewById(ResourceUtil.getResourceId(activity, "id", "card"));
			// Same horizontal card path as above, but 2 s per pass.
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -0.3f, Animation.RELATIVE_TO_PARENT, 0.3f,
					Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
			animation.setDuration(2000);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			cardImage.setAnimation(animation);
			// The ic image moves straight up by 40% of the parent height over 2 s, repeating.
			TranslateAnimation icAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
					Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -0.4f);
			icAnimation.setDuration(2000);
			icAnimation.setRepeatCount(Animation.INFINITE);
			icAnimation.setRepeatMode(Animation.RESTART);
			icImage.setAnimation(icAnimation);
			cardImage.startAnimation(animation);
			icImage.setAnimation(icAnimation);
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getResourceId(this, "layout", "detect_device"));
	
		// The launching intent must carry an amount string; without it the next line throws.
		String amount = this.getIntent().getStringExtra("amount");
		
		// Position of the point in the raw input, taken before any padding is added.
		int is = amount.indexOf('.') ;//用于判断输入的value是否存在小数
			
		//没有小数点时补全两位小数
		if(!amount.contains(".") && !amount.equals("0"))
		{
			amount = amount + ".00";
		}
			
		// Pads one decimal to two: for "12.5" the point is at 2, substring(3) is "5", so it
		// becomes "12.50". For "12", now "12.00", is is -1, the whole string is measured, and
		// nothing is added.
		if((amount.substring(is+1).length()) == 1){
			amount = amount + "0";
		}
		
	
		// AppConfig.amount keeps the two-decimal form and amountInCents drops the point: "12.50"
		// gives "1250".
		AppConfig.amount = amount;
		AppConfig.amountInCents = amount.replace(".", "");
		
		// 清空上次交易缓存的数据
		AppConfig.trackData = "";
		AppConfig.pinBlock = "";
		AppConfig.mac = "";
		
		System.out.println("amount******"+amount);
		// The local amount shadows the field until here; connectDevice formats the field again.
		this.amount = amount;

		context = this;
		deviceName = (TextView) findViewById(ResourceUtil
				.getResourceId(this, "id", "deviceaddress"));
		loadingLayout = ((LinearLayout) findViewById(ResourceUtil.getResourceId(this,
				"id", "dialog_data_load")));
		loadingLayout.setOnTouchListener(new TouchBlockListener(this));
		loadingText = ((TextView) findViewById(ResourceUtil.getResourceId(this,
				"id", "dialog_data_load_txt")));

		// The device dialog is built once here with its views and listeners and is shown only by
		// connectDevice on the picker path; any dismiss, including one from code, reaches
		// onDismiss.
		chooseDialog = new Dialog(this, R.style.ContentOverlay);
		chooseDialog.setContentView(ResourceUtil.getResourceId(this, "layout",
				"choose_device"));
		chooseDialog.setCanceledOnTouchOutside(false);
		chooseDialog.setOnDismissListener(this);
		statusText = (TextView) chooseDialog.findViewById(ResourceUtil
				.getResourceId(this, "id", "device_txt"));
		scanProgress = (ProgressBar) chooseDialog
				.findViewById(ResourceUtil.getResourceId(this, "id", "device_progress"));
		deviceListView = (ListView) chooseDialog.findViewById(ResourceUtil
				.getResourceId(this, "id", "device_list"));
		scanButton = (Button) chooseDialog.findViewById(ResourceUtil.getResourceId(this,
				"id", "device_btn"));
		scanButton.setOnClickListener(new ScanToggleListener(this));
		// The lists are created before the adapter, so it never holds a null list.
		devices = new ArrayList();
		mScanResults = new ArrayList();
		mLeDevices = new ArrayList();
		adapter = new DeviceAdapter(this, devices);
		deviceListView.setAdapter(adapter);
		deviceListView.setOnItemClickListener(this);
		//显示动画
		startRotateAnimation();
		System.out.println("AppConfig.posType"+AppConfig.posType);
		// The listed Bluetooth types take the else branch; in this branch only BlueVpos, Vpos,
		// Xpos and MFpos are set up, and any other type starts nothing.
		if (!AppConfig.posType.equals("Qpos") && !AppConfig.posType.equals("D180")
				&& !AppConfig.posType.equals("JHLMpos") && !AppConfig.posType.equals("BlueBBPOS")
				&& !AppConfig.posType.equals("TYMPos") && !AppConfig.posType.equals("TYPos")) {
			if (AppConfig.posType.equals("BlueVpos")) {
				AppConfig.transactionListener = new TransactionListener();

				// With autoReconnect the PosController is initialized with posCallback and
				// connectDevice is not called from here; otherwise connectDevice runs at once.
				if (AppConfig.autoReconnect) {
					
					AppConfig.blueVposReader = new ReaderFacade(this,
							AppConfig.transactionListener, 1);
					AppConfig.qposDevice = PosController.getInstance();
					AppConfig.qposDevice.setMode(0xb1);
					AppConfig.qposDevice.initialize(context, posCallback);
					PosController.setDebugMode(true);	
					
				} else {
					
					AppConfig.blueVposReader = new ReaderFacade(this,
							AppConfig.transactionListener, 0);

					AppConfig.blueVposReader.setPayload(pinKey);
					connectDevice();
				}

			} else if (AppConfig.posType.equals("Vpos")) {

				connectDevice();

			} else if (AppConfig.posType.equals("Xpos")) {
				// The listener and debug settings are in place before connectDevice starts the
				// first task.
				AppConfig.posManager = POSManage.getInstance();
				AppConfig.xSwipeStatusListener = new XSwipeStatusListener(
						messageHandler);
				ErrorCodes.initMessages();
				AppConfig.posManager.setListener(this,
						AppConfig.xSwipeStatusListener);
				AppConfig.posManager.setDebugMode(true);
				L.isOpenLog(true);

				connectDevice();

			} else if (AppConfig.posType.equals("MFpos")) {
				/* 判断当前设备中是否接入了音频插座 */
				HeadPlugReceiver receiver = new HeadPlugReceiver(messageHandler);
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.intent.action.HEADSET_PLUG");
				registerReceiver(receiver, filter);
				
				Controler.Init(this, CommEnum.CONNECTMODE.AUDIO, 4);
				connectDevice();
			}
		} else {
			// Every type in this branch uses the PosController instance as qposDevice, alongside
			// any type-specific driver set up below.
			AppConfig.qposDevice = PosController.getInstance();
			if (AppConfig.posType.equals("D180")) {
				AppConfig.d180Reader = D180Reader.getInstance(context);
			} else if (AppConfig.posType.equals("JHLMpos")) {

				AppConfig.deviceListener = new PosDeviceListener(messageHandler);
				AppConfig.bluetoothManager = BluetoothCommmanager.a(
						AppConfig.deviceListener, this);

				Intent gattServiceIntent = new Intent(DectectDeviceActivity.this,
						BluetoothConnController.class);
				startService(gattServiceIntent);

				Intent intent = new Intent("GET_SERIVICE_STATUS_ACTION");
				sendBroadcast(intent);

			}else if(AppConfig.posType.equals("BlueBBPOS")){
				// Resets the stage that back() and onBackPressed read, so a new session starts
				// with no cancel call selected.
				AppConfig.bbposStage = 0 ;
				AppConfig.cardReaderListener = new CardReaderListener(messageHandler, this);
				AppConfig.bbposManager = com.bbpos.connection.WisePadController
						.getInstance(this, AppConfig.cardReaderListener);
			}else if(AppConfig.posType.equals("TYMPos") || AppConfig.posType.equals("TYPos")){
				AppConfig.whtyDevice = new com.cylalix.pinpad.PinpadApi(this);
				AppConfig.swipeResultListener = new SwipeResultListener(messageHandler);
				AppConfig.whtyDevice.setListener(AppConfig.swipeResultListener);
				
				// AppConfig.tyReceiverRegistered acts as a once-per-process guard. The receiver is registered
				// on the application context, so it outlives this activity, and registering it on
				// every launch would add duplicates.
				if (!AppConfig.tyReceiverRegistered) {
					AppConfig.whtyDevice.connectDevice("BlueToothDevice");
					
					AppConfig.tyReceiverRegistered = true;
					// Register the BroadcastReceiver
					blueToothReceiver = new BlueToothDeviceReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
					filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
					getApplicationContext().registerReceiver(blueToothReceiver, filter);
				}		
			}
			// Same split as BlueVpos: with autoReconnect only the controller is initialized here;
			// without it connectDevice runs at once.
			if(AppConfig.autoReconnect){
				AppConfig.qposDevice.setMode(0xb1);
				AppConfig.qposDevice.initialize(context, posCallback);
				PosController.setDebugMode(true);
			}else{
				connectDevice();
			}
		}
	}

	/**
	 * 连接设备
	 */
	final void connectDevice() {
		// 格式化
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数，不足的补0
		// Formats to exactly two decimals, so "12.5" and "12.50" both become "12.50";
		// Double.valueOf throws on text that is not a number.
		amount = "" + df.format(Double.valueOf(amount));// 返回的是String类型

		// dispatched makes the body run once per activity instance; later calls only reformat
		// amount.
		if (!dispatched) {
			dispatched = true;
			/* 支持自动重连且设备已就绪时展示设备列表，否则直接发起请求 */
			if ((AppConfig.posType.equals("Qpos")
					|| AppConfig.posType.equals("D180")
					|| AppConfig.posType.equals("BlueVpos")
					|| AppConfig.posType.equals("JHLMpos") || AppConfig.posType.equals("BlueBBPOS")
					|| AppConfig.posType.equals("TYMPos") || AppConfig.posType.equals("TYPos"))
					&& AppConfig.autoReconnect && AppConfig.showDevicePicker) {

				
				// Reached only for the listed Bluetooth types while autoReconnect and
				// showDevicePicker are both true; Vpos, Xpos and MFpos never show the list.
				loadingLayout.setVisibility(View.GONE);

				if (chooseDialog != null ) {
					if(devices.size() != 0){
						devices.clear();
					}
				    if(mScanResults.size() != 0){
				    	mScanResults.clear();
				    }
					// Both lists were emptied first, so the dialog shows the current bonded
					// devices without entries left from an earlier fill.
					mScanResults.addAll(PosController.getBondedDevices());
					devices.addAll(mScanResults);
					adapter.notifyDataSetChanged();
				}
				// One status text is set for an empty list and another for a non-empty one; the
				// dialog is shown either way.
				if (devices.size() == 0) {
					statusText.setText("\u8bbe\u5907\u5217\u8868:\u6682\u65e0\u8bbe\u5907");
				} else {
					statusText.setText("\u8bbe\u5907\u5217\u8868\uff1a");
				}
				chooseDialog.show();
			} else {
				// Xpos, MFpos and TYPos build their task with false as the last argument; all
				// other types pass true. While AppConfig.signedIn is set, no connect task is created
				// and a device thread or pos task runs instead.
				if (AppConfig.posType.equals("Xpos")) {
					if (!AppConfig.signedIn) {
						connectTask = TaskFactory.createTask(this,
								messageHandler, requestTask, amount, false);
						connectTask.execute();
					} else {							
						new DeviceCheckThread(messageHandler, this).start();
					}
				}else if(AppConfig.posType.equals("MFpos")){
					if (!AppConfig.signedIn) {
						connectTask = TaskFactory.createTask(this,
								messageHandler, requestTask, amount, false);
						connectTask.execute();
					} else {							
						new SwipeCardThread(messageHandler, amount).start();
					}
				}else if(AppConfig.posType.equals("TYPos")){
					if (!AppConfig.signedIn) {
						connectTask = TaskFactory.createTask(this,
								messageHandler, requestTask, amount, false);
						connectTask.execute();
					} else {							
						new TyDeviceThread(messageHandler, amount).start();
					}
				}
				else {

					if (!AppConfig.signedIn) {
						
						connectTask = TaskFactory.createTask(this,
								messageHandler, requestTask, amount, true);
						connectTask.execute();

						
					} else {
						// For Qpos without autoReconnect, the device status is read and the mode
						// switched before the pos task is made; with autoReconnect the mode set in
						// onCreate stays.
						if(AppConfig.posType.equals("Qpos") && AppConfig.autoReconnect != true){
							PosController.getDeviceStatus();		
							AppConfig.qposDevice.setMode(0xa2);
						       
						}				
					// Signed in, no connect task is made; the pos task goes straight into
					// requestTask with qposDevice.
					requestTask = TaskFactory.createPosTask(this, messageHandler,
								amount, AppConfig.qposDevice);
						requestTask.execute();

					}

				}

			}

		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		/* 蓝牙扫描的手动终止调用  */
		if (!AppConfig.posType.equals("BlueVpos")) {
			// BlueVpos is skipped. For other types the scan stops if the progress bar is still
			// shown or the controller reports scanning, and the button label is reset; the
			// dismisses in onItemClick end up here too.
			if (scanProgress.getVisibility() != View.GONE
					|| PosController.isScanning()) {
				PosController.stopScan();
				scanProgress.setVisibility(View.GONE);
				scanButton.setText("\u626b\u63cf\u8bbe\u5907");
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every item in devices must be a zenmeza.qpos.b.b_2, since the cast fails otherwise. The
		// list is filled from f.f() in connectDevice.
		currentBTInfo = (zenmeza.qpos.bluetooth.DeviceInfo) devices.get(position);
		String address = currentBTInfo.getAddress();

		// Each branch connects with its own driver. Qpos, D180, BlueBBPOS and the TY types close
		// the dialog, clear showDevicePicker and start a connect task here, while BlueVpos and
		// JHLMpos hand the address to a thread.
		if (AppConfig.posType.equals("Qpos")) {

			PosController.verifyPin(address);

			if (chooseDialog != null && chooseDialog.isShowing()) {
				chooseDialog.dismiss();

			}

			// Clearing showDevicePicker sends later connectDevice calls down the direct-request path instead
			// of back to the device list.
			AppConfig.showDevicePicker = false;

			connectTask = TaskFactory.createTask(this, messageHandler,
					requestTask, amount, true);
			connectTask.execute();
		} else if (AppConfig.posType.equals("D180")) {

			try {
				// On a ReaderException nothing after connect runs: no task starts, the dialog
				// stays open, and an OnDeviceUnPlug message goes to messageHandler before the
				// toast.
				D180Reader.connect(address);

				if (chooseDialog != null && chooseDialog.isShowing()) {
					chooseDialog.dismiss();
				}

				AppConfig.showDevicePicker = false;

				
				// The result of execute() is cast back to BaseTask and stored, so back() can
				// cancel it.
				connectTask = (BaseTask) TaskFactory.createTask(this, messageHandler, requestTask,
						amount, true).execute();

				
			} catch (ReaderException e) {

				e.printStackTrace();

				Message message = new Message();
				message.obj = "OnDeviceUnPlug";
				messageHandler.sendMessage(message);

				Toast.makeText(this, "\u84dd\u7259\u8fde\u63a5\u51fa\u9519\u6216\u4e0d\u652f\u6301\u8be5pos", Toast.LENGTH_LONG)
						.show();

			}

		} else if (AppConfig.posType.equals("BlueVpos")) {

			// The thread gets this activity and the address; neither the dialog nor
			// showDevicePicker is touched here.
			new OpenDeviceThread(this, address).start();
		} else if (AppConfig.posType.equals("JHLMpos")) {
			new DeviceOpenThread(this, address).start();

		}else if (AppConfig.posType.equals("BlueBBPOS")) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
					.getRemoteDevice(address);
			com.bbpos.connection.WisePadController.startBluetooth2Device(device);
			if (chooseDialog != null && chooseDialog.isShowing()) {
				chooseDialog.dismiss();
			}
			
			AppConfig.showDevicePicker = false;

			
			connectTask = (BaseTask) TaskFactory.createTask(this, messageHandler, requestTask,
					amount, true).execute();		
		}else if (AppConfig.posType.equals("TYMPos") || AppConfig.posType.equals("TYPos")){
				// The address thread runs concurrently, so the connect task below starts without
				// waiting for it.
				new AddressSetThread(this,address).start();
				if (chooseDialog != null && chooseDialog.isShowing()) {
				chooseDialog.dismiss();
				}
			
				AppConfig.showDevicePicker = false;
				connectTask = (BaseTask) TaskFactory.createTask(this, messageHandler, requestTask,
						amount, true).execute();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// Only Xpos and MFpos release their driver here; other types release nothing on destroy.
		if (AppConfig.posType.equals("Xpos")) {
			if(AppConfig.posManager != null){
				AppConfig.posManager.Destroy();
			}			
		} else if (AppConfig.posType.equals("MFpos")) {			
			Controler.Destory();
		}
		
	}

	@Override
	public final void onDeviceFound(DeviceInfo scanResult) {
		// Each call appends one entry with no duplicate check, then tells the adapter to refresh.
		mLeDevices.add(scanResult);
		adapter.notifyDataSetChanged();
	}


}
