/*
 * Builds the device configuration list in stages: loadSdkConfigs turns each <sdk> element of the
 * config.xml asset into a ProbeResult, loadConfigInfos loads the class each names and pulls its
 * presets into MobileConfig entries by reflection, and toConfigEntries appends a bare entry per
 * default SDK. fillConfigForDevice and findByPackage then pick one entry from that list. State
 * travels only in the lists passed between calls.
 */
package com.cylalix.audio.core.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.core.model.MobileConfig;
import com.cylalix.audio.core.model.ProbeResult;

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

public final class ConfigXmlParser {
	private static String CONFIG_FILE = "config.xml";

	/**
	 * Mutates and returns the first entry whose default-SDK flag is set, stamping it with
	 * deviceLabel and the Build manufacturer and model and setting every tuning field to the
	 * string "n"; returns null for a null list or when no entry is a default SDK.
	 */
	public static MobileConfig fillConfigForDevice(List<MobileConfig> list,
			String deviceLabel) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				MobileConfig info = list.get(i);
				if (info.isDefaultSDK()) {
					info.deviceType = deviceLabel;
					info.factory = Build.MANUFACTURER;
					info.model = Build.MODEL;
					info.minAmplitude = "n";
					info.pcmBuffer = "n";
					info.sampleRate = "n";
					info.responseDelayFir = "n";
					info.timeout = "n";
					info.playDelay = "n";
					info.initTrackArgs = "n";
					info.support3675Only = "n";
					info.maxAmplitude = "n";
					info.responseDelay = "n";
					info.responsePreLength = "n";
					info.preLength = "n";
					info.endLength = "n";
					info.immediate = "n";
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * 提取指定节点的文本值
	 * 
	 * @param node
	 *            节点
	 * @return 文本值
	 */
	private static String getNodeText(Node node) {
		// Returns the first text child with space characters removed, e.g. " com.a " gives
		// "com.a"; tabs and newlines stay, and an element with no text child, such as an empty
		// tag, yields null.
		NodeList nodeList = node.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node firstNode = nodeList.item(i);
				if ("#text".equals(firstNode.getNodeName())) {
					return firstNode.getNodeValue().replace(" ", "");
				}
			}
		}
		return null;
	}

	public static List<ProbeResult> loadSdkConfigs(Context context) {
		Log.d("XmlUtil", "开始解析sdkConfig.xml");
		ArrayList<ProbeResult> list = new ArrayList<ProbeResult>();
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document doc = null;
		InputStream inputStream = null;
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			inputStream = AssetUtil.openAsset(context.getAssets(), CONFIG_FILE);
			// A parse or I/O failure is printed and the list is still returned, empty if parsing
			// never reached the loop; the finally block closes the asset stream in every case.
			doc = builder.parse(inputStream);
			Element root = doc.getDocumentElement();
			NodeList nodeList = root.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				String classname = node.getNodeName();
				if ((classname != null) && classname.equals("sdk")) {
					NodeList nodeDetail = node.getChildNodes();
					ProbeResult detail = new ProbeResult();
					for (int j = 0; j < nodeDetail.getLength(); j++) {
						Node tmpNode = nodeDetail.item(j);
						String tagName = tmpNode.getNodeName();
						if (!tagName.equals("#text")) {
							if (tagName.equals("package")) {
								detail.setLabel(getNodeText(tmpNode));
							} else if (tagName.equals("defaultSDK")) {
								// The mere presence of a <defaultSDK> tag marks the entry ready;
								// its text is never read.
								detail.markReady();
							} else if (tagName.equals("target")) {
								detail.setDetail(getNodeText(tmpNode));
							} else if (tagName.equals("config")) {
								detail.setNote(getNodeText(tmpNode));
							} else if (tagName.equals("mobileConfig")) {
								detail.setPath(getNodeText(tmpNode));
							}
						}
					}
					list.add(detail);
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.d("XmlUtil", "总共有:" + list.size() + "个SDK");
		return list;
	}

	public static List<MobileConfig> loadConfigInfos(Context context,
			List<ProbeResult> list) {
		List<MobileConfig> configInfos = new ArrayList<MobileConfig>();
		for (int i = 0; i < list.size(); i++) {
			ProbeResult detail = list.get(i);
			try {
				// The config tag's value is loaded as a class; if it cannot be found the stack
				// trace is printed and that SDK contributes nothing.
				Class<?> clazz = Class.forName(detail.getNote());

				// 调用getAllConfigInfo(int, Context)函数，获取所有的配置信息
				Object allConfigs3675 = ReflectUtils.invokeMethod(
						"getAllConfigInfo", clazz, new Object[] { Integer.valueOf(0), context },
						new Class[] { Integer.TYPE, Context.class });
				// getAllConfigInfo is invoked on the Class object itself, so it must be a static
				// method taking (int, Context); ReflectUtils gives null on any reflective failure,
				// and a non-null result must be a List or the cast below throws.
				Object allConfigs14700 = ReflectUtils.invokeMethod(
						"getAllConfigInfo", clazz, new Object[] { Integer.valueOf(3), context },
						new Class[] { Integer.TYPE, Context.class });

				if ((allConfigs3675 != null) || (allConfigs14700 != null)) {
					// A non-empty list for rate 3 wins and continue skips the rate 0 list, so each
					// SDK contributes presets for one rate only: if rate 3 yields 2 presets and
					// rate 0 yields 5, two entries with baudrate 3 are added.
					if ((allConfigs14700 != null)
							&& (((List<?>) allConfigs14700).size() > 0)) {
						Log.d("XmlUtil", "发现14700参数");
						List<?> list2 = (List<?>) allConfigs14700;
						appendConfigs(configInfos, list2, detail, clazz, 3);
						continue;
					}

					if ((allConfigs3675 != null)
							&& (((List<?>) allConfigs3675).size() > 0)) {
						Log.d("XmlUtil", "发现3675参数");
						List<?> list3 = (List<?>) allConfigs3675;
						appendConfigs(configInfos, list3, detail, clazz, 0);
					}
				}

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return configInfos;
	}

	public static List<MobileConfig> toConfigEntries(List<ProbeResult> list,
			List<MobileConfig> configInfos) {
		// Appends to and returns the caller's own list; each ready ProbeResult adds one entry
		// carrying only its class names and default flag, with no preset values.
		if (configInfos == null) {
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			ProbeResult detail = list.get(i);
			if (detail.isReady()) {
				MobileConfig configEntry = new MobileConfig();

				configEntry.setTargetClass(detail.getDetail());
				configEntry.setConfigClass(detail.getNote());
				configEntry.setDefaultSDK(detail.isReady());
				configEntry.setMobileConfigClass(detail.getPath());
				configInfos.add(configEntry);
			}
		}
		return configInfos;
	}

	private static void appendConfigs(List<MobileConfig> target,
			List<?> subList, ProbeResult detail, Class<?> clazz, int baudrate) {
		// Each preset object's fields are copied into a new MobileConfig, then the SDK's class
		// names, default flag and the rate that produced the list are set over them.
		for (int j = 0; j < subList.size(); j++) {
			Object presetInfo = subList.get(j);
			MobileConfig info = new MobileConfig();
			FieldCopier.copyFields(info, presetInfo);

			info.setTargetClass(detail.getDetail());
			info.setConfigClass(clazz.getName());
			info.setDefaultSDK(detail.isReady());
			info.setMobileConfigClass(detail.getPath());
			info.baudrate = baudrate;
			target.add(info);
		}
	}

	public static MobileConfig findByPackage(List<MobileConfig> list,
			String deviceType) {
		// Returns the first entry whose deviceType equals the argument, skipping entries with no
		// deviceType; null if the list is null or nothing matches.
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				MobileConfig item = list.get(i);
				if ((item.deviceType != null)
						&& (item.deviceType.equals(deviceType))) {
					return item;
				}
			}
		}
		return null;
	}
}
