/*
 * Sets up the card reader link over audio or over Bluetooth. connectBluetooth maps the MAC to a pn
 * through address ranges in btdevice.xml, which is copied from assets on first use and may be
 * refreshed from a server. It then applies that pn's config by reflection and picks a connection
 * mode before connecting. connectAudio connects with a fixed pn and uses a fail.xml marker to
 * remember a failed attempt; on the next call it broadcasts to DialogReceiver and blocks until the
 * Confirm or Cancel listener sets the shared volatile flags. Network queries and failure uploads
 * run only when internetEnabled is set.
 */
package com.cylalix.connect;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.cylalix.audio.agent.AudioManager2;
import com.cylalix.bluetooth.manage.BluetoothManager;
import com.cylalix.bluetooth.manage.util.BluetoothState;
import com.cylalix.device.DeviceManager;

/**
 * 读卡器蓝牙连接和音频连接的初始化类
 *
 */
public final class BtConnector {

	/**
	 * log标签的名字,在logcat过滤后显示都是ADIPlugin
	 */
	static String logTag = "ADIPlugin";
	/**
	 * 本地btdevice.xml的内容
	 */
	private static String btDeviceXml = "";
	/**
	 * 用户是否确认连接失败提示对话框
	 */
	public static volatile boolean dialogConfirmed = false;
	/**
	 * 用户是否做出选择标志,完成选择即为true
	 */
	public static volatile boolean dialogAnswered = false;
	/**
	 * 查询参数的接口地址
	 * 请求参数: type和model
	 */
	private static String queryParamUrl = "http://203.0.113.10:5001/DeviceConfigsServer/queryParam";
	/**
	 * 上传不支持的手机的接口地址
	 * 请求参数：model、factory、OSVersion、commType和deviceType
	 */
	private static String uploadUrl = "http://203.0.113.10:5001/DeviceConfigsServer/uploadUnsupportPhone";
	/**
	 * 查询mac地址区间对应xml的接口地址
	 */
	private static String queryBtAddressUrl = "http://203.0.113.10:5001/DeviceConfigsServer/queryBtAddress";
	/**
	 * 是否允许网络查询ADI参数
	 */
	private static boolean internetEnabled = false;
	/**
	 * 声明音频连接是否成功的标志
	 */
	private static boolean connected = false;
	
	/**
	 * 一般情况下的音频连接默认尝试参数
	 */
	private static String defaultParam = "D20063240";

	/** 后退键点击过滤器 */
	static DialogInterface.OnKeyListener dialogKeyListener = new BackKeyFilter();
	/** 显示连接失败提示框的Receiver */
	static BroadcastReceiver dialogReceiver = new DialogReceiver();
	
