package com.bbpos.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.card.Session;
import com.bbpos.controller.BBDeviceController;
import com.bbpos.controller.Bluetooth4Callback;
import com.bbpos.controller.CheckCardModeSetting;
import com.bbpos.controller.EmvOption;
import com.bbpos.controller.EncryptionKeySourceSetting;
import com.bbpos.controller.EncryptionMethodSetting;
import com.bbpos.controller.EncryptionPaddingMethodSetting;
import com.bbpos.controller.KeyUsageSetting;
import com.bbpos.controller.SettingConverter;
import com.bbpos.controller.TransactionTypeSetting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class WisePadController {

	protected static final byte[] preamble = { (byte) 0xcc, (byte) 0x6d, (byte) 0x61, (byte) 0x1d };
	protected static byte[] prefixBytes = { 'C', 'B', '/', 'N', 'o', 'P', 'a' };
	// Currency code -> number of decimal places; codes not listed use 2
	protected static final Hashtable decimalPlacesByCurrency = new Hashtable();
	static {
		// Keys are four-character strings, so a lookup only hits when the code has been
		// zero-padded to four characters first, as startTransaction does; a code passed as "36"
		// misses until it becomes "0036". startTransaction rejects any code that has no entry
		// here.
		decimalPlacesByCurrency.put("0108", 0);
		decimalPlacesByCurrency.put("0152", 0);
		decimalPlacesByCurrency.put("0174", 0);
		decimalPlacesByCurrency.put("0262", 0);
		decimalPlacesByCurrency.put("0324", 0);
		decimalPlacesByCurrency.put("0352", 0);
		decimalPlacesByCurrency.put("0392", 0);
		decimalPlacesByCurrency.put("0410", 0);
		decimalPlacesByCurrency.put("0548", 0);
		decimalPlacesByCurrency.put("0600", 0);
		decimalPlacesByCurrency.put("0646", 0);
		decimalPlacesByCurrency.put("0704", 0);
		decimalPlacesByCurrency.put("0800", 0);
		decimalPlacesByCurrency.put("0940", 0);
		decimalPlacesByCurrency.put("0950", 0);
		decimalPlacesByCurrency.put("0952", 0);
		decimalPlacesByCurrency.put("0953", 0);
		decimalPlacesByCurrency.put("0974", 0);
		decimalPlacesByCurrency.put("0990", 0);

		decimalPlacesByCurrency.put("0008", 2);
		decimalPlacesByCurrency.put("0012", 2);
		decimalPlacesByCurrency.put("0032", 2);
		decimalPlacesByCurrency.put("0036", 2);
		decimalPlacesByCurrency.put("0044", 2);
		decimalPlacesByCurrency.put("0050", 2);
		decimalPlacesByCurrency.put("0051", 2);
		decimalPlacesByCurrency.put("0052", 2);
		decimalPlacesByCurrency.put("0060", 2);
		decimalPlacesByCurrency.put("0064", 2);
		decimalPlacesByCurrency.put("0068", 2);
		decimalPlacesByCurrency.put("0072", 2);
		decimalPlacesByCurrency.put("0084", 2);
		decimalPlacesByCurrency.put("0090", 2);
		decimalPlacesByCurrency.put("0096", 2);
		decimalPlacesByCurrency.put("0104", 2);
		decimalPlacesByCurrency.put("0116", 2);
		decimalPlacesByCurrency.put("0124", 2);
		decimalPlacesByCurrency.put("0132", 2);
		decimalPlacesByCurrency.put("0136", 2);
		decimalPlacesByCurrency.put("0144", 2);
		decimalPlacesByCurrency.put("0156", 2);
		decimalPlacesByCurrency.put("0170", 2);
		decimalPlacesByCurrency.put("0188", 2);
		decimalPlacesByCurrency.put("0191", 2);
		decimalPlacesByCurrency.put("0192", 2);
		decimalPlacesByCurrency.put("0203", 2);
		decimalPlacesByCurrency.put("0208", 2);
		decimalPlacesByCurrency.put("0214", 2);
		decimalPlacesByCurrency.put("0222", 2);
		decimalPlacesByCurrency.put("0230", 2);
		decimalPlacesByCurrency.put("0232", 2);
		decimalPlacesByCurrency.put("0238", 2);
		decimalPlacesByCurrency.put("0242", 2);
		decimalPlacesByCurrency.put("0270", 2);
		decimalPlacesByCurrency.put("0292", 2);
		decimalPlacesByCurrency.put("0320", 2);
		decimalPlacesByCurrency.put("0328", 2);
		decimalPlacesByCurrency.put("0332", 2);
		decimalPlacesByCurrency.put("0340", 2);
		decimalPlacesByCurrency.put("0344", 2);
		decimalPlacesByCurrency.put("0348", 2);
		decimalPlacesByCurrency.put("0356", 2);
		decimalPlacesByCurrency.put("0360", 2);
		decimalPlacesByCurrency.put("0364", 2);
		decimalPlacesByCurrency.put("0376", 2);
		decimalPlacesByCurrency.put("0388", 2);
		decimalPlacesByCurrency.put("0398", 2);
		decimalPlacesByCurrency.put("0404", 2);
		decimalPlacesByCurrency.put("0408", 2);
		decimalPlacesByCurrency.put("0417", 2);
		decimalPlacesByCurrency.put("0418", 2);
		decimalPlacesByCurrency.put("0422", 2);
		decimalPlacesByCurrency.put("0426", 2);
		decimalPlacesByCurrency.put("0428", 2);
		decimalPlacesByCurrency.put("0430", 2);
		decimalPlacesByCurrency.put("0440", 2);
		decimalPlacesByCurrency.put("0446", 2);
		decimalPlacesByCurrency.put("0454", 2);
		decimalPlacesByCurrency.put("0458", 2);
		decimalPlacesByCurrency.put("0462", 2);
		decimalPlacesByCurrency.put("0478", 2);
		decimalPlacesByCurrency.put("0480", 2);
		decimalPlacesByCurrency.put("0484", 2);
		decimalPlacesByCurrency.put("0496", 2);
		decimalPlacesByCurrency.put("0498", 2);
		decimalPlacesByCurrency.put("0504", 2);
		decimalPlacesByCurrency.put("0516", 2);
		decimalPlacesByCurrency.put("0524", 2);
		decimalPlacesByCurrency.put("0532", 2);
		decimalPlacesByCurrency.put("0533", 2);
		decimalPlacesByCurrency.put("0554", 2);
		decimalPlacesByCurrency.put("0558", 2);
		decimalPlacesByCurrency.put("0566", 2);
		decimalPlacesByCurrency.put("0578", 2);
		decimalPlacesByCurrency.put("0586", 2);
		decimalPlacesByCurrency.put("0590", 2);
		decimalPlacesByCurrency.put("0598", 2);
		decimalPlacesByCurrency.put("0604", 2);
		decimalPlacesByCurrency.put("0608", 2);
		decimalPlacesByCurrency.put("0634", 2);
		decimalPlacesByCurrency.put("0643", 2);
		decimalPlacesByCurrency.put("0654", 2);
		decimalPlacesByCurrency.put("0678", 2);
		decimalPlacesByCurrency.put("0682", 2);
		decimalPlacesByCurrency.put("0690", 2);
		decimalPlacesByCurrency.put("0694", 2);
		decimalPlacesByCurrency.put("0702", 2);
		decimalPlacesByCurrency.put("0706", 2);
		decimalPlacesByCurrency.put("0710", 2);
		decimalPlacesByCurrency.put("0728", 2);
		decimalPlacesByCurrency.put("0748", 2);
		decimalPlacesByCurrency.put("0752", 2);
		decimalPlacesByCurrency.put("0756", 2);
		decimalPlacesByCurrency.put("0760", 2);
		decimalPlacesByCurrency.put("0764", 2);
		decimalPlacesByCurrency.put("0776", 2);
		decimalPlacesByCurrency.put("0780", 2);
		decimalPlacesByCurrency.put("0784", 2);
		decimalPlacesByCurrency.put("0807", 2);
		decimalPlacesByCurrency.put("0818", 2);
		decimalPlacesByCurrency.put("0826", 2);
		decimalPlacesByCurrency.put("0834", 2);
		decimalPlacesByCurrency.put("0840", 2);
		decimalPlacesByCurrency.put("0858", 2);
		decimalPlacesByCurrency.put("0860", 2);
		decimalPlacesByCurrency.put("0882", 2);
		decimalPlacesByCurrency.put("0886", 2);
		decimalPlacesByCurrency.put("0901", 2);
		decimalPlacesByCurrency.put("0931", 2);
		decimalPlacesByCurrency.put("0932", 2);
		decimalPlacesByCurrency.put("0934", 2);
		decimalPlacesByCurrency.put("0936", 2);
		decimalPlacesByCurrency.put("0937", 2);
		decimalPlacesByCurrency.put("0938", 2);
		decimalPlacesByCurrency.put("0941", 2);
		decimalPlacesByCurrency.put("0943", 2);
		decimalPlacesByCurrency.put("0944", 2);
		decimalPlacesByCurrency.put("0946", 2);
		decimalPlacesByCurrency.put("0947", 2);
		decimalPlacesByCurrency.put("0948", 2);
		decimalPlacesByCurrency.put("0949", 2);
		decimalPlacesByCurrency.put("0951", 2);
		decimalPlacesByCurrency.put("0967", 2);
		decimalPlacesByCurrency.put("0968", 2);
		decimalPlacesByCurrency.put("0969", 2);
		decimalPlacesByCurrency.put("0970", 2);
		decimalPlacesByCurrency.put("0971", 2);
		decimalPlacesByCurrency.put("0972", 2);
		decimalPlacesByCurrency.put("0973", 2);
		decimalPlacesByCurrency.put("0975", 2);
		decimalPlacesByCurrency.put("0976", 2);
		decimalPlacesByCurrency.put("0977", 2);
		decimalPlacesByCurrency.put("0978", 2);
		decimalPlacesByCurrency.put("0979", 2);
		decimalPlacesByCurrency.put("0980", 2);
		decimalPlacesByCurrency.put("0981", 2);
		decimalPlacesByCurrency.put("0984", 2);
		decimalPlacesByCurrency.put("0985", 2);
		decimalPlacesByCurrency.put("0986", 2);
		decimalPlacesByCurrency.put("0997", 2);
		decimalPlacesByCurrency.put("0998", 2);

		decimalPlacesByCurrency.put("0048", 3);
		decimalPlacesByCurrency.put("0368", 3);
		decimalPlacesByCurrency.put("0400", 3);
		decimalPlacesByCurrency.put("0414", 3);
		decimalPlacesByCurrency.put("0434", 3);
		decimalPlacesByCurrency.put("0512", 3);
		decimalPlacesByCurrency.put("0788", 3);
	}

	/**
	 * Current transport. It leaves NONE only through the start methods or setMode, and returns to
	 * NONE on stop or disconnect; sendCommand uses it to pick the controller that gets each
	 * command.
	 */
	private static BluetoothVersion mode;
	/**
	 * Cleared each time a Packet is sent and each time a status response arrives, and set again
	 * only when handleResponse starts a resend.
	 */
	protected static boolean waitingForResponse = false;
	/**
	 * Chooses whether a reply to command 92 is reported through notifyBooleanE or notifyBooleanF.
	 */
	protected static boolean useSerialProtocol;
	/**
	 * Created with the no-argument Handler constructor when the class loads, so it is bound to the
	 * Looper of whichever thread first loads the class; that thread must have a Looper, and every
	 * posted task runs on it.
	 */
	static Handler handler = new Handler();
	/**
	 * Static, so getInstance replaces it on each call and the most recent listener receives every
	 * callback.
	 */
	protected static WisePadControllerListener listener;
	protected static byte[] pendingBytes = null;
	/**
	 * Used only while connected is true; close sets it to null.
	 */
	protected static BBDeviceController protocolController;
	/**
	 * Selects between the protocolController path and the raw Packet path in the public methods,
	 * and notifyTable reports it to the OTA controller as "isNewProtocol".
	 */
	protected static boolean connected = false;

	private static int counter = 0;
	/**
	 * While true, sendPacket and handleResponse discard everything they receive; sending any
	 * Packet through sendCommand clears it.
	 */
	private static boolean ignoreResponses = false;
	/**
	 * Size of the last list passed to notifyList.
	 */
	private static int itemCount = -1;
	private static AudioController audioController;
	private static AudioState audioState;
	/**
	 * Set by retryTransaction when the device asks for transaction data before startTransaction
	 * has stored any, so that the next startTransaction sends the data at once instead of opening
	 * with command 124.
	 */
	private static boolean amountPending = false;
	/**
	 * Transaction data stored by startTransaction and read by sendTransactionCommand;
	 * resetTransactionState puts them back to these same starting values.
	 */
	private static String amountText = "0", cashbackText = "0", currencyText = "";
	private static TransactionType transactionTypeValue = null;
	private static CurrencyCharacter[] currencyCharacters = null;
	/**
	 * When true and currency characters were given, sendTransactionCommand appends the
	 * decimal-place count and the character bytes to the transaction payload.
	 */
	protected static boolean useOnlineFlag = false;

	static Context context;
	static ProtocolVersion bluetoothController;
	/**
	 * Bytes from the most recent sendEncryptedData or sendHexData call; sendPendingData cuts one
	 * block out of them at the position blockIndex sets.
	 */
	static byte[] dataBuffer;
	static int blockIndex = 0;
	protected static boolean useNewFlag = false;
	/**
	 * Receives every incoming data packet through sendPacket and is reset before most commands
	 * that start a new exchange.
	 */
	private static ResponseHandler sessionManager;
	/**
	 * Singleton created by getInstance and never replaced afterwards.
	 */
	protected static WisePadController instance;
	/**
	 * Selects which of the two boolean-and-message tasks notifyBooleanMessage posts.
	 */
	static boolean useAlternateHandler;
	/**
	 * When true, notifyTable sends tables to the OTA controller instead of the listener;
	 * startCheckCardDefault clears it.
	 */
	private static boolean otaEnabled = false;
	private static boolean debugEnabled = false;
	protected static boolean flagO = false;
	/**
	 * Both values are set once by the second static block from the phone model; keyType is the
	 * first payload byte of most start commands sent on the raw Packet path.
	 */
	protected static int keyLength;
	protected static byte keyType;

	/**
	 * Private so that getInstance is the only way to build the object. It writes the static
	 * context and listener through this, links HexUtil back to this instance, and builds the
	 * response handler and Bluetooth controller, both of which keep a reference to this instance.
	 */
	private WisePadController(Context context, WisePadControllerListener listener) {
		this.context = context;
		this.listener = listener;
		Session.init();
		HexUtil.controller = this;
		sessionManager = new ResponseHandler(this);
		bluetoothController = new ProtocolVersion(context, this);
		mode = BluetoothVersion.NONE;
	}

	static {
		// True when Build.MODEL matches one of these model strings exactly, ignoring case; it only
		// affects which keyType value the block picks further down.
		boolean largePacketDevice = Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("LG-P920") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB525")
				|| Build.MODEL.equalsIgnoreCase("ME722")
				|| Build.MODEL.equalsIgnoreCase("MT870")
				|| Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("XT882")
				|| Build.MODEL.equalsIgnoreCase("ME600")
				|| Build.MODEL.equalsIgnoreCase("HTC T528w")
				|| Build.MODEL.equalsIgnoreCase("milestone")
				|| Build.MODEL.equalsIgnoreCase("MB855")
				|| Build.MODEL.equalsIgnoreCase("DROID RAZR HD")
				|| Build.MODEL.equalsIgnoreCase("MT680")
				|| Build.MODEL.equalsIgnoreCase("GT-P3110")
				|| Build.MODEL.equalsIgnoreCase("XT702")
				|| Build.MODEL.equalsIgnoreCase("ST25i")
				|| Build.MODEL.equalsIgnoreCase("Q10")
				|| Build.MODEL.equalsIgnoreCase("ME525+")
				|| Build.MODEL.equalsIgnoreCase("MB612")
				|| Build.MODEL.equalsIgnoreCase("XT1058")
				|| Build.MODEL.equalsIgnoreCase("DROID Pro")
				|| Build.MODEL.equalsIgnoreCase("DROID X2")
				|| Build.MODEL.equalsIgnoreCase("Motorola Electrify")
				|| Build.MODEL.equalsIgnoreCase("MT620");

		// Exact, case-insensitive model matches that select keyLength 2000; this list is tested
		// before the next one, so a model present in both gets 2000.
		boolean defaultSwipeModeDevice = Build.MODEL.equalsIgnoreCase("L39H")
				|| Build.MODEL.equalsIgnoreCase("C6902")
				|| Build.MODEL.equalsIgnoreCase("C6903")
				|| Build.MODEL.equalsIgnoreCase("C6906")
				|| Build.MODEL.equalsIgnoreCase("GT-I8268")
				|| Build.MODEL.equalsIgnoreCase("vivo S3") || Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("XT390") || Build.MODEL.equalsIgnoreCase("VS930 4G")
				|| Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("SCH-R680") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("Huawei-M835") || Build.MODEL.equalsIgnoreCase("VS840 4G")
				|| Build.MODEL.equalsIgnoreCase("LG-LS840")
				|| Build.MODEL.equalsIgnoreCase("LG-P999")
				|| Build.MODEL.equalsIgnoreCase("SCH-I200")
				|| Build.MODEL.equalsIgnoreCase("SGH-T769")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
				|| Build.MODEL.equalsIgnoreCase("YUSUN--W 800") || Build.MODEL.equalsIgnoreCase("ZTE-T U830") || Build.MODEL.equalsIgnoreCase("IM-A850K");

		// The earlier entries need an exact case-insensitive match; the later entries upper-case
		// Build.MODEL and only check that the string is contained, so a model name with extra text
		// before or after still counts.
		boolean defaultSwipeModeDeviceDisableTone = Build.MODEL.equalsIgnoreCase("Lenovo A360") || Build.MODEL.equalsIgnoreCase("Lenovo A690") || Build.MODEL.equalsIgnoreCase("Lenovo A789") || Build.MODEL.equalsIgnoreCase("Lenovo A798T") || Build.MODEL.equalsIgnoreCase("Lenovo S720") || Build.MODEL.equalsIgnoreCase("Lenovo S880")
				|| Build.MODEL.equalsIgnoreCase("Nexus One") || Build.MODEL.equalsIgnoreCase("HTC One X") || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("TOOKY T1982") || Build.MODEL.equalsIgnoreCase("TOOKY T85") || Build.MODEL.equalsIgnoreCase("Hyundai H6") || Build.MODEL.equalsIgnoreCase("HUAWEI T8951")
				|| Build.MODEL.equalsIgnoreCase("R801") || Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("MI 1SC") || Build.MODEL.equalsIgnoreCase("MI-One Plus") || Build.MODEL.equalsIgnoreCase("MI 2") || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("LG-LS970")
				|| Build.MODEL.equalsIgnoreCase("LG-E975")
				|| Build.MODEL.equalsIgnoreCase("ST25i") || Build.MODEL.equalsIgnoreCase("LT22i")
				|| Build.MODEL.equalsIgnoreCase("K-Touch W619") || Build.MODEL.equalsIgnoreCase("U705T") || Build.MODEL.equalsIgnoreCase("HTC One X+") || Build.MODEL.equalsIgnoreCase("C771")
				|| Build.MODEL.equalsIgnoreCase("ADR6400L") || Build.MODEL.equalsIgnoreCase("VS920 4G")
				|| Build.MODEL.equalsIgnoreCase("LG-E739")
				|| Build.MODEL.equalsIgnoreCase("LG-MS840") || Build.MODEL.equalsIgnoreCase("7260A") || Build.MODEL.equalsIgnoreCase("Lenovo P700i") || Build.MODEL.equalsIgnoreCase("R811")
				|| Build.MODEL.equalsIgnoreCase("GT-I9082i") || Build.MODEL.equalsIgnoreCase("R821T") || Build.MODEL.equalsIgnoreCase("2013022")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A750") || Build.MODEL.equalsIgnoreCase("H30-T00")
				|| Build.MODEL.equalsIgnoreCase("HTC S720t") || Build.MODEL.equalsIgnoreCase("GT-I9082") || Build.MODEL.equalsIgnoreCase("S36h")
				|| Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") || Build.MODEL.equalsIgnoreCase("SM-N9009")
				|| Build.MODEL.equalsIgnoreCase("SM-N9005")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905");

		// keyLength is 2000, 4000 or 7350, decided by the first list the model falls in. A model
		// present in the first swipe list and in the large-packet list gets keyLength 2000 and
		// therefore keyType 3, while a model on neither swipe list gets 7350 and keyType 16 or 17.
		if (defaultSwipeModeDevice) {
			keyLength = 2000;
		} else if (defaultSwipeModeDeviceDisableTone) {
			keyLength = 4000;
		} else {
			keyLength = 7350;
		}

		// keyType comes from two inputs, the large-packet flag and keyLength: large-packet models
		// get 3, 1 or 17 and all other models get 2, 0 or 16, in keyLength order 2000, 4000,
		// other. Example: a model on the large-packet list and on the tone list gives keyLength
		// 4000 and therefore keyType 1.
		if (largePacketDevice) {
			if (keyLength == 2000) {
				keyType = 3;
			} else if (keyLength == 4000) {
				keyType = 1;
			} else {
				keyType = 17;
			}
		} else {
			if (keyLength == 2000) {
				keyType = 2;
			} else if (keyLength == 4000) {
				keyType = 0;
			} else {
				keyType = 16;
			}
		}
	}

	/**
	 * While connected it delegates. Otherwise, in audio mode it refuses while the audio link is
	 * not ready, clears the session and sends command 10 with the single byte 0xFE. A false from
	 * sendCommand is reported as DEVICE_BUSY.
	 */
	public static void resetKeyPad() {
		if (connected) {
			protocolController.resetKeyPad();
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			sessionManager.reset();
			if (!sendCommand(new Packet((byte) 10, new byte[] { (byte) 0xFE }))) {
				notifyFailure(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Unlike the start methods, the raw path here does not reset sessionManager before sending
	 * command 12 with a zero byte, so whatever exchange is in progress keeps its session state.
	 */
	public static void cancelCheckCard() {
		if (connected) {
			protocolController.startSerialTask();
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			if (!sendCommand(new Packet((byte) 12, new byte[] { 0x00 }))) {
				notifyFailure(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Public read of the transport state; getModeValue returns the same field to package code.
	 */
	public static BluetoothVersion getMode() {
		return mode;
	}

	/**
	 * Starts only from NONE and sets the mode before starting the controller, so a second call
	 * reports BTV2_ALREADY_STARTED. Any other active mode is reported as
	 * INVALID_FUNCTION_IN_CURRENT_MODE and leaves the mode unchanged.
	 */
	public static void startBluetooth2() {
		if (mode == BluetoothVersion.NONE) {
			mode = BluetoothVersion.BLUETOOTH_2;
			bluetoothController.startBluetooth2();
		} else if (mode == BluetoothVersion.AUDIO) {
			notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (mode == BluetoothVersion.BLUETOOTH_2) {
			notifyFailure(ErrorCode.BTV2_ALREADY_STARTED, "");
		} else if (mode == BluetoothVersion.BLUETOOTH_4) {
			notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (mode == BluetoothVersion.SERIAL) {
			notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Only valid in BLUETOOTH_2 mode; while connected it first calls protocolController, then
	 * stops the controller and returns to NONE. Calling it in NONE reports COMM_LINK_UNINITIALIZED
	 * rather than an invalid-mode error.
	 */
	public static void stopBluetooth2() {
		if (mode == BluetoothVersion.BLUETOOTH_2) {
			if (connected) {
				protocolController.startBluetoothScan();
			}
			bluetoothController.stopBluetooth2();
			mode = BluetoothVersion.NONE;
		} else {
			if (mode == BluetoothVersion.AUDIO) {
				notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (mode == BluetoothVersion.BLUETOOTH_4) {
				notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (mode == BluetoothVersion.SERIAL) {
				notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else {
				notifyFailure(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			}
		}
	}

	/**
	 * In BLUETOOTH_4 mode it still needs API level 18 and the Bluetooth LE system feature; without
	 * them it reports BTV4_NOT_SUPPORTED and the mode stays BLUETOOTH_4.
	 */
	public static void stopBluetooth4() {
		if (mode == BluetoothVersion.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (connected) {
					protocolController.stopBluetoothScan();
				}
				bluetoothController.stopBluetooth4();
				mode = BluetoothVersion.NONE;
			} else {
				notifyFailure(ErrorCode.BTV4_NOT_SUPPORTED, "");
			}
		} else {
			if (mode == BluetoothVersion.AUDIO) {
				notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (mode == BluetoothVersion.BLUETOOTH_2) {
				notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (mode == BluetoothVersion.SERIAL) {
				notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else {
				notifyFailure(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			}
		}
	}

	/**
	 * Builds the payload of command 4 from the stored transaction fields: amount, cashback,
	 * currency code and a transaction-type byte, with an optional currency-display tail. It is
	 * reached from startTransaction when amountPending is set and from retryTransaction once data
	 * is stored, and it clears both the pending flag and the stored fields afterwards.
	 */
	private static void sendTransactionCommand() {
		String amountStr = amountText;
		String cashbackAmountStr = cashbackText;
		String currencyCode = currencyText;
		TransactionType transactionType = transactionTypeValue;

		int currencyDecimalPlaces;
		if (decimalPlacesByCurrency.containsKey(currencyCode)) {
			currencyDecimalPlaces = ((Integer) decimalPlacesByCurrency.get(currencyCode)).intValue();
		} else {
			currencyDecimalPlaces = 2;
		}

		// Splits at the first dot; "25" has no dot and gives an integer part "25" with an empty
		// fraction, while "12.5" gives "12" and "5".
		int index = amountStr.indexOf(".");
		String[] amount = new String[2];
		if (index != -1) {
			amount[0] = amountStr.substring(0, index);
			amount[1] = amountStr.substring(index + 1);
		} else {
			amount[0] = amountStr;
			amount[1] = "";
		}

		// Pads the integer part on the left and the fraction on the right so the two add up to
		// exactly 12 digits. With 2 decimal places, "12.5" becomes "0000000012" plus "50", that is
		// "000000001250"; with 0 places, "25" becomes "000000000025".
		while (amount[0].length() < 12 - currencyDecimalPlaces) {
			amount[0] = "0" + amount[0];
		}
		while (amount[1].length() < currencyDecimalPlaces) {
			amount[1] = amount[1] + "0";
		}
		byte[] amountBytes = HexUtil.hexToBytes(amount[0] + amount[1]);

		index = cashbackAmountStr.indexOf(".");
		String[] cashbackAmount = new String[2];
		if (index != -1) {
			cashbackAmount[0] = cashbackAmountStr.substring(0, index);
			cashbackAmount[1] = cashbackAmountStr.substring(index + 1);
		} else {
			cashbackAmount[0] = cashbackAmountStr;
			cashbackAmount[1] = "";
		}

		while (cashbackAmount[0].length() < 12 - currencyDecimalPlaces) {
			cashbackAmount[0] = "0" + cashbackAmount[0];
		}
		while (cashbackAmount[1].length() < currencyDecimalPlaces) {
			cashbackAmount[1] = cashbackAmount[1] + "0";
		}
		byte[] cashbackAmountBytes = HexUtil.hexToBytes(cashbackAmount[0] + cashbackAmount[1]);

		// Every type except INQUIRY writes amount bytes, cashback bytes, the currency code bytes
		// and then one type byte; only that last byte differs between these branches.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] currencyCodeBytes = HexUtil.hexToBytes(currencyCode);

		if (transactionType == TransactionType.GOODS) {
			os.write(amountBytes, 0, amountBytes.length);
			os.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			os.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			os.write(0x04);
		} else if (transactionType == TransactionType.SERVICES) {
			os.write(amountBytes, 0, amountBytes.length);
			os.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			os.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			os.write(0x08);
		} else if (transactionType == TransactionType.CASHBACK) {
			os.write(amountBytes, 0, amountBytes.length);
			os.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			os.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			os.write(0x02);
		} else if (transactionType == TransactionType.INQUIRY) {
			// INQUIRY ignores the stored amounts and sends two runs of six zero bytes in their
			// place.
			os.write(new byte[6], 0, 6);
			os.write(new byte[6], 0, 6);
			os.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			os.write(0x06);
		} else if (transactionType == TransactionType.TRANSFER) {
			os.write(amountBytes, 0, amountBytes.length);
			os.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			os.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			os.write(0x10);
		} else if (transactionType == TransactionType.PAYMENT) {
			os.write(amountBytes, 0, amountBytes.length);
			os.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			os.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			os.write(0x12);
		} else if (transactionType == TransactionType.REFUND) {
			os.write(amountBytes, 0, amountBytes.length);
			os.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			os.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			os.write(0x14);
		}

		// Tail layout: one byte for the decimal places, one byte for the number of characters,
		// then the bytes that CurrencyCharacterTable holds for each character, in array order.
		if (useOnlineFlag && currencyCharacters != null) {
			os.write((byte) currencyDecimalPlaces);
			os.write((byte) currencyCharacters.length);
			for (int i = 0; i < currencyCharacters.length; i++) {
				byte[] bytes = (byte[]) CurrencyCharacterTable.bytesByCharacter.get(currencyCharacters[i]);
				os.write(bytes, 0, bytes.length);
			}
		}

		// The send result is not checked, and the stored fields are cleared right after sending,
		// so a later retryTransaction finds no transaction type and posts RetryTransactionTask
		// again.
		sendCommand(new Packet((byte) 4, os.toByteArray()));
		amountPending = false;
		resetTransactionState();
	}

	/**
	 * Used by every raw-path operation that runs in audio mode while the audio link is not ready;
	 * the notice is posted instead of sending anything.
	 */
	private static void postAudioBusyNotice() {
		handler.post(new AudioBusyNoticeTask());
	}

	/**
	 * A null listener is rejected on every call, but context is only checked on the first call,
	 * because later calls reuse the existing instance and ignore the context passed in.
	 */
	public static WisePadController getInstance(Context context, WisePadControllerListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("WisePadControllerListener cannot be null");
		}

		if (instance == null) {
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}
			instance = new WisePadController(context, listener);
		}

		// Replaces the listener on every call, so the caller that called most recently receives
		// all callbacks.
		instance.listener = listener;
		return instance;
	}

	/**
	 * Despite its name this sends to the device: it queues a StatusPacket with the given value and
	 * a second byte of 0 through sendCommand.
	 */
	protected static void notifyByte(final byte value) {
		sendCommand(new StatusPacket(value, (byte) 0));
	}

	/**
	 * Like most notify methods below, it only wraps its arguments in a task and posts it on
	 * handler, so the listener is called later on the handler's thread and never from inside this
	 * call.
	 */
	protected static void notifyInt(final int value) {
		handler.post(new NotifyIntTask(value));
	}

	protected static void notifyIntBoolean(final int value, final boolean valueBoolean) {
		handler.post(new NotifyIntBooleanTask(value, valueBoolean));
	}

	protected static void notifyDevice(final BluetoothDevice device) {
		handler.post(new NotifyDeviceTask(device));
	}

	/**
	 * Starts only from NONE and only when API level 18 or later and the Bluetooth LE feature are
	 * present; otherwise the mode stays NONE and BTV4_NOT_SUPPORTED is reported.
	 */
	public static void startBluetooth4(Bluetooth4Callback callback) {
		if (mode == BluetoothVersion.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				mode = BluetoothVersion.BLUETOOTH_4;
				bluetoothController.startBluetooth4(callback);
			} else {
				notifyFailure(ErrorCode.BTV4_NOT_SUPPORTED, "");
			}
		} else if (mode == BluetoothVersion.AUDIO) {
			notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (mode == BluetoothVersion.BLUETOOTH_2) {
			notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (mode == BluetoothVersion.BLUETOOTH_4) {
			notifyFailure(ErrorCode.BTV4_ALREADY_STARTED, "");
		} else if (mode == BluetoothVersion.SERIAL) {
			notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	protected static void notifyBatteryLevel(final BatteryStatus batteryLevelValue) {
		handler.post(new NotifyBatteryLevelTask(batteryLevelValue));
	}

	protected static void notifyCheckCardMode(final CheckCardMode checkCardModeValue) {
		handler.post(new NotifyCheckCardModeTask(checkCardModeValue));
	}

	/**
	 * Same as notifyErrorWithData with no TLV table.
	 */
	protected static void notifyError(final SwipeStatus errorStateValue) {
		notifyErrorWithData(errorStateValue, null);
	}

	protected static void notifyErrorWithMessage(final SwipeStatus errorStateValue, final String message) {
		handler.post(new NotifyErrorWithMessageTask(errorStateValue, message));
	}

	protected static void notifyErrorWithData(final SwipeStatus errorStateValue, final Hashtable tlvList) {
		handler.post(new NotifyErrorWithDataTask(errorStateValue, tlvList));
	}

	/**
	 * Lets package code change the transport state without running any of the start or stop
	 * checks.
	 */
	protected static void setMode(BluetoothVersion newMode) {
		mode = newMode;
	}

	protected static void notifyStatus(final DisplayMessage displayMessageValue) {
		handler.post(new NotifyStatusTask(displayMessageValue));
	}

	/**
	 * Before posting to the listener, the error codes for a communication, CRC, busy,
	 * invalid-input, unknown, command-not-available or timeout failure are also passed to the OTA
	 * controller as a finished result, the last two with a message. Any Throwable from getting or
	 * calling the OTA controller is swallowed, so the listener is told of the failure either way.
	 */
	protected static void notifyFailure(final ErrorCode errorStateValue, final String message) {
		if (errorStateValue == ErrorCode.COMM_ERROR || errorStateValue == ErrorCode.CRC_ERROR || errorStateValue == ErrorCode.DEVICE_BUSY || errorStateValue == ErrorCode.INPUT_INVALID || errorStateValue == ErrorCode.UNKNOWN) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable t) {
			}
		}
		if (errorStateValue == ErrorCode.CMD_NOT_AVAILABLE) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
			} catch (Throwable t) {
			}
		}
		if (errorStateValue == ErrorCode.TIMEOUT) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
			} catch (Throwable t) {
			}
		}
		handler.post(new NotifyFailureTask(errorStateValue, message));
	}

	protected static void notifyResult(final PinTextResult pinTextResultValue, final String message) {
		handler.post(new NotifyResultTask(pinTextResultValue, message));
	}

	protected static void notifyTransactionResult(final PinResult transactionResultValue, final Hashtable tlvList) {
		handler.post(new NotifyTransactionResultTask(transactionResultValue, tlvList));
	}

	protected static void notifyEvent(final InputType pinEntrySourceValue) {
		handler.post(new NotifyEventTask(pinEntrySourceValue));
	}

	protected static void notifyCardData(final OperationResult sweepValue) {
		handler.post(new NotifyCardDataTask(sweepValue));
	}

	protected static void notifyPinResult(final OperationResult pinResultValue) {
		notifyPinResultWithMessage(pinResultValue, "");
	}

	protected static void notifyPinResultWithMessage(final OperationResult pinResultValue, final String message) {
		handler.post(new NotifyPinResultTask(pinResultValue, message));
	}

	protected static void notifyCardInfo(final SettingStatus cardDataValue) {
		handler.post(new NotifyCardInfoTask(cardDataValue));
	}

	protected static void notifyCardInfoWithMessage(final SettingStatus cardDataValue, final String message) {
		handler.post(new NotifyCardInfoWithMessageTask(cardDataValue, message));
	}

	protected static void notifyDataWithTable(final TransactionResult dataValue, final Hashtable tlv) {
		handler.post(new NotifyDataWithTableTask(dataValue, tlv));
	}

	/**
	 * Entry point for incoming data packets. Unless responses are being ignored, it resets the
	 * active transport when the packet's command differs from the session's last command or its
	 * status is 0, and then always passes the packet to sessionManager.
	 */
	protected static void sendPacket(Packet packet) {
		if (ignoreResponses) {
			return;
		}

		// A packet that repeats the last command with a non-zero status leaves the transport state
		// alone, so a multi-packet reply is not reset halfway.
		if (sessionManager.getLastCommand() != packet.getCommand() || packet.getStatus() == 0) {
			if (mode == BluetoothVersion.AUDIO) {
				audioController.reset();
			} else if (mode == BluetoothVersion.BLUETOOTH_2 || mode == BluetoothVersion.BLUETOOTH_4) {
				bluetoothController.reset();
			}
		}
		sessionManager.handleMessage(packet);
	}

	/**
	 * Handles a status reply to a sent command by its status byte: 0xF0 or 0xF2 resends, 0xF1
	 * means the command is not available, 0xF3 is a timeout, 0xF4 is dropped, 0xF5 and 0xF6 warn
	 * about the battery, and any other status counts as success.
	 */
	protected static void handleResponse(StatusPacket packet) {
		// Cleared before the ignore check, so even an ignored reply ends the wait.
		waitingForResponse = false;
		if (ignoreResponses) {
			return;
		}

		// A resend keeps the exchange open by setting waitingForResponse again; audio resends in
		// place, while Bluetooth starts a new thread so the resend does not block the caller.
		if (packet.getStatus() == (byte) 0xf0 || packet.getStatus() == (byte) 0xf2) {
			waitingForResponse = true;
			if (mode == BluetoothVersion.AUDIO) {
				packet.getCommand();
				audioController.resend();
			} else if (mode == BluetoothVersion.BLUETOOTH_2 || mode == BluetoothVersion.BLUETOOTH_4) {
				new Thread(new ResendTask(bluetoothController)).start();
			}
		} else if (packet.getStatus() == (byte) 0xf1) {
			if (mode == BluetoothVersion.AUDIO) {
				if (audioController.getLastCommand() == packet.getCommand()) {
					// Command 126 is the one startCardRead sends, so an unavailable reply reports
					// false through notifyBoolean instead of a failure.
					if (packet.getCommand() == 126) {
						notifyBoolean(false);
					} else if (packet.getCommand() == 92) {
						if (useSerialProtocol) {
							notifyBooleanE(false);
						} else {
							notifyBooleanF(false);
						}
					} else {
						notifyFailure(ErrorCode.CMD_NOT_AVAILABLE, "");
					}
					audioController.handleResponse(packet);
				}
			} else if (mode == BluetoothVersion.BLUETOOTH_2 || mode == BluetoothVersion.BLUETOOTH_4) {
				// The Bluetooth branch matches against the controller's pending command code and,
				// unlike the audio branch, also treats command 80.
				if (bluetoothController.getPendingCommandCode() == packet.getCommand()) {
					if (packet.getCommand() == 126) {
						notifyBoolean(false);
					} else if (packet.getCommand() == 92) {
						if (useSerialProtocol) {
							notifyBooleanE(false);
						} else {
							notifyBooleanF(false);
						}
					} else if (packet.getCommand() == 80) {
						if (mode == BluetoothVersion.BLUETOOTH_2) {
							notifyDevice(ProtocolVersion.connectedDevice);
						} else if (mode == BluetoothVersion.BLUETOOTH_4) {
							notifyEmptyH();
						}
					} else {
						notifyFailure(ErrorCode.CMD_NOT_AVAILABLE, "");
					}
					// The acknowledgement follows the notification, so the listener task is
					// already posted when the Bluetooth controller moves on.
					bluetoothController.handleAck(packet);
				}
			}
		} else if (packet.getStatus() == (byte) 0xf3) {
			notifyFailure(ErrorCode.TIMEOUT, "");
			if (mode == BluetoothVersion.AUDIO) {
				audioController.handleResponse(packet);
			} else if (mode == BluetoothVersion.BLUETOOTH_2 || mode == BluetoothVersion.BLUETOOTH_4) {
				bluetoothController.handleAck(packet);
			}
		} else if (packet.getStatus() != (byte) 0xf4) {
			// status 0xf4 is ignored
			if (packet.getStatus() == (byte) 0xf5) {
				// Status 0xF5 gives the same positive results for commands 126 and 92 as a normal
				// success, and also reports a low battery.
				if (packet.getCommand() == 126) {
					notifyBoolean(true);
				} else if (packet.getCommand() == 92) {
					if (useSerialProtocol) {
						notifyBooleanE(true);
					} else {
						notifyBooleanF(true);
					}
				}
				notifyBatteryLevel(BatteryStatus.LOW);

				if (mode == BluetoothVersion.AUDIO) {
					audioController.handleResponse(packet);
				} else if (mode == BluetoothVersion.BLUETOOTH_2 || mode == BluetoothVersion.BLUETOOTH_4) {
					bluetoothController.handleAck(packet);
				}
			} else if (packet.getStatus() == (byte) 0xf6) {
				// A critically low battery reports only the battery level; unlike 0xF5, no
				// positive result is sent for commands 126 or 92.
				notifyBatteryLevel(BatteryStatus.CRITICALLY_LOW);
				if (mode == BluetoothVersion.AUDIO) {
					audioController.handleResponse(packet);
				} else if (mode == BluetoothVersion.BLUETOOTH_2 || mode == BluetoothVersion.BLUETOOTH_4) {
					bluetoothController.handleAck(packet);
				}
			} else {
				// Any other status is treated as success: a positive result is sent for commands
				// 126 and 92, and the transport is acknowledged.
				if (packet.getCommand() == 126) {
					notifyBoolean(true);
				} else if (packet.getCommand() == 92) {
					if (useSerialProtocol) {
						notifyBooleanE(true);
					} else {
						notifyBooleanF(true);
					}
				}

				if (mode == BluetoothVersion.AUDIO) {
					audioController.handleResponse(packet);
				} else if (mode == BluetoothVersion.BLUETOOTH_2 || mode == BluetoothVersion.BLUETOOTH_4) {
					bluetoothController.handleAck(packet);
				}
			}
		}
	}

	/**
	 * Flushes Session before posting the text, so any buffered session data is written first.
	 */
	protected static void notifyText(String text) {
		Session.flush();
		handler.post(new NotifyTextTask(text));
	}

	protected static void notifyList(final ArrayList list) {
		// Records the list size on the caller's thread before the task runs.
		itemCount = list.size();
		handler.post(new NotifyListTask(list));
	}

	protected static void notifyTable(final Hashtable table) {
		// With otaEnabled set, the table gains an "isNewProtocol" entry holding the connected flag
		// as text and goes to the OTA controller instead of the listener; any failure on that
		// route is reported as UNKNOWN.
		if (otaEnabled) {
			try {
				table.put("isNewProtocol", "" + connected);
				BBDeviceOTAController.getInstance(null, null).internalFunction2(table);
			} catch (Throwable t) {
				notifyFailure(ErrorCode.UNKNOWN, "");
			}
		} else {
			handler.post(new NotifyTableTask(table));
		}
	}

	protected static void notifyItems(final List data) {
		handler.post(new NotifyItemsTask(data));
	}

	protected static void notifyBoolean(final boolean valueBoolean) {
		handler.post(new NotifyBooleanTask(valueBoolean));
	}

	protected static void notifyBooleanWithMessage(final boolean valueBoolean, final String message) {
		handler.post(new NotifyBooleanWithMessageTask(valueBoolean, message));
	}

	protected static void notifyBooleanStringInt(final boolean valueBoolean, final String tag, final int value) {
		handler.post(new NotifyBooleanStringIntTask(valueBoolean, tag, value));
	}

	protected static void notifyBooleanStringStringInt(final boolean valueBoolean, final String string1, final String string2, final int value) {
		handler.post(new NotifyBooleanStringStringIntTask(valueBoolean, string1, string2, value));
	}

	protected static void notifyBooleanTable(final boolean valueBoolean, final Hashtable tlv) {
		handler.post(new NotifyBooleanTableTask(valueBoolean, tlv));
	}

	protected static void notifyStrings(final String[] strings) {
		handler.post(new NotifyStringsTask(strings));
	}

	/**
	 * Routes a command to the transport chosen by mode and returns that transport's result. With
	 * no audio or Bluetooth mode it reports COMM_LINK_UNINITIALIZED and still returns true, so
	 * callers do not also report DEVICE_BUSY.
	 */
	protected static boolean sendCommand(final Command command) {
		boolean sendSuccess = true;
		// Only a Packet reopens response handling; any other Command is sent without clearing
		// ignoreResponses or waitingForResponse.
		if (command instanceof Packet) {
			ignoreResponses = false;
			waitingForResponse = false;
		}
		if (mode == BluetoothVersion.AUDIO) {
			sendSuccess = audioController.send(command);
		} else if (mode == BluetoothVersion.BLUETOOTH_2 || mode == BluetoothVersion.BLUETOOTH_4) {
			sendSuccess = bluetoothController.enqueueCommand(command);
		} else {
			notifyFailure(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		}
		return sendSuccess;
	}

	/**
	 * Returns true when the request was accepted or queued and false after reporting invalid
	 * input. On the raw path it does not always send data at once: it stores the transaction and
	 * either sends it straight away (when amountPending) or sends command 124 so the device can
	 * ask for it through retryTransaction.
	 */
	public static boolean startTransaction(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
		// The connected path skips all the local format checks and passes the raw strings on; only
		// the transaction type is converted, and it is rejected when SettingConverter gives null.
		if (connected) {
			Hashtable data = new Hashtable();
			data.put("amount", amount);
			data.put("cashbackAmount", cashbackAmount);
			data.put("currencyCode", currencyCode);
			TransactionTypeSetting t = SettingConverter.convertTransactionType(transactionType);
			if (t == null) {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return false;
			} else {
				data.put("transactionType", t);
				if (currencyCharacters != null) {
					data.put("currencyCharacters", SettingConverter.convertCurrencyCharacters(currencyCharacters));
				}
				return protocolController.startTransaction(data);
			}
		} else {
			// In audio mode with the link not ready this returns true even though nothing was
			// stored or sent; the busy notice is the only signal.
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return true;
			}
			// Null or empty amounts count as zero, so a GOODS sale with an empty amount later
			// fails the check that the amount is above zero.
			if (amount == null || amount.equals("")) {
				amount = "0";
			}
			if (cashbackAmount == null || cashbackAmount.equals("")) {
				cashbackAmount = "0";
			}
			// Accepts a comma as the decimal separator: "1,50" becomes "1.50" before the format
			// check.
			amount = amount.replaceAll(",", ".");
			cashbackAmount = cashbackAmount.replaceAll(",", ".");
			// Left-pads the code to four characters so it matches the keys of
			// decimalPlacesByCurrency; "36" becomes "0036". A code longer than four characters is
			// not shortened and fails the two-byte check below.
			while (currencyCode.length() < 4) {
				currencyCode = "0" + currencyCode;
			}
			try {
				// The padded code must convert to exactly two bytes; a conversion error is caught
				// and reported as invalid input too.
				if (HexUtil.hexToBytes(currencyCode).length != 2) {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return false;
				}
			} catch (Exception e) {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return false;
			}

			if (transactionType == null) {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return false;
			}

			// Only codes present in the table are accepted; the decimal-place count found here
			// shapes the amount format allowed below.
			if (decimalPlacesByCurrency.containsKey(currencyCode)) {
				int currencyDecimalPlaces = ((Integer) decimalPlacesByCurrency.get(currencyCode)).intValue();
				if (currencyCharacters != null) {
					// When currency characters are given there must be between one and three of
					// them.
					if (currencyCharacters.length <= 0 || currencyCharacters.length > 3) {
						notifyFailure(ErrorCode.INPUT_INVALID, "");
						return false;
					}
				}
				String amountRegex = "";
				if (currencyDecimalPlaces > 0) {
					// With 2 decimal places the pattern is one to ten digits with an optional dot
					// and one or two digits: "12.5" passes and "12.555" fails. With 0 places it is
					// one to twelve digits with no dot, so "12.5" fails.
					amountRegex = "\\d{1," + (12 - currencyDecimalPlaces) + "}(\\.\\d{1," + currencyDecimalPlaces + "})?";
				} else {
					amountRegex = "\\d{1,12}";
				}
				if (!Pattern.matches(amountRegex, amount)) {
					notifyFailure(ErrorCode.INPUT_INVALID_FORMAT, "");
					return false;
				}

				double amountDouble = Double.parseDouble(amount);

				if (!Pattern.matches(amountRegex, cashbackAmount)) {
					notifyFailure(ErrorCode.INPUT_INVALID_FORMAT, "");
					return false;
				}

				double cashbackAmountDouble = Double.parseDouble(cashbackAmount);

				// Sale-like types need an amount above zero and allow no cashback, CASHBACK needs
				// cashback above zero, and INQUIRY has no amount rule at all.
				if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES || transactionType == TransactionType.TRANSFER || transactionType == TransactionType.PAYMENT || transactionType == TransactionType.REFUND) {
					if (amountDouble <= 0) {
						notifyFailure(ErrorCode.INPUT_INVALID, "");
						return false;
					}
					if (cashbackAmountDouble > 0) {
						notifyFailure(ErrorCode.CASHBACK_NOT_SUPPORTED, "");
						return false;
					}
				} else if (transactionType == TransactionType.CASHBACK) {
					if (cashbackAmountDouble <= 0) {
						notifyFailure(ErrorCode.INPUT_INVALID, "");
						return false;
					}
				}

				// Zero values are reduced to "0" so, for example, "0.00" is stored as "0" and
				// later padded to twelve zero digits.
				if (amountDouble == 0) {
					amount = "0";
				}

				if (cashbackAmountDouble == 0) {
					cashbackAmount = "0";
				}

				// The stored values wait here until sendTransactionCommand sends them, either
				// right away or when the device asks for them later.
				amountText = amount;
				cashbackText = cashbackAmount;
				currencyText = currencyCode;
				transactionTypeValue = transactionType;
				WisePadController.currencyCharacters = currencyCharacters;

				// If the device already asked for the data, the payload goes out now; otherwise
				// command 124 with keyType starts the exchange and the stored values are sent
				// later from retryTransaction.
				if (amountPending) {
					sendTransactionCommand();
				} else {
					sessionManager.reset();
					if (!sendCommand(new Packet((byte) 124, new byte[] { keyType }))) {
						notifyFailure(ErrorCode.DEVICE_BUSY, "");
					}
				}

				return true;
			} else {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return false;
			}
		}
	}

	/**
	 * Package-level copy of getMode.
	 */
	protected static BluetoothVersion getModeValue() {
		return mode;
	}

	/**
	 * Also sends rather than notifies: a StatusPacket whose second byte is -14, which is 0xF2 as
	 * an unsigned byte.
	 */
	protected static void notifyByteAlt(final byte value) {
		sendCommand(new StatusPacket(value, (byte) -14));
	}

	/**
	 * Same mode checks as startBluetooth2, but it connects to the given device instead of calling
	 * the controller's start routine.
	 */
	public static void startBluetooth2Device(BluetoothDevice device) {
		if (mode == BluetoothVersion.NONE) {
			mode = BluetoothVersion.BLUETOOTH_2;
			bluetoothController.connect(device);
		} else if (mode == BluetoothVersion.AUDIO) {
			notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (mode == BluetoothVersion.BLUETOOTH_2) {
			notifyFailure(ErrorCode.BTV2_ALREADY_STARTED, "");
		} else if (mode == BluetoothVersion.BLUETOOTH_4) {
			notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (mode == BluetoothVersion.SERIAL) {
			notifyFailure(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Like notifyText, it flushes Session before posting, but it uses a different listener task.
	 */
	protected static void notifyTextAlt(final String message) {
		Session.flush();
		handler.post(new NotifyTextAltTask(message));
	}

	/**
	 * Public, unlike the other notify methods, so code outside the package can post a table to the
	 * listener.
	 */
	public static void notifyTableAlt(Hashtable table) {
		handler.post(new NotifyTableAltTask(table));
	}

	protected static void notifyBooleanAlt(final boolean b) {
		handler.post(new NotifyBooleanAltTask(b));
	}

	/**
	 * One entry point for both forms of the boolean-and-message callback; useAlternateHandler
	 * picks which task is posted.
	 */
	protected static void notifyBooleanMessage(boolean isSuccess, String message) {
		if (!useAlternateHandler) {
			handler.post(new NotifyBooleanMessageTask(isSuccess, message));
		} else {
			handler.post(new NotifyBooleanMessageAltTask(isSuccess, message));
		}
	}

	protected static void notifyStringsAlt(String[] result) {
		handler.post(new NotifyStringsAltTask(result));
	}

	/**
	 * Clears only the four stored transaction fields; amountPending and the stored currency
	 * characters keep their values.
	 */
	protected static void resetTransactionState() {
		amountText = "0";
		cashbackText = "0";
		transactionTypeValue = null;
		currencyText = "";
	}

	protected static void notifyStringC(final String value) {
		handler.post(new NotifyStringCTask(value));
	}

	protected static void notifyTableC(final Hashtable table) {
		handler.post(new NotifyTableCTask(table));
	}

	protected static void notifyBooleanC(final boolean value) {
		handler.post(new NotifyBooleanCTask(value));
	}

	protected static void notifyBooleanStringC(final boolean a, final String b) {
		handler.post(new NotifyBooleanStringCTask(a, b));
	}

	protected static void notifyStringD(final String value) {
		handler.post(new NotifyStringDTask(value));
	}

	protected static void notifyTableD(final Hashtable table) {
		handler.post(new NotifyTableDTask(table));
	}

	protected static void notifyBooleanD(final boolean value) {
		handler.post(new NotifyBooleanDTask(value));
	}

	protected static void notifyEmpty() {
		handler.post(new NotifyEmptyTask());
	}

	/**
	 * Flushes Session before posting, like notifyText.
	 */
	protected static void notifyStringE(String result) {

		Session.flush();
		handler.post(new NotifyStringETask(result));
	}

	/**
	 * The connected path builds a new table with only the recognised keys, converting
	 * checkCardMode and defaulting it to SWIPE_OR_INSERT. The raw path sends command 122 whose
	 * payload is keyType followed by a mode byte for SWIPE or INSERT only.
	 */
	public static void startCheckCard(Hashtable data) {
		if (connected) {
			Hashtable params = new Hashtable();
			// A value of the wrong type fails the cast, which is caught and reported as invalid
			// input; a value the converter cannot map is also rejected.
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return;
				}
				CheckCardModeSetting m = SettingConverter.convertCheckCardMode(checkCardMode);
				if (m == null) {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return;
				}
				params.put("checkCardMode", m);
			} else {
				params.put("checkCardMode", CheckCardModeSetting.SWIPE_OR_INSERT);
			}
			// The remaining keys are copied only when present, so the protocol controller uses its
			// own defaults for any that are missing.
			if (data.containsKey("checkCardTimeout")) {
				params.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("orderID")) {
				params.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				params.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("encPinKey")) {
				params.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				params.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				params.put("encMacKey", data.get("encMacKey"));
			}
			if (data.containsKey("amount")) {
				params.put("amount", data.get("amount"));
			}
			protocolController.checkCard(params);
		} else {
			// The cast runs before the audio-readiness check, so a wrong type is reported as
			// invalid input even while audio is busy; a missing key gives null and just leaves out
			// the mode byte.
			CheckCardMode checkCardMode;
			try {
				checkCardMode = (CheckCardMode) data.get("checkCardMode");
			} catch (Exception e) {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return;
			}
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			Packet packet;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Example: SWIPE gives the payload keyType then 0x02, INSERT gives keyType then 0x01,
			// and any other mode or null gives keyType alone, the same payload startSwipeOrInsert
			// sends.
			os.write(keyType);

			if (checkCardMode != null) {
			switch (checkCardMode) {
			case SWIPE: {
				os.write(0x02);
				break;
			}
			case INSERT: {
				os.write(0x01);
				break;
			}
			default:
				break;
			}
			}

			packet = new Packet((byte) 122, os.toByteArray());

			// The session is reset before sending so replies to the new command are not mixed with
			// the previous exchange.
			sessionManager.reset();
			if (!sendCommand(packet)) {
				notifyFailure(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}

	protected static void notifyBooleanE(final boolean value) {
		handler.post(new NotifyBooleanETask(value));
	}

	/**
	 * Tells the OTA controller the link ended, ignoring any Throwable, then clears connected and
	 * the mode, so the next operation needs a transport to be started again. amountPending is not
	 * cleared here.
	 */
	protected static void disconnect() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
		} catch (Throwable t) {
		}
		connected = false;
		mode = BluetoothVersion.NONE;

		resetTransactionState();
		handler.post(new NotifyDisconnectedTask());
	}

	protected static void notifyStringF(final String value) {
		handler.post(new NotifyStringFTask(value));
	}

	/**
	 * The connected path forwards only the random number and the timeout; the raw path sends
	 * command 112 with keyType and ignores the table.
	 */
	public static void startPinEntry(Hashtable data) {
		if (connected) {
			Hashtable params = new Hashtable();
			if (data.containsKey("randomNumber")) {
				params.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				params.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			protocolController.sendCommandData(params);
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			sessionManager.reset();
			if (!sendCommand(new Packet((byte) 112, new byte[] { keyType }))) {
				notifyFailure(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}

	protected static void notifyBooleanF(final boolean value) {
		handler.post(new NotifyBooleanFTask(value));
	}

	protected static void notifyGeneric() {
		handler.post(new NotifyGenericTask());
	}

	protected static void notifyStringG(String result) {
		handler.post(new NotifyStringGTask(result));
	}

	/**
	 * Accepts emvOption as an EmvStartOption, as null, or as the strings "", "START" or
	 * "START_WITH_FORCE_ONLINE"; anything else is reported as invalid input before any command is
	 * sent. The connected path converts every recognised key for protocolController, and the raw
	 * path sends only the option.
	 */
	public static void startEmvTransaction(Hashtable data) {
		if (connected) {
			Hashtable params = new Hashtable();
			EmvStartOption emvOption;

			// A missing key and the empty string both select START.
			if (data.get("emvOption") == null) {
				emvOption = EmvStartOption.START;
			} else if (data.get("emvOption") instanceof EmvStartOption) {
				emvOption = (EmvStartOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvStartOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvStartOption.START_WITH_FORCE_ONLINE;
				} else {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return;
				}
			} else {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return;
			}

			switch (emvOption) {
			case START: {
				params.put("emvOption", EmvOption.START);
				break;
			}
			case START_WITH_FORCE_ONLINE: {
				params.put("emvOption", EmvOption.START_WITH_FORCE_ONLINE);
				break;
			}
			default: {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return;
			}
			}

			if (data.containsKey("orderID")) {
				params.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				params.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("checkCardTimeout")) {
				params.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				params.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				params.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				params.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				params.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				params.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				params.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				params.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				params.put("currencyCode", data.get("currencyCode"));
			}
			// Unlike the plain keys, currency characters must be an array of CurrencyCharacter and
			// are converted before they are passed on.
			if (data.containsKey("currencyCharacters")) {
				Object object = data.get("currencyCharacters");
				if (!(object instanceof CurrencyCharacter[])) {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return;
				}
				params.put("currencyCharacters", SettingConverter.convertCurrencyCharacters((CurrencyCharacter[]) object));
			}
			if (data.containsKey("encPinKey")) {
				params.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				params.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				params.put("encMacKey", data.get("encMacKey"));
			}
			// A transaction type the converter cannot map stops the whole call with INPUT_INVALID
			// instead of being left out.
			if (data.containsKey("transactionType")) {
				TransactionType transactionType;
				try {
					transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return;
				}
				TransactionTypeSetting m = SettingConverter.convertTransactionType(transactionType);
				if (m == null) {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return;
				}
				params.put("transactionType", m);
			}
			if (data.containsKey("terminalTime")) {
				params.put("terminalTime", data.get("terminalTime"));
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return;
				}
				CheckCardModeSetting m = SettingConverter.convertCheckCardMode(checkCardMode);
				if (m == null) {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return;
				}
				params.put("checkCardMode", m);
			} else {
				params.put("checkCardMode", CheckCardModeSetting.INSERT); // default
																		// INSERT
			}
			if (data.containsKey("enableDisplayText")) {
				params.put("enableDisplayText", data.get("enableDisplayText"));
			}

			// Only reached when every conversion above succeeded.
			protocolController.startEmv(params);
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			// The session is reset before the option is checked, so an invalid option still clears
			// the session state.
			sessionManager.reset();
			EmvStartOption emvOption;

			if (data.get("emvOption") == null) {
				emvOption = EmvStartOption.START;
			} else if (data.get("emvOption") instanceof EmvStartOption) {
				emvOption = (EmvStartOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvStartOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvStartOption.START_WITH_FORCE_ONLINE;
				} else {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return;
				}
			} else {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return;
			}

			// Command -122, which is 0x86 as an unsigned byte, carries keyType and then 0x00 for
			// START or 0x01 for a forced online start.
			boolean sendSuccess = false;
			if (emvOption == EmvStartOption.START) {
				sendSuccess = sendCommand(new Packet((byte) -122, new byte[] { keyType, 0x00 }));
			} else if (emvOption == EmvStartOption.START_WITH_FORCE_ONLINE) {
				sendSuccess = sendCommand(new Packet((byte) -122, new byte[] { keyType, 0x01 }));
			} else {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return;
			}

			if (!sendSuccess) {
				notifyFailure(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * The connected path passes the flag to protocolController; the raw path encodes it in command
	 * 36.
	 */
	public static void setOnlineFlag(boolean useOnline) {
		if (connected) {
			protocolController.setAudioEnabled(useOnline);
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			boolean sendSuccess = false;
			// The payload byte is 0x00 when useOnline is true and 0x01 when it is false.
			if (useOnline) {
				sendSuccess = sendCommand(new Packet((byte) 36, new byte[1]));
			} else {
				sendSuccess = sendCommand(new Packet((byte) 36, new byte[] { 0x01 }));
			}
			if (!sendSuccess) {
				notifyFailure(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}

	protected static void notifyEmptyH() {
		handler.post(new NotifyEmptyHTask());
	}

	protected static void notifyStringH(final String value) {
		handler.post(new NotifyStringHTask(value));
	}

	protected static void notifyEmptyI() {
		handler.post(new NotifyEmptyITask());
	}

	/**
	 * The connected path passes the PIN block string through unchanged; the raw path converts it
	 * from hex and sends it as command 18.
	 */
	public static void startEncryptedPin(String pinBlock) {
		if (connected) {
			protocolController.sendCommand(pinBlock);
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			Packet packet;
			// A null PIN block is sent as command 18 with no payload rather than being rejected.
			if (pinBlock != null) {
				packet = new Packet((byte) 18, HexUtil.hexToBytes(pinBlock));
			} else {
				packet = new Packet((byte) 18, null);
			}

			if (!sendCommand(packet)) {
				notifyFailure(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}

	protected static void notifyEmptyJ() {
		handler.post(new NotifyEmptyJTask());
	}

	/**
	 * Decodes a TLV string into a table through TlvParser; it does not touch any controller state.
	 */
	public static Hashtable getTableFromString(String message) {
		return TlvParser.decodeTlv(message);
	}

	protected static void notifyEmptyK() {
		handler.post(new NotifyEmptyKTask());
	}

	protected static void notifyEmptyL() {
		handler.post(new NotifyEmptyLTask());
	}

	/**
	 * Called when the device asks for transaction data. If startTransaction has already stored a
	 * type, the data is sent now; if not, amountPending is set and a task is posted so the
	 * listener can supply the data, after which startTransaction sends it straight away.
	 */
	protected static void retryTransaction() {
		if (transactionTypeValue != null) {
			sendTransactionCommand();
		} else {
			amountPending = true;
			handler.post(new RetryTransactionTask());
		}
	}

	protected static void notifyEmptyN() {
		handler.post(new NotifyEmptyNTask());
	}

	protected static void notifyEmptyO() {
		handler.post(new NotifyEmptyOTask());
	}

	protected static void notifyEmptyP() {
		handler.post(new NotifyEmptyPTask());
	}

	protected static void notifyEmptyQ() {
		handler.post(new NotifyEmptyQTask());
	}

	protected static void notifyEmptyR() {
		handler.post(new NotifyEmptyRTask());
	}

	protected static void notifyEmptyS() {
		handler.post(new NotifyEmptySTask());
	}

	protected static void notifyEmptyT() {
		handler.post(new NotifyEmptyTTask());
	}

	/**
	 * Clears connected and resets the audio controller but leaves mode as it is, unlike
	 * disconnect.
	 */
	protected static void resetConnection() {
		connected = false;
		audioController.reset();
		handler.post(new ResetConnectionTask());
	}

	protected static void notifyEmptyV() {
		handler.post(new NotifyEmptyVTask());
	}

	/**
	 * On the raw path it sends command 8 with keyType and clears otaEnabled so that later tables
	 * go to the listener; its send result is not checked.
	 */
	public static void startCheckCardDefault() {
		if (connected) {
			protocolController.startUpdateMode();
		} else if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
			postAudioBusyNotice();
		} else {
			sessionManager.reset();
			otaEnabled = false;
			sendCommand(new Packet((byte) 8, new byte[] { keyType }));
		}
	}

	/**
	 * Clears the pending flag and all stored transaction fields before sending, so a late
	 * retryTransaction finds nothing to send and asks the listener again.
	 */
	public static void cancelTransaction() {
		if (connected) {
			protocolController.startBluetoothTask();
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			amountPending = false;
			amountText = "0";
			cashbackText = "0";
			currencyText = "";
			transactionTypeValue = null;
			// Uses the same command 4 as the transaction data, with the single byte 0xF4 as
			// payload.
			if (!sendCommand(new Packet((byte) 4, new byte[] { (byte) 0xF4 }))) {
				notifyFailure(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * The raw path sends command 122 with keyType alone, which matches startCheckCard with no
	 * mode.
	 */
	public static void startSwipeOrInsert() {
		if (connected) {
			Hashtable data = new Hashtable();
			data.put("checkCardMode", CheckCardModeSetting.SWIPE_OR_INSERT);
			protocolController.checkCard(data);
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			sessionManager.reset();
			if (!sendCommand(new Packet((byte) 122, new byte[] { keyType }))) {
				notifyFailure(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Sends command 126 with no payload; handleResponse reports its result through notifyBoolean.
	 */
	public static void startCardRead() {
		if (connected) {
			protocolController.startCardRead();
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			sessionManager.reset();
			if (!sendCommand(new Packet((byte) 126, null))) {
				notifyFailure(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Drops protocolController, marks the Bluetooth 2 controller inactive and posts the close
	 * task; connected is not changed here.
	 */
	protected final void close() {
		protocolController = null;
		if (mode == BluetoothVersion.BLUETOOTH_2) {
			bluetoothController.active = false;
		}
		handler.post(new CloseTask(this));
	}

	/**
	 * Sends one block of dataBuffer on a new thread. It reads blockIndex but does not advance it,
	 * so each call sends the block at the current index.
	 */
	protected final void sendPendingData() {
		int blockSize;
		// Bluetooth 4 blocks hold 80 bytes and all other transports 240.
		if (mode == BluetoothVersion.BLUETOOTH_4) {
			blockSize = 80;
		} else {
			blockSize = 240;
		}

		int length = blockSize;
		// Example with a 500-byte buffer and 240-byte blocks: index 0 and index 1 send 240 bytes
		// each, index 2 sends 500 - 480 = 20 bytes, and index 3 computes 500 - 720 = -220, so
		// nothing is sent.
		if (blockIndex * blockSize + blockSize > dataBuffer.length) {
			length = dataBuffer.length - blockIndex * blockSize;
		}
		// A length of zero or less means the buffer is used up, and the method sends nothing and
		// starts no thread.
		if (length > 0) {
			byte[] buffer = new byte[length];
			System.arraycopy(dataBuffer, blockIndex * blockSize, buffer, 0, length);
			final int l = length;
			final int r = blockSize;
			final byte[] d = buffer;
			// The session is reset before each block so its reply starts a fresh exchange.
			sessionManager.reset();
			new Thread(new SendBlockTask(this, r, d, l)).start();
		}
	}

	/**
	 * The connected path rewrites the caller's table in place, replacing each enum with the
	 * matching Setting value, and passes it to protocolController. The raw path needs a hex string
	 * under "data" and sends it in blocks through sendPendingData.
	 */
	public final void sendEncryptedData(Hashtable data) {
		if (connected) {
			try {
				if (data.containsKey("encryptionMethod")) {
					EncryptionMethod encryptionMethod = (EncryptionMethod) data.get("encryptionMethod");
					EncryptionMethodSetting m = null;
					if (encryptionMethod != null) {
						// The converter's ordinal table maps each enum constant to a case number
						// from 1 to 8; a number with no case leaves m null.
						switch (SettingConverter.encryptionMethodOrdinals()[encryptionMethod.ordinal()]) {
						case 1:
							m = EncryptionMethodSetting.TDES_ECB;
							break;
						case 2:
							m = EncryptionMethodSetting.TDES_CBC;
							break;
						case 3:
							m = EncryptionMethodSetting.AES_ECB;
							break;
						case 4:
							m = EncryptionMethodSetting.AES_CBC;
							break;
						case 5:
							m = EncryptionMethodSetting.MAC_ANSI_X9_9;
							break;
						case 6:
							m = EncryptionMethodSetting.MAC_ANSI_X9_19;
							break;
						case 7:
							m = EncryptionMethodSetting.MAC_METHOD_1;
							break;
						case 8:
							m = EncryptionMethodSetting.MAC_METHOD_2;
							break;
						}
					}
					// When m is null, Hashtable.put throws NullPointerException, which the catch
					// below reports as INPUT_INVALID, so an unmapped or null method stops the
					// request.
					data.put("encryptionMethod", m);
				}
				if (data.containsKey("encryptionKeySource")) {
					EncryptionKeySource encryptionKeySource = (EncryptionKeySource) data.get("encryptionKeySource");
					EncryptionKeySourceSetting m = null;
					if (encryptionKeySource != null) {
						switch (SettingConverter.keySourceOrdinals()[encryptionKeySource.ordinal()]) {
						case 1:
							m = EncryptionKeySourceSetting.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
							break;
						case 2:
							m = EncryptionKeySourceSetting.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
							break;
						case 3:
							m = EncryptionKeySourceSetting.BOTH;
							break;
						case 4:
							m = EncryptionKeySourceSetting.BY_SERVER_16_BYTES_WORKING_KEY;
							break;
						case 5:
							m = EncryptionKeySourceSetting.BY_SERVER_8_BYTES_WORKING_KEY;
							break;
						case 6:
							m = EncryptionKeySourceSetting.STORED_IN_DEVICE_16_BYTES_KEY;
							break;
						}
					}
					data.put("encryptionKeySource", m);
				}
				if (data.containsKey("encryptionPaddingMethod")) {
					EncryptionPaddingMethod encryptionPaddingMethod = (EncryptionPaddingMethod) data.get("encryptionPaddingMethod");
					EncryptionPaddingMethodSetting m = null;
					if (encryptionPaddingMethod != null) {
						switch (SettingConverter.paddingMethodOrdinals()[encryptionPaddingMethod.ordinal()]) {
						case 1:
							m = EncryptionPaddingMethodSetting.ZERO_PADDING;
							break;
						case 2:
							m = EncryptionPaddingMethodSetting.PKCS7;
							break;
						}
					}
					data.put("encryptionPaddingMethod", m);
				}
				if (data.containsKey("keyUsage")) {
					KeyUsage keyUsage = (KeyUsage) data.get("keyUsage");
					KeyUsageSetting m = null;
					if (keyUsage != null) {
						switch (SettingConverter.keyUsageOrdinals()[keyUsage.ordinal()]) {
						case 1:
							m = KeyUsageSetting.TEK;
							break;
						case 2:
							m = KeyUsageSetting.TAK;
							break;
						case 3:
							m = KeyUsageSetting.TPK;
							break;
						}
					}
					data.put("keyUsage", m);
				}
				// Only reached when every present key was converted to a non-null setting.
				protocolController.sendData(data);
			} catch (Exception e) {
				e.printStackTrace();
				notifyFailure(ErrorCode.INPUT_INVALID, "");
			}
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			// The session is reset before the input is checked, so a rejected request still clears
			// the session.
			sessionManager.reset();
			String message;
			if (!data.containsKey("data")) {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return;
			} else {
				try {
					message = (String) data.get("data");
				} catch (Exception e) {
					notifyFailure(ErrorCode.INPUT_INVALID, "");
					return;
				}
			}

			// The hex string length must be a multiple of 16 characters; a 24-character string is
			// rejected, and an empty one passes but leaves nothing to send.
			if (message.length() % 16 != 0) {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return;
			}

			final byte[] d = HexUtil.hexToBytes(message);
			// Replaces any earlier buffer and restarts at the first block.
			WisePadController.dataBuffer = d;
			blockIndex = 0;
			sendPendingData();
		}
	}

	/**
	 * Same as the raw path of sendEncryptedData but takes the hex string directly; the connected
	 * path wraps it in a table under "data".
	 */
	public final void sendHexData(String d) {
		if (connected) {
			final Hashtable params = new Hashtable();
			params.put("data", d);
			protocolController.sendData(params);
		} else {
			if (mode == BluetoothVersion.AUDIO && !audioState.ready) {
				postAudioBusyNotice();
				return;
			}
			sessionManager.reset();
			// The check comes after the session reset, so an input of the wrong length has already
			// cleared the session.
			if (d.length() % 16 != 0) {
				notifyFailure(ErrorCode.INPUT_INVALID, "");
				return;
			}

			final byte[] data = HexUtil.hexToBytes(d);
			dataBuffer = data;
			blockIndex = 0;
			sendPendingData();
		}
	}

	static boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * Command 0x81: the reader asks who is talking; the host answers with command 0x80 and its
	 * key type.
	 */
	protected final void sendIdentifyCommand() {
		// Failure to queue the reply is reported as DEVICE_BUSY in the same way as the public
		// raw-path commands.
		if (!sendCommand(new Packet((byte) 0x80, new byte[] { keyType }))) {
			notifyFailure(ErrorCode.DEVICE_BUSY, "");
		}
	}

	/**
	 * These handlers only post their listener task; none of them sends anything back to the
	 * device.
	 */
	protected final void onResponse0D() {
		notifyEmptyK();
	}

	protected final void onResponse23() {
		notifyEmptyJ();
	}

	protected final void onResponse25() {
		notifyEmptyI();
	}

	protected final void onResponse51() {
		notifyEmptyH();
	}

	protected final void onResponse5B() {
		notifyEmptyL();
	}

	/**
	 * Passes the result of an OTA command to the OTA controller; a missing one is ignored.
	 */
	protected final void notifyOtaResponse(boolean isSuccess) {
		// The OTA controller is fetched with null arguments, so this only reaches an instance
		// created elsewhere.
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(isSuccess, "");
		} catch (Throwable t) {
		}
	}
}
