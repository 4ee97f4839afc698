/*
 * Front end for a card reader that can be reached over audio, classic Bluetooth, Bluetooth LE or
 * serial. Public calls check or change the connection mode kept statically in ModeController.
 * Device-level calls go straight to WisePadController when the shared device exists; otherwise
 * they hand the request to a worker thread, which waits for the device and then repeats the call.
 * Results flow back through the notify and post methods, which wrap their arguments in tasks
 * posted on the handler, so listener callbacks run on the thread that built the controller. The
 * controller also owns the headset receiver registration and the music volume saved at
 * construction, and release() must be the last call on it.
 */
package com.bbpos.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.connection.BatteryStatus;
import com.bbpos.connection.BluetoothVersion;
import com.bbpos.connection.CheckCardMode;
import com.bbpos.connection.CurrencyCharacter;
import com.bbpos.connection.DisplayMessage;
import com.bbpos.connection.ErrorCode;
import com.bbpos.connection.EmvStartOption;
import com.bbpos.connection.InputType;
import com.bbpos.connection.OperationResult;
import com.bbpos.connection.PinResult;
import com.bbpos.connection.PinTextResult;
import com.bbpos.connection.SettingStatus;
import com.bbpos.connection.SwipeStatus;
import com.bbpos.connection.TlvParser;
import com.bbpos.connection.TransactionResult;
import com.bbpos.connection.TransactionType;
import com.bbpos.connection.WisePadController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;

public final class BBDeviceController {
	/**
	 * Receives the posted callbacks; it has package visibility because task classes such as
	 * ResetTaskRunnable read it directly when they run.
	 */
	ControllerListener listener;
	BluetoothConnector bluetoothController;
	private ModeController controllerMode;
	private HeadsetReceiver headsetReceiver;
	private SerialController serialController;
	
	Context context;
	/**
	 * Music stream volume read in the constructor and written back by release(), which undoes
	 * whatever adjustVolume and the volume tasks changed.
	 */
	private int originalVolume = 0;	
	/**
	 * Becomes true on the first headset state change, so only that first event can lead to
	 * adjustVolume inside onHeadsetStateChanged.
	 */
	boolean initialized = false;
	/**
	 * Bound to the Looper of the thread running the constructor, which therefore needs a Looper.
	 * Every posted task runs on that thread, including listener callbacks and volume retries.
	 */
	Handler handler = new Handler();
	
	/**
	 * The native library wrappers are static, so all controllers share them; loadNativeLibraries
	 * creates them once, and only after both System.loadLibrary calls succeed.
	 */
	private static SerialPortLib serialPortLib;
	private static PosLib posLib;
	private static SerialPortLoader serialPortLoader;
	private static PosDataHandler posLoader;	
	
	/**
	 * Shared by all controllers. It is volatile so the polling loop in waitForDevice, running on a
	 * worker thread, sees the write made on the handler thread; while it is null, device-level
	 * calls are deferred to job threads.
	 */
	protected static volatile WisePadController device; 
	/**
	 * Polled by sendRawBytes; stopAudio and resetAudio clear it after stopping and releasing the
	 * audio device.
	 */
	protected static com.bbpos.card.AudioDevice audioDevice;