	/**
	 * 根据连接的mac地址获得对应的pn
	 * @param btMac 输入的mac地址
	 * @param context 上下文,用于读取本地btdevice.xml
	 * @return pn
	 */
	private static String getPnByMac(String btMac, Context context) {
		// Stays null when btMac or context is null or when no range matches, and connectBluetooth
		// then falls back to its default pn.
		String pn = null;
		if (btMac != null) {
			if (context == null) {
				Log.d(logTag, "context is null");
			} else {
				context = context.getApplicationContext();
				Log.d(logTag, "mac:" + btMac);

				// Strips the colons and reads the address as hex, so it can be compared
				// numerically with the range bounds, e.g. "00:00:00:00:01:0A" gives 0x10A = 266.
				Long macValue = Long.parseLong(btMac.replaceAll(":", ""), 16);
				Log.d(logTag, "macValue:" + macValue);

				String path = context.getApplicationContext().getFilesDir()
						.getAbsolutePath()
						+ "/btdevice.xml";
				System.out.println("path:" + path);
				// 本地是否存在btdevice.xml
				boolean fileExist = new File(path).exists();
				Log.d(logTag, "btdevice.xml exist? " + fileExist);
				// 本地是否存在btdevice.xml；若无，将assets中的副本拷贝到data里面
				if (!fileExist) {
					try {
						saveBtDeviceXml(context, context.getAssets().open(
								"btMacSection/btdevice.xml"));
						Log.d(logTag, "copy btdevice.xml from asset success!");
					} catch (IOException e) {
						Log.e(logTag, "copy btdevice.xml from asset failed!");
						e.printStackTrace();
					}
				}
				// 读取本地存放的最新的卡号对应的xml
				btDeviceXml = readBtDeviceXml(context);
				// 将最新的卡号对应的xml解析成list<BtAddressBean>
				List<BtAddressBean> localLabel = null;
				// A parse error leaves localLabel null, and containsMacValue then reports no
				// match.
				try {
					localLabel = parseBtAddressList(btDeviceXml);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 查询本地List<BtAdressBean>是否包含在from和to的闭区间内
				boolean localFrom2Type = containsMacValue(macValue, localLabel);
				Log.d(logTag, "local List<BtAdressBean> includes macValue? "
						+ localFrom2Type);
				// 本地包含该mac值则直接取对应的pn
				if (localFrom2Type) {
					// Takes the first entry whose closed range [from, to] holds macValue, so
					// overlapping ranges resolve to the earlier entry in the file.
					for (BtAddressBean label : localLabel) {
						if (macValue >= Long.parseLong(
								label.getFrom(), 16)
								&& macValue <= Long
										.parseLong(label.getTo(), 16)) {
							pn = label.getType();
							break;
						}
					}
				} else if (internetEnabled && !localFrom2Type) {
					// 本地不包含该mac值;判断是否还包含新卡地址
					Log.d(logTag, "get bt adress from net.");
					// Returns "" when the request fails; that skips the version comparison and
					// leaves result at 0, so nothing is updated.
					String xmlfromNet = queryBtAddressFromNet();
					int result = 0;
					if (!"".equals(xmlfromNet)) {
						int startIndex = xmlfromNet.indexOf("<version>");
						int endIndex = xmlfromNet.indexOf("</version>");
						// 9 is the length of "<version>", so the substring is the text between the
						// tags; both documents need those tags, or indexOf gives -1 and substring
						// throws.
						String xmlVersionFromNet = xmlfromNet.substring(
								startIndex + 9, endIndex);
						int startIndex2 = btDeviceXml.indexOf("<version>");
						int endIndex2 = btDeviceXml.indexOf("</version>");
						String xmlVersionFromLocal = btDeviceXml.substring(
								startIndex2 + 9, endIndex2);
						// Plain String ordering: a positive value means the server's version text
						// sorts after the local one, e.g. "1.2" against "1.1" gives 1.
						result = xmlVersionFromNet.compareTo(xmlVersionFromLocal);
						Log.d(logTag, "localVersion:"+xmlVersionFromLocal);
						Log.d(logTag, "netVersion:"+xmlVersionFromNet);
						Log.d(logTag, "localVersion compare to netVersion:"+result);
					}
					// 网络上的版本较新时更新本地btdevice.xml
					if (result > 0) {
						Log.d(logTag, "update local btdevice.xml.");
						// The downloaded text replaces btdevice.xml on disk for later calls, while
						// this call parses xmlfromNet directly.
						ByteArrayInputStream in = new ByteArrayInputStream(
								xmlfromNet.getBytes());
						List<BtAddressBean> netLabel = null;
						try {
							saveBtDeviceXml(context, in);
							netLabel = parseBtAddressList(xmlfromNet);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (containsMacValue(macValue, netLabel)) {
							Log.d(logTag, "net List<BtAdressBean> includes macValue.");
							for (BtAddressBean label : netLabel) {
								if (macValue >= Long.parseLong(
												label.getFrom(), 16)
										&& macValue <= Long
												.parseLong(label.getTo(), 16)) {
									pn = label.getType();
									break;
								}
							}
						}
					}
				}
			}
		}
		return pn;
	}

	/**
	 * 查询服务器中是否有匹配的参数
	 * @param type 设备类型  type：1表示音频，2表示蓝牙
	 * @param url 网络地址
	 * @return 服务器返回的参数内容
	 */
	private static String queryParamFromServer(String type,String url) {
		// Stores the caller's url in the shared queryParamUrl field before building the request.
		queryParamUrl = url;
		String model = Build.MODEL;
		Log.d(logTag, "phone type: "+model);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Allows 3 s to open the connection and 10 s of socket inactivity; on a timeout or any
		// other failure, result stays "" for the caller.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000); 
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000); 
		String result = "";
		try {
			// Only the model is URL-encoded; type is sent as given, and the callers here pass "1"
			// for audio and "2" for Bluetooth.
			String urlAddress = queryParamUrl + "?type="+type+"&model="
					+ URLEncoder.encode(model, "utf-8");
			HttpGet httpget = new HttpGet(urlAddress);
			BasicResponseHandler brh = new BasicResponseHandler();
			result = httpclient.execute(httpget, brh);
			// BasicResponseHandler decodes a body that declares no charset as ISO-8859-1; turning
			// it back into those bytes and decoding them as UTF-8 recovers the server's text.
			result = new String(result.getBytes("ISO-8859-1"), "utf-8");
			Log.d(logTag, "connect server success.");
		} catch (Exception e) {
			Log.d(logTag, "connect server fail.");
			e.printStackTrace();
		} finally {
			// A new client is built for each call and shut down here on both success and failure.
			httpclient.getConnectionManager().shutdown(); 
		}
		return result;
	}
	
    /** 
     * 上传不支持的手机 
     * @param commType 1表示音频 2表示蓝牙 
     */ 
	public static String uploadUnsupportedPhone(String commType, String deviceType, String url) {
		// Stores the url in a shared field, then sends model, manufacturer and OS release
		// URL-encoded; commType and deviceType go in as given.
		uploadUrl = url;
		String model = Build.MODEL;
		String factory = android.os.Build.MANUFACTURER;
		String OSversion = android.os.Build.VERSION.RELEASE;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Uses shorter timeouts than the parameter query (1.5 s to connect, 5 s per read); returns
		// the reply text, or "" on failure.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1500); 
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000); 
		String result = "";
		try {
			String urlAddress = uploadUrl
					+ "?model=" + URLEncoder.encode(model, "utf-8")
					+ "&factory=" + URLEncoder.encode(factory, "utf-8")
					+ "&OSVersion=" + URLEncoder.encode(OSversion, "utf-8")
					+ "&commType=" + commType+"&deviceType="+deviceType;
			HttpGet httpget = new HttpGet(urlAddress);
			BasicResponseHandler brh = new BasicResponseHandler();
			result = httpclient.execute(httpget, brh);
			result = new String(result.getBytes("ISO-8859-1"), "utf-8");
			Log.d(logTag, "Upload Unsupport Phone："+result);
			Log.d("HttpClientConnector", "connect server success.");
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * 解析xml文件的方法
	 * 
	 * @param xml为mac与pn映射的xml字符串
	 * @return list方式的mac与pn映射关系
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private static List parseBtAddressList(String xml) throws IOException,
			XmlPullParserException {
		// Returns null for null or blank input; otherwise START_DOCUMENT creates the list, so a
		// document with no device elements yields an empty list.
		List localLabelList = null;
		BtAddressBean localLabel = null;
		if (xml != null && xml.trim().length() != 0) {
			// 获得pull解析器对象
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			// 指定解析的字符串
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType(); // 获得事件类型
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					localLabelList = new ArrayList<BtAddressBean>();
					break;
				case XmlPullParser.START_TAG:

					// A device element opens a new bean holding its type attribute; the from and
					// to elements inside it fill that bean, and its end tag appends it to the
					// list.
					if ("device".equals(parser.getName())) {
						localLabel = new BtAddressBean();
						String pn = parser.getAttributeValue(null, "type");
						localLabel.setType(pn);
					} else if ("from".equals(parser.getName())) {
						// Steps onto the element's text event so getText returns the hex bound;
						// the loop's next() then reaches that element's end tag as usual.
						eventType = parser.next();
						localLabel.setFrom(parser.getText());
					} else if ("to".equals(parser.getName())) {
						eventType = parser.next();
						localLabel.setTo(parser.getText());
					}

					break;
				case XmlPullParser.END_TAG:
					if ("device".equals(parser.getName())) {
						localLabelList.add(localLabel);
					}
					break;
				}
				eventType = parser.next();
			}
		} else {
			Log.d(logTag, "传入的String为空");
		}
		return localLabelList;
	}

