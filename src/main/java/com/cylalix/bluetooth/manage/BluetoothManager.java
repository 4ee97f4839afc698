/*
 * Drives a Bluetooth card reader through the Device interface. init switches the adapter on, loads
 * per-model configs through XmlUtil and passes the init arguments to applyParams. applyParams
 * writes dialog mode, pending PN, connection state, toast mode and busy flag into the static
 * BluetoothState, then builds a fresh ManagerCallback and DeviceDialog scanner. connect,
 * disconnect and cancel call BluetoothClient and busy-poll the static DeviceDialog.connected flag
 * against timeouts, while updateConfigs replaces the configs from downloaded XML and saves them as
 * "mobileConfigs". init must run first, because it sets the context, adapter and handler that the
 * other methods use.
 */
package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetooth.BluetoothClient;
import com.cylalix.bluetooth.cache.ConfigStorage;
import com.cylalix.bluetooth.codec.HexUtil;
import com.cylalix.core.api.Device;
import com.cylalix.bluetooth.manage.util.BluetoothState;
import com.cylalix.bluetooth.manage.util.BtConfigBean;
import com.cylalix.bluetooth.manage.util.DeviceDialog;
import com.cylalix.bluetooth.manage.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class BluetoothManager implements Device {

	private final String configDirName = "BT_SDK_CONFIGS"; // 配置文件路径
	private BluetoothAdapter adapter = null;
	Context context = null;
	/**
	 * Holds BtConfigBean entries: set by init from XmlUtil, replaced by updateConfigs, and
	 * searched by applyParams.
	 */
	private List configs = null;
	private ManagerCallback handler = null;
	/**
	 * Static, so one scanner is shared across instances; applyParams unregisters the old one
	 * before replacing it.
	 */
	static DeviceDialog scanner = null;

	/**
	 * Returns the first text child with its space characters removed (tabs and newlines stay), or
	 * null when the node has no text child.
	 */
	private static String getNodeText(Node n) {
		NodeList children = n.getChildNodes();
		String typeText = null;
		if (children != null) {
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				String childName = child.getNodeName();
				if ("#text".equals(childName)) {
					typeText = child.getNodeValue();
					typeText = typeText.replace(" ", "");
					return typeText;
				}
			}
		}
		return typeText;
	}

	/**
	 * Expects a root whose children are mobile elements, each with a model attribute and
	 * deviceType, factory and connType child elements; any other element is ignored. Returns null
	 * on any parse error, and an empty list when no mobile element exists.
	 */
	private static List parseConfigs(InputStream inStream) {
		List<BtConfigBean> list = null;
		try {
			// 创建XML文档构造器
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 通过构造器获得文档对象
			DocumentBuilder db = factory.newDocumentBuilder();
			// 通过xml数据的流对象解析得到文档对象
			Document doc = db.parse(inStream);
			// 获得根元素
			Element root = doc.getDocumentElement();
			// 获得根元素下所有子节点
			NodeList mobiles = root.getChildNodes();
			list = new ArrayList<BtConfigBean>();
			// 遍历子节点
			for (int i = 0; i < mobiles.getLength(); i++) {
				Node mobile = mobiles.item(i);
				String elementName = mobile.getNodeName();
				if ((elementName == null) || (!elementName.equals("mobile")))
					continue;
				NodeList params = mobile.getChildNodes();
				BtConfigBean btConfigBean = new BtConfigBean();
				Node nameAttr = mobile.getAttributes().getNamedItem("model");
				if (nameAttr != null) {
					btConfigBean.model = nameAttr.getNodeValue();
				}

				for (int j = 0; j < params.getLength(); j++) {
					Node param = params.item(j);
					String paramName = param.getNodeName();
					if (paramName.equals("#text"))
						continue;
					if (paramName.equals("deviceType")) {
						btConfigBean.deviceType = getNodeText(param);
					} else if (paramName.equals("factory")) {
						btConfigBean.factory = getNodeText(param);
					} else if (paramName.equals("connType")) {
						btConfigBean.setConnType(getNodeText(param));
					}
				}
				list.add(btConfigBean);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Argument slots are [1] dialog mode, [2] PN, [3] connection state, [4] toast mode and [5]
	 * busy flag as a Boolean; missing or null slots are skipped. The PN is resolved before slot 1,
	 * so a mode taken from the config becomes the base that slot 1 merges into. Always returns
	 * true, even after a caught exception.
	 */
	private boolean applyParams(Object[] obj) {
		try {
			if ((obj != null) && (obj.length > 2) && (obj[2] != null)) {
				BluetoothState.setPendingMessage(obj[2].toString());
				if ((this.configs != null) && (this.configs.size() > 0)) {
					String pn = obj[2].toString();
					try {
						// The first entry in list order that matches the PN exactly or has
						// deviceType "*" wins, so a "*" entry placed before a specific one shadows
						// it; connType is parsed as hexadecimal.
						for (int i = 0; i < this.configs.size(); i++) {
							if ((pn != null) && (pn.equals(((BtConfigBean) this.configs.get(i)).deviceType))) {
								BluetoothState.setDialogMode(Integer.parseInt(((BtConfigBean) this.configs.get(i))
										.getConnType(), 16));
								Log.d("BlueToothManage", "设置PN号:" + pn + "连接方式为" + BluetoothState.getDialogMode());
								break;
							}
							if (((BtConfigBean) this.configs.get(i)).deviceType.equals("*")) {
								BluetoothState.setDialogMode(Integer.parseInt(((BtConfigBean) this.configs.get(i))
										.getConnType(), 16));
								Log.d("BlueToothManage", "设置通用连接方式为" + BluetoothState.getDialogMode());
								break;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			if ((obj != null) && (obj.length > 1) && (obj[1] != null)) {// 传入的channel为0时，继承本地已有的channel
				// A mode keeps the connection kind in its low 4 bits and the channel above them.
				// Example: current 0x23 (channel 2, conn 3) with passed 5 (channel 0, conn 5)
				// gives 0x25 = 37. Slot 1 is parsed as decimal, unlike connType.
				int currentConfig = BluetoothState.getDialogMode();
				if (currentConfig != 0) {
					int currentConn = currentConfig & 0xF;
					int currentChannel = currentConfig >> 4;
					Log.d("BlueToothManage", "当前currentConfig:" + currentConfig);
					Log.d("BlueToothManage", "当前currentConn:" + currentConn + " currentChannel" + currentChannel);
					int currentMode = Integer.parseInt(obj[1].toString());
					int conn = currentMode & 0xF;
					int channel = currentMode >> 4;
					Log.d("BlueToothManage", "传入conn:" + conn + " channel" + channel);
					int mode = ((channel == 0) ? currentChannel : channel) << 4;
					mode += conn == 0 ? currentConn : conn;
					BluetoothState.setDialogMode(mode);
					Log.d("BlueToothManage", "最终连接方式:" + mode);
				} else {
					// With no mode set yet, the passed value is taken as is, zero fields included.
					BluetoothState.setDialogMode(Integer.parseInt(obj[1].toString()));
				}
			}
			if ((obj != null) && (obj.length > 3) && (obj[3] != null)) {
				BluetoothState.setConnState(Integer.parseInt(obj[3].toString()));
			}
			if ((obj != null) && (obj.length > 4) && (obj[4] != null)) {
				BluetoothState.setToastMode(Integer.parseInt(obj[4].toString()));
			}
			if ((obj != null) && (obj.length > 5) && (obj[5] != null)) {
				if (obj[5] instanceof Boolean) {
					BluetoothState.setBusy(((Boolean) obj[5]).booleanValue());
				} else {
					Log.w("BlueToothManage", "设置初始化扫描参数不正确，应该传入boolean类型数据");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after every call, even one that only set the PN: the handler and scanner are
		// rebuilt, any live connection is dropped, discovery is cancelled and the found-device
		// list is emptied.
		handler = new ManagerCallback(this);
		if (scanner != null) {
			scanner.unregister();
		}
		scanner = new DeviceDialog(this, context, handler);
		BluetoothClient.disconnect();
		BluetoothState.cancelDiscovery();
		DeviceDialog.devices.clear();
		return true;
	}

	// 发送APDU指令
	@Override
	public int transmit(byte[] ins, int insLength, byte[] outbuf, long timeout) {
		return BluetoothClient.send(ins, insLength, outbuf, timeout, false);
	}

	// 初始化蓝牙SDK，需传入context及初始化参数
	@Override
	public Object init(Object context, Object[] obj) { // 蓝牙没开时先打开蓝牙
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.context = ((Context) context);
		// Reset so that each init starts without a mode left over from an earlier session.
		BluetoothState.setDialogMode(0);
		boolean discoverable = true;
		if (!this.adapter.isEnabled()) {
			Log.d("BlueToothManage", "蓝牙未开启");
			this.adapter.enable();
			long stamp = SystemClock.elapsedRealtime();
			long timeout = 8000L;
			// Spins on the calling thread without sleeping until the adapter reports enabled or 8
			// s pass; on timeout, init returns false before loading any configs.
			while (true) {
				long timeWiat = SystemClock.elapsedRealtime() - stamp;
				if (timeWiat > timeout) {
					discoverable = false;
					break;
				}
				if (this.adapter.isEnabled()) {
					discoverable = true;
					break;
				}
			}
			if (!discoverable) {
				Log.d("BlueToothManage", "蓝牙开启失败");
			}
		}
		if (!discoverable) {
			return Boolean.valueOf(false);
		}
		this.configs = XmlUtil.loadConfigs(this.context);
		if (this.configs != null) {
			Log.d("BlueToothManage", "匹配本机的总共有" + this.configs.size() + "个配置");
			for (int i = 0; i < this.configs.size(); i++) {
				Log.d("BlueToothManage", "配置" + i + ":" + this.configs.get(i));
			}
		}
		applyParams(obj);
		Log.d("BlueToothManage", "当前配置连接方式:" + BluetoothState.getDialogMode());
		// When slot 5 asked for it, discovery starts now and its result becomes the result of
		// init.
		if (BluetoothState.isBusy()) {
			return Boolean.valueOf(BluetoothState.startDiscovery());
		}
		return Boolean.valueOf(true);
	}

	// 按PN设置连接方式，由BtConnector反射调用
	boolean setConnFromConfig(String pn) {
		// Fills only the PN slot, yet still resets the scanner and disconnects, as init does.
		return applyParams(new Object[] { null, null, pn });
	}

	public boolean disableAdapter() {
		DeviceDialog.stopScan();
		return adapter.disable();
	}

	@Override
	public boolean connect(Object bluetoothDevice) {
		Log.d("BlueToothManage", "当前配置连接方式:" + BluetoothState.getDialogMode());
		// On success, message 2 goes to the handler and the thread spins for up to 8 s waiting for
		// DeviceDialog.connected; a timeout or a failed connect sends message 3. reconnectEnabled
		// records the outcome, and disconnect checks it.
		boolean connectionMode = BluetoothClient.connect((BluetoothDevice) bluetoothDevice, BluetoothState.getDialogMode());

		if (connectionMode) {
			handler.obtainMessage(2).sendToTarget();
			long stemp = SystemClock.elapsedRealtime();
			long timeout = 8000L;

			while (true) {
				if (SystemClock.elapsedRealtime() - stemp > timeout) {
					connectionMode = false;
					handler.obtainMessage(3).sendToTarget();
					break;
				}
				if (DeviceDialog.connected) {
					break;
				}
			}
		} else if (!connectionMode) {
			handler.obtainMessage(3).sendToTarget();
		}
		BluetoothState.reconnectEnabled = connectionMode;
		BluetoothState.cancelDiscovery();
		return connectionMode;
	}

	/**
	 * Reloads the configs through XmlUtil instead of using this.configs, and compares deviceType
	 * without regard to case; a null entry ends the search with false.
	 */
	public boolean hasConfigFor(String name) { // 是否包含该设备的配置
		try {
			if (this.context == null) {
				Log.d("BlueToothManage", "音频未初始化");
				return false;
			}
			List configs = XmlUtil.loadConfigs(this.context);
			if ((configs == null) || (configs.size() == 0)) {
				return false;
			}
			for (int i = 0; i < configs.size(); i++) {
				BtConfigBean config = (BtConfigBean) configs.get(i);
				if (config == null) {
					Log.d("BlueToothManage", "当前配置项为空");
					return false;
				}
				String deviceType = config.deviceType;
				if ((deviceType == null) || (!deviceType.equalsIgnoreCase(name)))
					continue;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean disconnect() {
		// Returns true at once when no successful connect is recorded. Otherwise it releases the
		// scanner and spins for up to 30 s waiting for connected to clear; on timeout it returns
		// false and keeps reconnectEnabled set, so a later call tries again. The progress dialog
		// is dismissed on every path.
		boolean disconnect = true;
		if (!BluetoothState.reconnectEnabled)
			return disconnect;
		try {
			scanner.release();
			long timeWait = SystemClock.elapsedRealtime();
			long timeoutS = 30000L;

			while (true) {
				if (SystemClock.elapsedRealtime() - timeWait > timeoutS) {
					disconnect = false;
					break;
				}
				if (!DeviceDialog.connected) {
					break;
				}
			}
			BluetoothState.reconnectEnabled = (disconnect ? false : true);
		} catch (Exception e) {
			e.printStackTrace();
			boolean i = false;
			return i;
		} finally {
			DeviceDialog.dismissProgress();
		}
		return disconnect;
	}

	public boolean updateConfigs(String data) {
		// data holds one or more mobile fragments without a root, so it is wrapped before parsing.
		// The in-memory configs are replaced even when the directory is not ready, but true is
		// returned only after a save; saveObject reports no failure, so true means a save was
		// attempted.
		boolean flag = false;
		try {
			if (this.context == null) {
				Log.d("BlueToothManage", "蓝牙SDK未初始化");
				return flag;
			}
			if ((this.configs == null) || (this.configs.size() == 0)) {
				Log.d("BlueToothManage", "当前无配置信息,准备保存网络下载的参数");
			} else {
				Log.d("BlueToothManage", "当前已有配置信息,准备更新成网络下载的参数");
			}
			if ((data == null) || (data.trim().length() == 0)) {
				Log.d("BlueToothManage", "网络下载的参数为空，更新配置失败");
				return flag;
			}
			data = "<allConfigs>" + data + "</allConfigs>";
			Log.d("BlueToothManage", "准备获取所有参数数据");
			List configs = parseConfigs(new ByteArrayInputStream(data.getBytes()));
			if (configs != null) {
				Log.d("BlueToothManage", "总共有" + configs.size() + "个配置");
				for (int i = 0; i < configs.size(); i++) {
					Log.d("BlueToothManage", "配置" + i + ":" + configs.get(i));
				}
				this.configs = configs;
			} else {
				Log.d("BlueToothManage", "网络下载的参数解析失败，更新配置失败");
				return flag;
			}
			if (ConfigStorage.isConfigDirReady(this.context)) {
				ConfigStorage.saveObject(this.context, this.configs, "mobileConfigs");
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			boolean bool = false;
			return bool;
		}
		boolean bool = flag;
		return bool;
	}

	@Override
	public boolean cancel() {
		// Calls BluetoothClient.cancel, spins for 1 s, then reads one reply through send(null, 0,
		// buffer, 3000, true). Success requires a 10-byte reply that starts with 0x81.
		boolean flag = true;
		BluetoothClient.cancel();
		long start = SystemClock.elapsedRealtime();
		long time = 1000L;
		// 等待1秒
		do {
		} while (SystemClock.elapsedRealtime() - start <= time);

		byte[] buffer = new byte[300];
		int length = 0;
		length = BluetoothClient.send(null, 0, buffer, 3000, true);
		Log.d("BlueToothManage", "cancel return" + HexUtil.toHexString(buffer, length));

		// The length test runs first, so a failed or short read is rejected before the buffer is
		// inspected.
		if ((length == 10) && (HexUtil.toHexString(buffer, 1).equals("81"))) {
			flag = true;
		} else {
			flag = false;
		}

		return (flag);
	}

}