	public BBDeviceController(Context context, ControllerListener l) {
		// The application context is the one the headset receiver is registered on here and
		// unregistered from in release().
		this.context = context.getApplicationContext();
		this.listener = l;
		this.controllerMode = new ModeController(this);
		this.bluetoothController = new BluetoothConnector(context, this);
		this.serialController = new SerialController(this);
		// This static setting points at the newest controller, so building a second controller
		// replaces the first one there.
		ControllerSettings.controller = this;
		// Read before any volume change so that release() can return the music stream to this
		// level.
		originalVolume = ((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetReceiver(this);
		this.context.registerReceiver(headsetReceiver, filter);
    	checkNotReleased();
		ModeController.reset();
	}


	/**
	 * release() sets headsetReceiver to null, so this is the released check that nearly every
	 * public method runs first. Once the controller is released it throws IllegalStateException.
	 */
	private void checkNotReleased() {
		if(headsetReceiver == null) {
			throw new IllegalStateException("BBDeviceController has been deleted already");
		}
	}
	
	/**
	 * Sets the music stream volume for audio mode. The usual target is the maximum minus
	 * ControllerSettings.volumeOffset: with a maximum of 15 and an offset of 3 the stream is set
	 * to 12, and if reading it back gives anything else, one retry task is posted. With
	 * delayVolumeAdjust set, the same set-and-check runs 300 ms later in VolumeRestoreTask.
	 */
	final void adjustVolume() {
		final AudioManager volumeManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// One device model first gets its music volume set to zero, before either branch below;
		// the model string is compared ignoring case.
		if(Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
		
		if(ControllerSettings.delayVolumeAdjust) {
			handler.postDelayed(new VolumeRestoreTask(this, volumeManager), 300);
		} else {
			// Another model is set to zero instead of the offset target, and ZeroVolumeRetryTask
			// is posted if the zero did not take.
			if(Build.MODEL.equalsIgnoreCase("vivo S11t")) {
				volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				if(volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
					handler.post(new ZeroVolumeRetryTask(volumeManager));
				}
			} else {
				// Flag 0 changes the volume without showing the system volume UI.
				volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerSettings.volumeOffset, 0);
				if(volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerSettings.volumeOffset) {
					handler.post(new VolumeRestoreRetryTask(volumeManager));
				}
			}
		}
	}
	
	
	/**
	 * Returns the first problem found, in this order: serial_port library missing, pos library
	 * missing, then the verify() results, where 1 means success. Both verify calls run once the
	 * libraries load. The serial result is tested first, so serial 0 with pos 0 gives
	 * SERIAL_PORT_LIB_ERROR, while serial 1 with pos 0 gives POS_LIB_ERROR. startSerial and
	 * stopSerial call this every time.
	 */
	private static LibraryStatus loadNativeLibraries() {
		try {
			System.loadLibrary("serial_port");
		} catch(UnsatisfiedLinkError e) {
			return LibraryStatus.SERIAL_PORT_LIB_NOT_FOUND;
		}	
		
		try {
			System.loadLibrary("pos");
		} catch(UnsatisfiedLinkError e) {
			return LibraryStatus.POS_LIB_NOT_FOUND;
		}
		
		if(serialPortLib == null) {
			serialPortLoader = new SerialPortLoader();
			serialPortLib = new SerialPortLib();
		}
		if(posLib == null) {
			posLoader = new PosDataHandler();
			posLib = new PosLib(posLoader);
		}
		
		int returnValueSerialLib = serialPortLib.verify();
		int returnValuePosLib = posLib.verify(); 
		if(returnValueSerialLib == 1 && returnValuePosLib == 1) {
			return LibraryStatus.OK;
		} else if(returnValueSerialLib != 1) {
			return LibraryStatus.SERIAL_PORT_LIB_ERROR;
		} else {
			return LibraryStatus.POS_LIB_ERROR;
		}	
	}
	
	/**
	 * Static helper that needs no controller instance; it returns the decoded tag table from
	 * TlvParser.decodeTlv as a raw Hashtable.
	 */
	public static Hashtable parseTlvString(String hexData) {
		Hashtable<String, Object> tags = TlvParser.decodeTlv(hexData);
		return tags;
	}
	
	/**
	 * This is the pattern for the device-level calls below. With a device present, the call runs
	 * at once on the caller's thread and skips the release check. With none, after the release
	 * check, a new thread waits for the device and repeats this call, and the caller returns at
	 * once.
	 */
	public final void startUpdateMode() {
		if(device != null) {
			WisePadController.startCheckCardDefault();
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new UpdateModeJob());
    		thread.start();
		}
	}
	
	public final void resetMode() {
		checkNotReleased();
		ModeController.reset();
	}
	
	/**
	 * Starts audio only from NONE. A second call while already in AUDIO does nothing and reports
	 * no error; any other mode reports INVALID_FUNCTION_IN_CURRENT_MODE.
	 */
	public final void startAudio() {
    	checkNotReleased();
		if(ModeController.getCurrentMode() == BluetoothVersion.NONE) {		
			try {
				// startMode takes nine arguments: the mode, then socket, GATT, characteristic,
				// callback handler, value, params, input stream and output stream. Audio fills
				// none of them.
				controllerMode.startMode(BluetoothVersion.AUDIO, null, null, null, null, null, null, null, null);
				// Volume is adjusted only when isModeActive reports a plugged headset; otherwise
				// the first headset event in onHeadsetStateChanged can do it.
				if(isModeActive()) {
					adjustVolume();
				}
			} catch (Exception e) {
				notifyError(ErrorCode.FAIL_TO_START_AUDIO, "");
			}
		} else if(ModeController.getCurrentMode() != BluetoothVersion.AUDIO) {
			notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	/**
	 * In AUDIO, it stops and releases the shared audio device before leaving the mode. In NONE, it
	 * reports INVALID_FUNCTION_IN_CURRENT_MODE. In any other mode it does nothing.
	 */
	public final void stopAudio() {
    	checkNotReleased();
    	
		if (ModeController.getCurrentMode() == BluetoothVersion.AUDIO) {
			if (audioDevice != null) {
				com.bbpos.card.AudioDevice.stop();
				com.bbpos.card.AudioDevice.release();
				audioDevice = null;
			}	
			ModeController.stopMode(BluetoothVersion.AUDIO);
		} else if (ModeController.getCurrentMode() == BluetoothVersion.NONE) {
			notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	/**
	 * Closes the classic Bluetooth connection first and only then stops BLUETOOTH_2 mode;
	 * stopBluetoothScan does the same for the LE connection and BLUETOOTH_4.
	 */
	public final void startBluetoothScan() {
		checkNotReleased();
		
		bluetoothController.closeClassic();
		ModeController.stopMode(BluetoothVersion.BLUETOOTH_2);
	}
	
	public final void stopBluetoothScan() {
		checkNotReleased();
		
		bluetoothController.closeLe();
		ModeController.stopMode(BluetoothVersion.BLUETOOTH_4);
	}
	
	/**
	 * Both native libraries must load and verify, or FAIL_TO_START_SERIAL is reported before the
	 * mode is even checked. Opening runs in the order controller, port, pos, followed by pos
	 * initialize, configure, reader and writer; the mode itself is not changed here.
	 */
	public final void startSerial() {
		checkNotReleased();
		
		LibraryStatus status = loadNativeLibraries();
		if(status != LibraryStatus.OK) {
			notifyError(ErrorCode.FAIL_TO_START_SERIAL, "");
			return;
		}
		if(ModeController.getCurrentMode() == BluetoothVersion.NONE) {
    		// These flags track how far opening got, so a failure closes only what was opened, in
    		// reverse order. A failure in posLib.configure() closes pos, port and controller,
    		// while a failure in serialPortLib.open() closes only the controller.
    		boolean controllerOpened = false;
    		boolean portOpened = false;
    		boolean posOpened = false;
    		try {
        		if(serialPortLib == null) {
        			serialPortLoader = new SerialPortLoader();
        			serialPortLib = new SerialPortLib();
        		}
        		if(posLib == null) {
        			posLoader = new PosDataHandler();
        			posLib = new PosLib(posLoader);
        		}
        		
    			serialController.open();
    			controllerOpened = true;

    			serialPortLib.open();
    			portOpened = true;
    			
    			posLib.open();
    			posOpened = true;
    			posLib.initialize();
    			posLib.configure();
    			posLib.startReader();
    			posLib.startWriter();
    		} catch (Exception e) {
    			if(posOpened) {
    				posLib.close();
    			}
    			if(portOpened) {
    				serialPortLib.close();
    			}
    			if(controllerOpened) {
    				serialController.close();
    			}
    			notifyError(ErrorCode.FAIL_TO_START_SERIAL, "");
    		}
		} else {
			notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	/**
	 * Closing happens only when the libraries load and verify, and then runs controller, port,
	 * pos. SERIAL mode is stopped either way, even when the libraries fail.
	 */
	public final void stopSerial() {
		checkNotReleased();
		
		LibraryStatus status = loadNativeLibraries();
		if(status == LibraryStatus.OK) {
			serialController.close();
			serialPortLib.close();
			posLib.close();
		}
		ModeController.stopMode(BluetoothVersion.SERIAL);
	}
	
	public final BluetoothVersion getMode() {
		checkNotReleased();
		
		return ModeController.getCurrentMode();
	}
	
	/**
	 * Acts only on the first call. If by then the receiver knows the state, the headset is plugged
	 * and the mode is AUDIO, the volume is adjusted. Every call sets initialized, including calls
	 * that do nothing, so later plug events never adjust the volume here.
	 */
	public final void onHeadsetStateChanged() {
		checkNotReleased();
		
		if(!initialized && headsetReceiver.stateKnown && headsetReceiver.plugged) {
			checkNotReleased();
			if(ModeController.getCurrentMode() != null) {
				checkNotReleased();
				if(ModeController.getCurrentMode() == BluetoothVersion.AUDIO) {
					adjustVolume();
				}
			}
		}
		initialized = true;
	}
	
	/**
	 * Stops the mode when it is AUDIO, BLUETOOTH_2 or BLUETOOTH_4, unregisters the receiver,
	 * restores the saved music volume and nulls the receiver. After that, every checkNotReleased
	 * throws, including one in a second release().
	 */
	public final void release() {
		checkNotReleased();
		
		if(ModeController.getCurrentMode() == BluetoothVersion.AUDIO) {
			checkNotReleased();
			ModeController.stopMode(ModeController.getCurrentMode());
		} else if(ModeController.getCurrentMode() == BluetoothVersion.BLUETOOTH_2) {
			checkNotReleased();
			ModeController.stopMode(ModeController.getCurrentMode());
		} else if(ModeController.getCurrentMode() == BluetoothVersion.BLUETOOTH_4) {
			checkNotReleased();
			ModeController.stopMode(ModeController.getCurrentMode()); 
		}
		try {
			// Unregister errors, such as a receiver that is not registered, are ignored so that
			// the volume is still restored.
			context.unregisterReceiver(headsetReceiver);
		} catch(Exception e) {
			// do nothing
		}
		AudioManager volumeManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		headsetReceiver = null;
	}
	
	/**
	 * AUDIO counts as active only while the receiver reports a plugged headset. BLUETOOTH_2,
	 * BLUETOOTH_4 and SERIAL are always active, and NONE or any other mode is inactive.
	 */
	public final boolean isModeActive() {
		checkNotReleased();

		boolean isActive = false; 
		if(ModeController.getCurrentMode() == BluetoothVersion.AUDIO) {
			isActive = headsetReceiver.plugged;
		} else {
			checkNotReleased();
			if(ModeController.getCurrentMode() == BluetoothVersion.BLUETOOTH_2 || ModeController.getCurrentMode() == BluetoothVersion.BLUETOOTH_4 || ModeController.getCurrentMode() == BluetoothVersion.SERIAL) {
				isActive = true;
			}
		}
		return isActive;
	}
	
	// blocks until the posted task has created the device
	protected final void waitForDevice() {
		handler.post(new CreateDeviceTask(this));

		// Polls every 10 ms with no timeout. An interrupt is printed and the loop continues, so
		// this returns only once device is non-null. Called on the handler's thread, it would hold
		// the Looper that the posted task needs.
		while(device == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	protected final void postInt(int x) {
		handler.post(new PostIntTask(this, x));
	}

	public final void postIntBoolean(int x, boolean y) {
		handler.post(new PostIntBooleanTask(this, x, y));
	}

	/**
	 * Allowed only from NONE; otherwise INVALID_FUNCTION_IN_CURRENT_MODE is reported and no
	 * connection is attempted. bluetoothGattWrite follows the same rule.
	 */
	public final void connectBluetooth(BluetoothDevice bluetoothDevice, BluetoothSocket socket) {
		checkNotReleased();
		
		if(ModeController.getCurrentMode() == BluetoothVersion.NONE) {
			bluetoothController.connect(bluetoothDevice, socket);
		} else {
			notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Enters BLUETOOTH_4 with the GATT objects in the third to sixth arguments of startMode.
	 * onBluetoothSocket fills the socket argument and onSerialStreams the two stream arguments in
	 * the same way.
	 */
	protected final void onBluetoothGatt(BluetoothGatt mBluetooth, BluetoothGattCharacteristic mChar,
			GattCallbackHandler f, Object value) {
		controllerMode.startMode(BluetoothVersion.BLUETOOTH_4, null, mBluetooth, mChar, f, value, null, null, null);
	}

	protected final void onBluetoothSocket(BluetoothSocket socket) {
		controllerMode.startMode(BluetoothVersion.BLUETOOTH_2, socket, null, null, null, null, null, null, null);
	}

	/**
	 * This notify method and those after it put their arguments, unchanged, into a task posted on
	 * the handler. They can be called from any thread, and the listener receives events in posting
	 * order on the handler's thread.
	 */
	protected final void notifyCv(final BatteryStatus callbackType) {
		handler.post(new ControllerEventTask(this, callbackType));
	}

	protected final void notifyCheckCardModeSetting(final CheckCardModeSetting checkCardMode) {
		handler.post(new CheckCardModeTask(this, checkCardMode));
	}

	protected final void notifyCxMessage(final SwipeStatus callbackType,
			final String message) {
		handler.post(new CardReadMessageTask(this, callbackType, message));
	}

	protected final void notifyCxTable(final SwipeStatus callbackType,
			final Hashtable<String, Object> decodeData) {
		handler.post(new CardReadTableTask(this, callbackType, decodeData));
	}

	protected final void notifyDa(final DisplayMessage error) {
		handler.post(new DeviceErrorTask(this, error));
	}

	/**
	 * Before reporting, selected codes are passed to the OTA controller singleton: six codes with
	 * an empty message, three with the not-supported message, and TIMEOUT with the timeout
	 * message. Any Throwable from that call is swallowed so the error still reaches the listener.
	 * The busy flag is cleared on the calling thread before the task is posted.
	 */
	protected final void notifyError(final ErrorCode error, final String message) {
		if(error == ErrorCode.COMM_ERROR || error == ErrorCode.CRC_ERROR || error == ErrorCode.DEVICE_BUSY || error == ErrorCode.INPUT_INVALID || error == ErrorCode.WAITING_FOR_DEVICE || error == ErrorCode.UNKNOWN) {
		    try {
		        com.bbpos.bbdevice.ota.BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");;
		    } catch(Throwable tr) {}
		}
		if(error == ErrorCode.CMD_NOT_AVAILABLE || error == ErrorCode.CMD_NOT_SUPPORT || error == ErrorCode.FIRMWARE_NOT_SUPPORTED) {
		    try {
		        com.bbpos.bbdevice.ota.BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
		    } catch(Throwable tr) {}
		}
		if(error == ErrorCode.TIMEOUT) {
		    try {
		        com.bbpos.bbdevice.ota.BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
		    } catch(Throwable tr) {}
		}
		ModeController.busy = false;
		handler.post(new ErrorTask(this, error, message));
	}

	protected final void notifyDjMessage(final PinTextResult msg,
			final String text) {
		handler.post(new DisplayMessageTask(this, msg, text));
	}

	protected final void notifyDkTable(final PinResult callbackType,
			final Hashtable<String, Object> decodeData) {

		handler.post(new DecodeEventTask(this, callbackType, decodeData));
	}

	protected final void notifyDl(final InputType callbackType) {
		handler.post(new StatusEventTask(this, callbackType));
	}

	protected final void notifyDm(final OperationResult status) {
		handler.post(new DeviceStatusTask(this, status));
	}

	protected final void notifyDnDoMessage(final OperationResult type, final ErrorCode code,
			final String decodeData) {
		handler.post(new ResultCodeTask(this, type, code, decodeData));
	}

	protected final void notifyDnMessage(final OperationResult type,
			final String decodeData) {
		handler.post(new ResultMessageTask(this, type, decodeData));
	}

	protected final void notifyDnBoolean(final OperationResult type, final boolean isMonoCard) {
		handler.post(new ResultFlagTask(this, type, isMonoCard));

	}

	protected final void notifyDq(final SettingStatus status) {
		handler.post(new TransactionStatusTask(this, status));
	}

	protected final void notifyDqMessage(final SettingStatus status, final String message) {
		handler.post(new TransactionStatusMessageTask(this, status, message));
	}

	protected final void notifyDr(final TransactionResult callbackType) {
		handler.post(new RequestTask(this, callbackType));
	}

	protected final void notifyDw(final ErrorCode error) {
		handler.post(new ConnectionErrorTask(this, error));
	}

	protected final void onSerialStreams(InputStream in, OutputStream out) {
		controllerMode.startMode(BluetoothVersion.SERIAL, null, null, null, null, null, null, in, out);
	}

	protected final void notifyText(final String text) {
		handler.post(new TextTask(this, text));
	}

	protected final void notifyTable(final Hashtable<String, Object> table) {
		handler.post(new TableTask(this, table));
	}

	protected final void notifyList(
			final List<Hashtable<String, String>> apduList) {
		handler.post(new ListTask(this, apduList));
	}

	protected final void notifyListBoolean(
			final List<Hashtable<String, String>> apduList, final boolean isSuccess) {
		handler.post(new ListBooleanTask(this, apduList, isSuccess));
	}

	protected final void notifyBoolean(final boolean returnValue) {
		handler.post(new BooleanTask(this, returnValue));
	}

	protected final void notifyBooleanText(final boolean returnValue,
			final String text) {
		handler.post(new BooleanTextTask(this, returnValue, text));
	}

	protected final void notifyBooleanTable(final boolean returnValue,
			final Hashtable<String, String> table) {
		handler.post(new BooleanTableTask(this, returnValue, table));
	}

	// blocks until the audio device exists and the posted task has finished, then waits 500 ms more
	protected final void sendRawBytes(final byte[] bs) {
		final RawBytesTracker r = new RawBytesTracker(this);
		handler.post(new RawBytesTask(this, r, bs));

		// Interrupts are printed and ignored both here and in the 500 ms pause below, so
		// interrupting the thread cannot end the wait early.
		while (audioDevice == null || r.finished == false) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected final void notifyStrings(final String[] messages) {
		handler.post(new StringsTask(this, messages));
	}

	protected final Context getContext() {
		return this.context;
	}

	public final void bluetoothGattWrite(BluetoothGatt gatt2, BluetoothGattCharacteristic dataCharacteristic,
			GattCallbackHandler f2, Object object) {
		checkNotReleased();
		
		if(ModeController.getCurrentMode() == BluetoothVersion.NONE) {
			bluetoothController.connect(gatt2, dataCharacteristic, f2, object);
		} else {
			notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	protected final void notifyTextAlt(final String text) {
		handler.post(new TextAltTask(this, text));
	}

	protected final void notifyTableAlt(final Hashtable<String, Object> table) {
		handler.post(new TableAltTask(this, table));
	}

	protected final void notifyBooleanAlt(final boolean returnValue) {
		handler.post(new BooleanAltTask(this, returnValue));
	}

	protected final void notifyBooleanTextAlt(final boolean returnValue,
			final String text) {
		handler.post(new BooleanTextAltTask(this, returnValue, text));
	}

	protected final void notifyBooleanTableAlt(final boolean returnValue,
			final Hashtable<String, String> table) {
		handler.post(new BooleanTableAltTask(this, returnValue, table));
	}

	protected final void notifyStringsAlt(final String[] text) {
		handler.post(new StringsAltTask(this, text));
	}

	/**
	 * Clears only the waiting flag and leaves busy as it is, then posts the callback;
	 * stopSerialDevice does the same with a different task.
	 */
	protected final void stopSerialMode() {
		ModeController.waiting = false;
		
		handler.post(new SerialModeStoppedTask(this));
	}
	
	protected final void notifyStringC(final String text) {
		handler.post(new StringCTask(this, text));
	}

	protected final void notifyTableC(final Hashtable<String, Object> decData) {
		handler.post(new TableCTask(this, decData));
	}

	protected final void notifyBooleanC(final boolean isOnline) {
		handler.post(new BooleanCTask(this, isOnline));
	}

	protected final void notifyBooleanTableC(final boolean isOnline,
			final Hashtable<String, Object> decData) {
		handler.post(new BooleanTableCTask(this, isOnline, decData));
	}

	/**
	 * Informs the OTA controller, ignoring any Throwable. It then drops the shared device only
	 * when it is in BLUETOOTH_2 mode, after stopping it, so the next device-level call takes the
	 * job-thread path.
	 */
	protected final void notifyOtaFailure() {
	    try {
	        com.bbpos.bbdevice.ota.BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
	    } catch(Throwable tr) {
	        // do nothing
	    }
		if(BBDeviceController.device != null) {
			if(WisePadController.getMode() == BluetoothVersion.BLUETOOTH_2) {
				WisePadController.stopBluetooth2();
				BBDeviceController.device = null;
			}
		}
		
		handler.post(new OtaFailureTask(this));
	}

	protected final void notifyStringD(final String text) {
		handler.post(new StringDTask(this, text));
	}

	protected final void notifyTableD(final Hashtable<String, Object> decData) {
		handler.post(new TableDTask(this, decData));
	}

	protected final void notifyBooleanD(final boolean isOnline) {
		handler.post(new BooleanDTask(this, isOnline));
	}

	protected final void stopSerialDevice() {
		ModeController.waiting = false;
		
		handler.post(new SerialDeviceStoppedTask(this));
	}

	protected final void notifyStringE(final String text) {
		handler.post(new StringETask(this, text));
	}

	protected final void notifyTableE(final Hashtable<String, Object> decData) {
		handler.post(new TableETask(this, decData));
	}

	protected final void notifyBooleanE(final boolean isOnline) {
		handler.post(new BooleanETask(this, isOnline));
	}

	/**
	 * Mirrors notifyOtaFailure for BLUETOOTH_4 and ends by posting OtaStopTask.
	 */
	protected final void notifyOtaStop() {
	    try {
	        com.bbpos.bbdevice.ota.BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
	    } catch(Throwable tr) {
	        // do nothing
	    }
		if(BBDeviceController.device != null) {
			if(WisePadController.getMode() == BluetoothVersion.BLUETOOTH_4) {
				WisePadController.stopBluetooth4();
				BBDeviceController.device = null;
			}
		}
		
		handler.post(new OtaStopTask(this));
	}

	protected final void notifyStringF(final String text) {
		handler.post(new StringFTask(this, text));
	}

	protected final void notifyTableF(final Hashtable<String, Object> decData) {
		handler.post(new TableFTask(this, decData));
	}

	protected final void notifyBooleanF(final boolean isOnline) {
		handler.post(new BooleanFTask(this, isOnline));
	}

	protected final void notifyGeneric() {
		handler.post(new GenericTask(this));
	}

	protected final void notifyStringG(final String text) {
		handler.post(new StringGTask(this, text));
	}

	protected final void notifyBooleanG(final boolean isOnline) {
		handler.post(new BooleanGTask(this, isOnline));
	}
	
	/**
	 * With a device present, the flag goes to WisePadController.setOnlineFlag; otherwise the job
	 * keeps the flag for its repeat call.
	 */
	public final void setAudioEnabled(boolean val1) {
		if(device != null) {
			WisePadController.setOnlineFlag(val1);
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new AudioEnabledJob(val1));
    		thread.start();  
		}
	}	
	
	/**
	 * Rewrites the caller's table in place: the CheckCardModeSetting under "checkCardMode" is
	 * replaced by the matching CheckCardMode. A missing key or a value of another type gives
	 * INPUT_INVALID.
	 */
	public final void checkCard(Hashtable<String, Object> value) {
		// Only the device path checks and converts the table. The job path holds the same table
		// object and converts it once the device exists, so changes the caller makes before then
		// are seen.
		if(device != null) {
			Object checkCardModeObject = value.get("checkCardMode");
			if(checkCardModeObject instanceof CheckCardModeSetting) {
				CheckCardModeSetting checkCardModeSetting = (CheckCardModeSetting)checkCardModeObject;
				
		        CheckCardMode checkCardMode = null;
		        if(checkCardModeSetting != null) {
    		        switch(checkCardModeSetting) {
                        case SWIPE:
                            checkCardMode = CheckCardMode.SWIPE;
                            break;
                        case INSERT:
                            checkCardMode = CheckCardMode.INSERT;
                            break;
                        case TAP:
                            checkCardMode = CheckCardMode.TAP;
                            break;
                        case SWIPE_OR_INSERT:
                            checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
                            break;
                        default:
                            checkCardMode = null;
                            break;
    		        }	
		        }
		        value.put("checkCardMode", checkCardMode);
		        
    	        WisePadController.startCheckCard(value);
		    } else {
		        notifyError(ErrorCode.INPUT_INVALID, "");
		    }
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new CheckCardJob(value));
    		thread.start();  
		}
	}

	protected final void notifyEmptyH() {
		handler.post(new EmptyHTask(this));
	}

	protected final void notifyStringH(final String text) {
		handler.post(new StringHTask(this, text));
	}
	
	/**
	 * The value under "data" must be a String. A missing key, a ClassCastException or any
	 * exception from sendHexData all end in INPUT_INVALID; only a successful send returns early.
	 */
	public final void sendData(Hashtable<String, Object> value) {
		if(device != null) {
			if(value.containsKey("data")) {
				try {
					device.sendHexData((String)value.get("data"));
					return;
				} catch(Exception e) {
				}
			}
			notifyError(ErrorCode.INPUT_INVALID, "");
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new SendDataJob(value));
    		thread.start();  
		}
	}	

	protected final void notifyEmptyI() {
		handler.post(new EmptyITask(this));
	}

	protected final void notifyStringI(final String text) {
		handler.post(new StringITask(this, text));
	}
	
	/**
	 * Unlike the other device-level calls, this starts no thread when there is no device; it
	 * returns the result of ModeController.startTransaction synchronously.
	 */
	public final boolean startTransaction(Hashtable<String, Object> value) {
		boolean returnValue = false;
		if(device != null) {
			String amount,cashbackAmount,currencyCode;
			TransactionType transactionType = null;
			CurrencyCharacter[] currencyCharacters;
			try {
				// The amounts are built by string concatenation: an Integer 100 gives "100", a
				// String is kept as it is, and a missing key gives "null" without an error.
				amount = "";
				amount += value.get("amount");
				cashbackAmount = "";
				cashbackAmount += value.get("cashbackAmount");
				// A value of the wrong type throws ClassCastException, which is caught below. A
				// missing transactionType leaves transactionType null, and a missing
				// currencyCharacters passes null to SettingConverter.
				currencyCode = (String) value.get("currencyCode");
				
				Object transactionTypeObject = value.get("transactionType");
				TransactionTypeSetting transactionTypeSetting = (TransactionTypeSetting)transactionTypeObject;
				if(transactionTypeSetting != null) {
    				switch(transactionTypeSetting) {
                        case GOODS:
                            transactionType = TransactionType.GOODS;
                            break;
                        case SERVICES:
                            transactionType = TransactionType.SERVICES;
                            break;
                        case CASHBACK:
                            transactionType = TransactionType.CASHBACK;
                            break;
                        case INQUIRY:
                            transactionType = TransactionType.INQUIRY;
                            break;
                        case TRANSFER:
                            transactionType = TransactionType.TRANSFER;
                            break;
                        case PAYMENT:
                            transactionType = TransactionType.PAYMENT;
                            break;
                        case REFUND:
                            transactionType = TransactionType.REFUND;
                            break;
                        default:
                            transactionType = null;
    				}
				}
			
				Object object = value.get("currencyCharacters");
				CurrencyCharacterSetting[] currencyCharacterSettings = (CurrencyCharacterSetting[])object;
				currencyCharacters = SettingConverter.toCurrencyCharacters(currencyCharacterSettings);
			} catch (Exception e) {
			    notifyError(ErrorCode.INPUT_INVALID, "");
				return false;
			}
	    	returnValue = WisePadController.startTransaction(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
		} else {
    		checkNotReleased();
    		
    		returnValue = ModeController.startTransaction(value);
		}
		return returnValue;
	}	
	
	protected final void notifyEmptyJ() {
		handler.post(new EmptyJTask(this));
	}

	/**
	 * Like checkCard, this rewrites "emvOption" in the caller's table, replacing the EmvOption
	 * with an EmvStartOption.
	 */
	public final void startEmv(Hashtable<String, Object> value) {
		// A table without an EmvOption under "emvOption", including a null value, gets
		// INPUT_INVALID and nothing is sent.
		if(device != null) {
			Object checkCardModeObject = value.get("emvOption");
			if(checkCardModeObject instanceof EmvOption) {
				EmvOption emvOptionSetting = (EmvOption)checkCardModeObject;
				
				EmvStartOption emvOption = null;
		        if(emvOptionSetting != null) {
    		        switch(emvOptionSetting) {
                        case START:
                            emvOption = EmvStartOption.START;
                            break;
                        case START_WITH_FORCE_ONLINE:
                            emvOption = EmvStartOption.START_WITH_FORCE_ONLINE;
                            break;
                        default:
                            emvOption = null;
                            break;
    		        }	
		        }
		        value.put("emvOption", emvOption);
		        
	        	WisePadController.startEmvTransaction(value);
		    } else {
		        notifyError(ErrorCode.INPUT_INVALID, "");
		    }
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new StartEmvJob(value));
    		thread.start();  
		}
	}	
	
	
	protected final void postStopTask() {
		handler.post(new StopTaskRunnable(this));
	}
	
	/**
	 * With a device present, the string goes to WisePadController.startEncryptedPin;
	 * sendCommandData likewise passes its table unchanged to startPinEntry.
	 */
	public final void sendCommand(String val1) {
		if(device != null) {
			WisePadController.startEncryptedPin(val1);
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new SendCommandJob(val1));
    		thread.start();  
		}
	}
	
	
	public final void sendCommandData(Hashtable<String, Object> value) {
		if(device != null) {
			WisePadController.startPinEntry(value);
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new SendCommandDataJob(value));
    		thread.start();  
		}
	}
	
	protected final void postStartTask() {
		handler.post(new StartTaskRunnable(this));
	}
	
	/**
	 * Passes the string straight to ModeController.setInputMode, with no check of the current mode
	 * here.
	 */
	public final void setMode(String inputMode) {
		checkNotReleased();
		
		ModeController.setInputMode(inputMode);
	}
	
	/**
	 * With a device present, the request is refused as CMD_NOT_SUPPORT. Unlike the other jobs,
	 * CommandThreadJob is built from controllerMode and the table.
	 */
	public final void startCommandThread(Hashtable<String, Object> value) {
		if(device != null) {
			notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new CommandThreadJob(controllerMode, value));
    		thread.start();
		}
	}
	
	
	protected final void postResetTask() {
		handler.post(new ResetTaskRunnable(this));
	}

	/**
	 * Follows the same mode rules as startAudio, but the table goes in the params argument and no
	 * volume adjustment follows a successful start.
	 */
	public final void startAudioWithParams(Hashtable<String, Object> params) {
    	checkNotReleased();
    	
		if (ModeController.getCurrentMode() == BluetoothVersion.NONE) {
			try {
				controllerMode.startMode(BluetoothVersion.AUDIO, null, null, null, null, null, params, null, null);
			} catch (Exception e) {
			    notifyError(ErrorCode.FAIL_TO_START_AUDIO, "");
			}
		} else if (ModeController.getCurrentMode() != BluetoothVersion.AUDIO) {
			notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}	
	
	protected final void notifyEmptyN() {
		handler.post(new EmptyNTask(this));
	}

	protected final void notifyEmptyO() {
		handler.post(new EmptyOTask(this));
	}

	protected final void notifyEmptyP() {
		handler.post(new EmptyPTask(this));
	}

	protected final void notifyEmptyQ() {
		handler.post(new EmptyQTask());
	}

	protected final void notifyEmptyR() {
		handler.post(new EmptyRTask(this));
	}

	protected final void notifyEmptyS() {
		handler.post(new EmptySTask(this));
	}

	protected final void notifyEmptyT() {
		handler.post(new EmptyTTask(this));
	}

	/**
	 * Clears both busy and waiting on the calling thread before the callback is posted; the stop
	 * methods clear only waiting, and notifyError clears only busy.
	 */
	protected final void resetState() {
		ModeController.busy = false;
		ModeController.waiting = false;

		handler.post(new ResetStateTask(this));
	}

	/**
	 * Informs the OTA controller, clears busy, and, if an audio device exists, stops and releases
	 * it. When the mode is still AUDIO, it leaves that mode and calls startAudio, which restarts
	 * only if the mode then reads NONE. AudioResetTask is posted in every case.
	 */
	protected final void resetAudio() {
        try {
            com.bbpos.bbdevice.ota.BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
        } catch(Throwable tr) {
            // do nothing
        }
		ModeController.busy = false;
		
		if (BBDeviceController.audioDevice != null) {
			com.bbpos.card.AudioDevice.stop();
			com.bbpos.card.AudioDevice.release();
			BBDeviceController.audioDevice = null;
			checkNotReleased();
			if (ModeController.getCurrentMode() == BluetoothVersion.AUDIO) {
				ModeController.stopMode(BluetoothVersion.AUDIO);
				startAudio();
			}
		}

		handler.post(new AudioResetTask(this));
	}

	protected final void notifyEmptyW() {
		handler.post(new EmptyWTask());
	}

	/**
	 * With a device present this cancels the transaction; startSerialTask below cancels the card
	 * check instead.
	 */
	public final void startBluetoothTask() {
		if(device != null) {
			WisePadController.cancelTransaction();;
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new BluetoothTaskJob());
    		thread.start();
		}
	}
	
	/**
	 * Always ends in CMD_NOT_SUPPORT. Without a device, CommandTaskJob waits for one and calls
	 * this again, and that call takes the device branch and reports the error.
	 */
	public final void startCommandTask() {
		if(device != null) {
		    notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new CommandTaskJob());
    		thread.start();
		}
	}
	public final void startSerialTask() {
		if(device != null) {
			WisePadController.cancelCheckCard();
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new SerialTaskJob());
    		thread.start();
		}
	}

	public final void resetKeyPad() {
		if(device != null) {
			WisePadController.resetKeyPad();
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new ResetKeyPadJob());
    		thread.start();
		}
	}

	public final void startCardRead() {
		if(device != null) {
			WisePadController.startCardRead();
		} else {
    		checkNotReleased();
    		
			Thread thread = new Thread(new CardReadJob());
    		thread.start();
		}
	}

	/**
	 * Jobs of the public calls made while there is no device: each waits until the device exists,
	 * then makes its call again, which now goes to the device.
	 */
	private final class UpdateModeJob implements Runnable {
		@Override
		public final void run() {
			// The repeat call runs on this worker thread. Since device is set by now, it takes the
			// direct branch and starts no further thread.
			waitForDevice();
			startUpdateMode();
		}
	}

	private final class AudioEnabledJob implements Runnable {
		/**
		 * Keeps the flag so the repeat call sends the value given to the original call.
		 */
		private final boolean value;

		AudioEnabledJob(boolean value) {
			this.value = value;
		}

		@Override
		public final void run() {
			waitForDevice();
			setAudioEnabled(value);
		}
	}

	private final class CheckCardJob implements Runnable {
		/**
		 * Holds the caller's table rather than a copy, so the repeat call rewrites that same table
		 * in place.
		 */
		private final Hashtable<String, Object> value;

		CheckCardJob(Hashtable<String, Object> value) {
			this.value = value;
		}

		@Override
		public final void run() {
			waitForDevice();
			checkCard(value);
		}
	}

	private final class SendDataJob implements Runnable {
		private final Hashtable<String, Object> value;

		SendDataJob(Hashtable<String, Object> value) {
			this.value = value;
		}

		@Override
		public final void run() {
			waitForDevice();
			sendData(value);
		}
	}

	private final class StartEmvJob implements Runnable {
		private final Hashtable<String, Object> value;

		StartEmvJob(Hashtable<String, Object> value) {
			this.value = value;
		}

		@Override
		public final void run() {
			waitForDevice();
			startEmv(value);
		}
	}

	private final class SendCommandJob implements Runnable {
		private final String value;

		SendCommandJob(String value) {
			this.value = value;
		}

		@Override
		public final void run() {
			waitForDevice();
			sendCommand(value);
		}
	}

	private final class SendCommandDataJob implements Runnable {
		private final Hashtable<String, Object> value;

		SendCommandDataJob(Hashtable<String, Object> value) {
			this.value = value;
		}

		@Override
		public final void run() {
			waitForDevice();
			sendCommandData(value);
		}
	}

	private final class BluetoothTaskJob implements Runnable {
		@Override
		public final void run() {
			waitForDevice();
			startBluetoothTask();
		}
	}

	private final class CommandTaskJob implements Runnable {
		@Override
		public final void run() {
			waitForDevice();
			startCommandTask();
		}
	}

	private final class SerialTaskJob implements Runnable {
		@Override
		public final void run() {
			waitForDevice();
			startSerialTask();
		}
	}

	private final class ResetKeyPadJob implements Runnable {
		@Override
		public final void run() {
			waitForDevice();
			resetKeyPad();
		}
	}

	private final class CardReadJob implements Runnable {
		@Override
		public final void run() {
			waitForDevice();
			startCardRead();
		}
	}
}
