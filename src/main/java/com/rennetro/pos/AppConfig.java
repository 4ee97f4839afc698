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
	public static String readerType;
	public static String posType;
	/** Signed in: the work keys are loaded into the reader. */
	public static boolean signedIn;
	/** Work keys from the sign-in (170000): PIK, MAK, TDK (hex). */
	public static String pinKey;
	public static String macKey;
	public static String trackDataKey;
	/** The reader's terminal id, "" while none is read. */
	public static String terminalId = "";
	/** The card read (icData: the chip's TLV data). */
	public static String trackData;
	public static String pinBlock;
	public static String mac;
	public static String pan;
	public static String panSeqNo;
	public static String icData;
	/** Sent as CHECKX / CHECKY. */
	public static String latitude = "0.0";
	public static String longitude = "0.0";
	/** The screen that started the card transaction. */
	public static String swipeFrom;
	public static String appName;
	/** Merchant type, "1" personal or "3" vendor: MERTYPE, or the choice in AuthTypeCheckActivity. */
	public static String merType;
	public static String realNameStatus;
	/** PICPATH of the ticket being re-signed, "" when none is. */
	public static String resignPicPath = "";
	/** yyyyMMddHHmmss, from the server's Date header. */
	public static String serverTime;
	/** The JHL reader's reply to the work keys ("00": loaded). */
	public static String workKeyResult;
	/** Amount ("12.50") and in cents ("1250"). */
	public static String amount;
	public static String amountInCents;
	/** In pixels. */
	public static int screenWidth;
	public static int screenHeight;

	/** FTP server for the signature pictures. */
	public static String serverHost = host("203.0.113.10");
	public static int serverPort = 2121;
	public static String serverUser = "signer";
	public static String serverPassword = "signer";

	public static String transferInName;
	public static String transferOutName;
	public static String bankName;
	public static String totalFrozenAmount;
	public static String balanceText;
	public static String cardInfo;
	public static String transferCardNo;
	public static String currency;
	public static String accountNo;
	public static String preferredDeviceNo;
	public static String unsignedTicketCount;
	public static com.bbpos.connection.TransactionType transactionType;
	/** BlueBBPOS: the reader's transaction result, once it has taken the online result of a chip read. */
	public static com.bbpos.connection.TransactionResult emvResult;
	public static String hFrozenAmount;
	public static String userPicUrl;
	public static String selectedDeviceAddress;
	public static String jhlDeviceAddress;
	public static String accountName;
	public static String merchantType;
	public static String merchantUnid;
	public static String transferIdTypeCode;
	public static String money;
	public static String opState;
	public static String transferIdNumber;
	public static String payState;
	public static String authOpState;
	public static String tyDeviceAddress;
	public static String transferPhone;
	public static String totalAvailableAmount;
	public static String transferIdTypeName;
	public static String repayCardNo;
	public static String superState;
	public static String repayPhone;
	public static String depositPayState;
	public static String payChannelId;
	public static String merchantLevel;
	public static String merchantName;
	public static String rechargePhone;

	public static int batteryLevel;
	public static int deviceCount;
	public static int bbposStage;

	public static boolean autoLogin;
	public static boolean autoReconnect;
	public static boolean tyReceiverRegistered;
	public static boolean avatarLoaded;
	public static boolean tyConnected;
	public static boolean showDevicePicker = true;
	public static boolean useQposTask;

	/** The readers' drivers. */
	public static PosController qposDevice;
	public static TerminalController vposController;
	public static LormeZaController signInLormeZaController;
	public static LormeZaController lormeZaController;
	public static ReaderFacade blueVposReader;
	public static D180Reader d180Reader;
	public static POSManage posManager;
	public static BluetoothCommmanager bluetoothManager;
	public static PinpadApi whtyDevice;
	public static WisePadController bbposManager;
	public static e locationClient;

	/** The listeners handed to the drivers. */
	public static LocationUpdateListener locationListener;
	public static CardReaderListener cardReaderListener;
	public static PosDeviceListener deviceListener;
	public static SwipeResultListener swipeResultListener;
	public static XSwipeStatusListener xSwipeStatusListener;
	public static TransactionListener transactionListener;

	/** The address every request site names, or the one the system property pos.host points at instead. */
	public static String host(String address) {
		return System.getProperty("pos.host", address);
	}

	/** Forgets the signed-in reader and the card read when the user logs out. */
	public static void resetSessionState() {
		signedIn = false;
		avatarLoaded = false;
		pinKey = null;
		macKey = null;
		trackDataKey = null;
		terminalId = "";
		trackData = null;
		pinBlock = null;
		mac = null;
		pan = null;
		panSeqNo = null;
		icData = null;
	}
}
