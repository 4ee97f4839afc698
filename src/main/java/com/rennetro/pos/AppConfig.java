package com.rennetro.pos;

import com.baidu.location.e;
import com.bbpos.connection.WisePadController;
import com.cylalix.pinpad.PinpadApi;
import com.jhl.jhlblueconn.BluetoothCommmanager;
import com.lormeza.audio.LormeZaController;
import com.lorrerex.bluetooth.D180Reader;
import com.rennetro.pos.listener.CardReaderListener;
import com.rennetro.pos.listener.LocationUpdateListener;
import com.rennetro.pos.listener.PosDeviceListener;
import com.rennetro.pos.listener.SwipeResultListener;
import com.rennetro.pos.listener.TransactionListener;
import com.rennetro.pos.listener.XSwipeStatusListener;
import com.zalratec.command.ReaderFacade;
import com.zalratec.command.TerminalController;
import com.zenmeza.xswipe.controller.POSManage;

import zenmeza.qpos.packet.PosController;

/**
 * The app's shared state: the values the screens, tasks and reader listeners hand on to each other.
 */
public class AppConfig {

	/** Reader type ("Vpos", "Qpos", "D180", "BlueVpos", "Xpos", "JHLMpos", "MFpos", "BlueBBPOS", "TYMPos", "TYPos", "None"). */
	public static String lastError;
	public static String posType;
	/** Signed in: the work keys are loaded into the reader. */
	public static boolean busy;
	/** Work keys from the sign-in (170000): PIK, MAK, TDK (hex). */
	public static String deviceSerial;
	public static String deviceName;
	public static String deviceVersion;
	/** Reader / terminal id ("" while none is read). */
	public static String payerAddress = "";
	/** Track data, PIN block, MAC, PAN, PAN sequence number, IC TLV data of the card read. */
	public static String payerName;
	public static String payerId;
	public static String payerPhone;
	public static String payeeName;
	public static String track2;
	public static String lastCommand;
	/** Latitude / longitude (CHECKX / CHECKY). */
	public static String sessionKey = "0.0";
	public static String responseCode = "0.0";
	/** The screen that started the card transaction. */
	public static String terminalId;
	/** app_name. */
	public static String timestamp;
	/** Merchant type (MERTYPE). */
	public static String keyVersion;
	/** Real-name status. */
	public static String payeeAddress;
	/** PICPATH of the ticket being re-signed. */
	public static String lastDeviceId = "";
	/** Server time (yyyyMMddHHmmss). */
	public static String httpStartTime;
	/** JHL reader's reply to the work keys. */
	public static String channelCode;
	/** Amount ("12.50") and in cents ("1250"). */
	public static String expiryDate;
	public static String cardHolder;
	/** Screen width and height. */
	public static int connectState;
	public static int lineType;

	/** FTP server for the signature pictures: host, port, user, password. */
	public static String serverHost = host("203.0.113.10");
	public static int serverPort = 2121;
	public static String productType = "signer";
	public static String buildTag = "signer";

	public static String accountName;
	public static String bankCode;
	public static String bankName;
	public static String batchNo;
	public static String branchName;
	public static String cardInfo;
	public static String cardNumber;
	public static String currency;
	public static String cvv;
	public static String deviceLabel;
	public static String deviceModel;
	public static com.bbpos.connection.TransactionType emvCore;
	/** BlueBBPOS: the reader's transaction result, once it has taken the online result of a chip read. */
	public static com.bbpos.connection.TransactionResult emvResult;
	public static String hFrozenAmount;
	public static String keySerial;
	public static String lastResult;
	public static String lastStatus;
	public static String merchantName;
	public static String merchantType;
	public static String merchantUnid;
	public static String mobileNo;
	public static String money;
	public static String opState;
	public static String orderNo;
	public static String payState;
	public static String payeeId;
	public static String pendingHost;
	public static String pinBlock;
	public static String printText;
	public static String referenceNo;
	public static String repayCardNo;
	public static String responseMessage;
	public static String serialNo;
	public static String sessionTag;
	public static String signature;
	public static String terminalState;
	public static String track3;
	public static String transactionAmount;

	public static int batteryLevel;
	public static int deviceCount;
	public static int pollCount;

	public static boolean autoLogin;
	public static boolean autoReconnect;
	public static boolean debugMode;
	public static boolean keyLoaded;
	public static boolean paused;
	public static boolean ready = true;
	public static boolean useQposTask;

	/** The readers' drivers. */
	public static PosController qposDevice;
	public static TerminalController pinpadClient;
	public static LormeZaController printerClient;
	public static LormeZaController lormeZaController;
	public static ReaderFacade cardCenter;
	public static D180Reader cloudClient;
	public static POSManage posManager;
	public static BluetoothCommmanager bluetoothManager;
	public static PinpadApi whtyDevice;
	public static WisePadController bbposManager;
	public static e locationClient;

	/** The listeners handed to the drivers. */
	public static LocationUpdateListener statusListener;
	public static CardReaderListener cardReaderListener;
	public static PosDeviceListener deviceListener;
	public static SwipeResultListener eventListener;
	public static XSwipeStatusListener bluetoothListener;
	public static TransactionListener transactionListener;

	/** The address every request site names, or the one the system property pos.host points at instead. */
	public static String host(String address) {
		return System.getProperty("pos.host", address);
	}

	/** Forgets the signed-in reader and the card read when the user logs out. */
	public static void resetSessionState() {
		busy = false;
		keyLoaded = false;
		deviceSerial = null;
		deviceName = null;
		deviceVersion = null;
		payerAddress = "";
		payerName = null;
		payerId = null;
		payerPhone = null;
		payeeName = null;
		track2 = null;
		lastCommand = null;
	}
}