	/**
	 * 将btdevice.xml的内容写入data目录的方法
	 * 
	 * @param in
	 *            btdevice.xml对应的输入流
	 * @throws IOException
	 */
	private static void saveBtDeviceXml(Context context, InputStream in)
			throws IOException {
		// MODE_PRIVATE replaces any existing btdevice.xml; the copy runs in 1 KB chunks and then
		// closes both streams, including the caller's input.
		FileOutputStream out = context.openFileOutput("btdevice.xml",
				Context.MODE_PRIVATE);

		byte[] buf = new byte[1024];
		int count = 0;
		while ((count = in.read(buf)) != -1) {
			out.write(buf, 0, count);
		}
		out.flush();
		out.close();
		in.close();
	}

	/**
	 * 设置蓝牙连接模式的方法
	 */
	private static boolean setConnMode(int connMode) {
		// Keeps the low four bits of the dialog mode and puts connMode times 16 above them: after
		// the reset to 0, setConnMode(5) gives 0 + 80 = 80, and a later setConnMode(6) gives (80 &
		// 15) + 96 = 96.
		boolean result = false;
		try {
			BluetoothState.setDialogMode((BluetoothState.getDialogMode() & 15)
					+ connMode * 16);
			Log.d(logTag, "最终选择的连接方式:" + BluetoothState.getDialogMode());
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 查询list中是否存在包含macValue的地址区间
	 * 
	 * @param macValue
	 *            待解析的Mac（16进制）的long形式
	 * @param labelList 传入解析后的List<BtAdressBean>对象
	 * @return 若查找到包含区间,则返回true;否则返回false
	 */
	private static boolean containsMacValue(long macValue, List labelList) {
		// A null list, e.g. from a failed parse, counts as no match; otherwise the loop checks
		// every entry and reports whether any closed range holds macValue.
		boolean result = false;
		if (labelList == null) {
			Log.d(logTag, "蓝牙列表为空");
		} else {
			for (BtAddressBean label : (List<BtAddressBean>) labelList) {
				if (macValue >= Long.parseLong(label.getFrom(), 16)
						&& macValue <= Long.parseLong(label.getTo(), 16)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 连接音频的方法
	 * @param context application的context
	 * @return 若连接不成功则返回false;连接成功则返回true
	 */
	public static boolean connectAudio(DeviceManager manager, Context context,
			boolean RetryConn) {

		// Any exception, including an interrupted sleep or a failed file operation, ends in false.
		try {
			AudioManager2 adi = (AudioManager2) manager.getDevice();
			// pn is never reassigned, so the config lookup, the download check and the connection
			// all use defaultParam.
			String pn = defaultParam;
			Log.e(logTag, "设备型号:" + Build.MODEL);
			// fail.xml标识上一次连接是否成功,若不存在即为连接成功；存在即为连接失败
			boolean fileExist = new File(context.getApplicationContext()
					.getFilesDir().getAbsolutePath()
					+ "/fail.xml").exists();
			// fail.xml is only a marker: it is created after a failed connection, deleted when the
			// user confirms a retry, and its presence alone decides the branch below.
			File failTag = new File(context.getApplicationContext()
					.getFilesDir().getAbsolutePath()
					+ "/fail.xml");
			if (!fileExist) {
				if (AudioManager2.hasConfig(pn)) {
					Log.d(logTag, "本地有参数");
				} else {
					Log.d(logTag, "本地无参数");
					// 本地参数检索不到,根据互联网开关状态和网络情况确定是否联网获取参数
					if (internetEnabled && isNetworkAvailable(context)) {
						Log.d(logTag, "准备从网络获取参数");
						String paramFromServer = queryParamFromServer("1","http://203.0.113.10:5001/DeviceConfigsServer/queryParam");
						// A download counts only if the response contains the pn; otherwise the
						// local configs stay as they are and the connection is still tried.
						if (paramFromServer != null && paramFromServer.contains(pn)) {
							Log.d(logTag, "网络下载参数成功,准备更新到本地");
							boolean result2 = AudioManager2.updateConfigs(paramFromServer);
							Log.d(logTag, "音频参数设置给ADI是否成功：" + result2);
						} else {
							Log.d(logTag, "网络上未找到参数");
						}
					}
				}

				Log.d(logTag, "准备进行音频连接");
				adi.initResources();
				// Stores the outcome in the shared connected field, which the checks at the end of
				// this method read.
				connected = adi.connectByPn(new Object[]{pn});
			}

			if (fileExist) {
				// 上一次连接失败，弹出提示框
				if (!RetryConn) {
					Log.d(logTag, "检测到上次连接失败，不再进行连接尝试");
					return false;
				}

				Log.d(logTag, "检测到上次连接失败，弹出提示框");
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("Dialog");
				// From API 33 a dynamically registered receiver must declare whether other apps
				// may reach it; here it is registered as not exported.
				if (Build.VERSION.SDK_INT >= 33) {
					context.registerReceiver(dialogReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(dialogReceiver, intentFilter);
				}
				// DialogReceiver shows the dialog; its button listeners set dialogConfirmed and
				// dialogAnswered and unregister the receiver.
				Intent intent = new Intent("Dialog");
				context.sendBroadcast(intent);

				// Polls every 10 ms until a button is pressed; onReceive runs on the main thread
				// by default, so this method must run on another thread for the dialog to be shown
				// and answered.
				while (!dialogAnswered) {
					Thread.currentThread().sleep(10);
				}
				// Resets the static flag so the next dialog starts unanswered.
				dialogAnswered = false; // 重置选择标识
				if (dialogConfirmed) {
					Log.d(logTag, "choose confirm");
					failTag.delete();
					dialogConfirmed = false;
					// The retry runs this method again without the marker; its return value is not
					// used, but it sets connected, so the checks below report the retry's outcome.
					connectAudio(manager, context, RetryConn);
				} else { // Cancel按钮点击
					Log.d(logTag, "choose cancel");
					return false;
				}

			}
			
			if (!connected) {
				// Recording the failure makes the next call ask the user before trying again.
				failTag.createNewFile();
				Log.d(logTag, "连接失败");

				if (internetEnabled) {
					// Runs the report on its own thread so the caller does not wait for the
					// upload.
					UploadThread uploadTask = new UploadThread(pn);
					uploadTask.start();
				}
			}
			
			if (connected) {
				Log.d(logTag, "音频连接成功");
				return true;
			} else {
				Log.d(logTag, "音频连接失败");
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "音频连接出现异常");
			return false;
		}
	}

	/**
	 * 设定蓝牙连接时的连接配置
	 * @param manager 设备管理对象
	 * @param pn 卡号
	 * @return 若设置成功则返回true,否则返回false
	 */
	private static boolean configureBtConnection(DeviceManager manager,String pn) {
		// Stores the pn in BluetoothState, then applies its config; the returned flag comes only
		// from the reflective call.
		BluetoothState.setPendingMessage(pn);
		return setConnFromConfig(manager, pn);
	}

	/**
	 * 连接蓝牙的方法
	 * @param manager 设备管理对象
	 * @param macAddress mac地址
	 * @param context 上下文
	 * @return 连接成功返回true;否则返回false
	 */
	public static boolean connectBluetooth(DeviceManager manager,
			String macAddress, Context context) {
		boolean result = false;
		// A null or empty address returns false without touching the adapter or the mode.
		if (macAddress == null || macAddress.length() == 0) {
			return result;
		}
		BluetoothDevice device = BluetoothState.adapter
				.getRemoteDevice(macAddress);
		if (device != null) {
			// 每次连接前重置连接方式
			BluetoothState.setDialogMode(0);

			// Mode 5 is the starting choice, and it stays in effect when the pn contains "remain",
			// since that branch sets no config and no mode.
			setConnMode(5);
			BluetoothManager bluetoothManager = (BluetoothManager) manager
					.getDevice();

			String pn = getPnByMac(macAddress, context);
			Log.d(logTag, "get pn from Mac:" + pn);
			if (pn != null && pn.trim().length() > 0) {
				if (pn.contains("remain")) {

					Log.d(logTag, "not sure of PN,mac belongs to remain!");
				} else {

					// A local config for the pn is applied at once; otherwise one may be fetched,
					// and if that fails the device connects with no pn config applied.
					if (bluetoothManager.hasConfigFor(pn)) {
						Log.d(logTag,
								"There are btparams on SD card. Connect btdevice immediately!");
						configureBtConnection(manager, pn);
					} else {
						Log.d(logTag, "There are no btparams on SD card");
						if (internetEnabled) {
							Log.d(logTag,
									"prepare to search params through internet.");
							// 判断网络是否可用
							boolean networkStatus = isNetworkAvailable(context);
							if (networkStatus) {
								String paramResult = queryParamFromServer("2","http://203.0.113.10:5001/DeviceConfigsServer/queryParam");
								Log.d(logTag, "bt param from net: " + paramResult);
								// An empty response means the request failed; any other body goes
								// to updateConfigs without checking that it contains the pn.
								if (!"".equals(paramResult)) {
									Log.d(logTag, "There is bt param on net.");
									bluetoothManager.updateConfigs(paramResult);
									configureBtConnection(manager, pn);
								}
							} else {
								Log.d(logTag, "no internet avaliable currently!");
							}
						}
					}
					// Runs after the config step, so this is the mode connect uses: 5 for a pn
					// containing "71242", 6 for any other.
					if (pn.contains("71242")) {
						setConnMode(5);
					} else {
						setConnMode(6);
					}
				}
			} else {
				// No pn was found (no context, no matching range or a blank type), so a fixed pn
				// is configured with mode 6.
				Log.d(logTag, "无法确定该mac对应的设备类型");
				Log.d(logTag, "device pn supposed to be P20071241");
				configureBtConnection(manager, "P20071241");
				setConnMode(6);
			}
			// Connects with whatever mode and config the branches above left in place.
			result = manager.connect(device);
			if (result) {
				Log.d(logTag, "蓝牙连接成功");
			} else {
				Log.d(logTag, "蓝牙连接失败");
			}
		} else {
			Log.d(logTag, "无法找到MAC对应的设备");
		}
		return result;
	}

	/**
	 * 判断wifi或gprs网络是否可用
	 * 
	 * @param context
	 *            上下文
	 * @return wifi或gprs网络可用返回true;否则返回false
	 */
	private static boolean isNetworkAvailable(Context context) {
		// Checks only the Wi-Fi and mobile networks through NetworkInfo; returns true if either
		// one reports CONNECTED, and a null NetworkInfo counts as not connected.
		boolean result = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		boolean wifi = false;
		NetworkInfo wifiInfo = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null
				&& wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
			wifi = true;
		}
		Log.d(logTag, "wifi是否连接：" + String.valueOf(wifi));
		boolean gprs = false;
		NetworkInfo mobileInfo = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null
				&& mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
			gprs = true;
		}
		Log.d(logTag, "gprs是否连接：" + String.valueOf(gprs));
		if (wifi || gprs) {
			result = true;
		}
		return result;
	}

	/**
	 * 利用反射设置连接配置的方法
	 * 
	 * @param config
	 *            制定连接的pn
	 */
	private static boolean setConnFromConfig(DeviceManager manager,
			String config) {
		// Reads DeviceManager's private field device and calls a one-String setConnFromConfig
		// declared directly on that object's class; getDeclaredMethod does not search
		// superclasses, and a missing member or any thrown exception returns false.
		boolean result = true;
		try {
			Field aField = DeviceManager.class.getDeclaredField("device");
			aField.setAccessible(true);
			Object aObject = aField.get(manager);
			Method connFromConfig = aObject.getClass().getDeclaredMethod(
					"setConnFromConfig", String.class);
			connFromConfig.setAccessible(true);
			connFromConfig.invoke(aObject, config);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 查询mac对应的xml信息
	 */
	private static String queryBtAddressFromNet() {
		// Fetches the whole address XML with no query parameters, using the 1.5 s and 5 s timeouts
		// and the same charset handling; returns "" on failure.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1500); 
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000); 
		String result = "";
		try {
			HttpGet httpget = new HttpGet(queryBtAddressUrl );
			BasicResponseHandler brh = new BasicResponseHandler();
			result = httpclient.execute(httpget, brh);
			result = new String(result.getBytes("ISO-8859-1"), "utf-8");
			Log.d(logTag, "connect server success.");
		} catch (Exception e) {
			Log.d(logTag, "connect server fail.");
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Reads btdevice.xml from private storage in 1 KB chunks and decodes it with the platform
	 * default charset; returns "" if the file is missing or unreadable.
	 */
	private static String readBtDeviceXml(Context context) {
		String xml = "";
		try {
			FileInputStream in = context.openFileInput("btdevice.xml");
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			out.close();
			xml = new String(out.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return xml;
	}
}
