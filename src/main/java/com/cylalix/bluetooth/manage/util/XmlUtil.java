package com.cylalix.bluetooth.manage.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylalix.bluetooth.cache.ConfigStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Bluetooth config files util
 */
public final class XmlUtil {

	private static String defaultConfigPath = "btConfig/default.xml";
	private static String configDir = "btConfig";

	/**
	 * get the text value of the node, with spaces removed
	 * 
	 * @param paramNode
	 *            the element whose first text child is read
	 * @return the text, or null if the node has no text child
	 */
	private static String getTextValue(Node paramNode) {
		NodeList nodeList = paramNode.getChildNodes();
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				// Only the first text child is used, and only spaces are removed; tabs and
				// newlines stay.
				if ("#text".equals(node.getNodeName()))
					return node.getNodeValue().replace(" ", "");
			}
		}
		return null;
	}

	/**
	 * Load configs, if local data base exist then get by load local cache.
	 * otherwise get by parse default config file. And filter out the target
	 * bluetooth device to connect according to model, at last cache it
	 */
	public static List loadConfigs(Context context) {
		// A cached non-null list wins, and the asset files are not read again.
		Object obj = ConfigStorage.loadObject(context, "mobileConfigs");
		List list;
		if (obj != null) {
			list = (List) obj;
			Log.d("XmlUtil", "已从本地库读取参数配置列表");
		} else {
			Log.d("XmlUtil", "从sdk配置文件加载配置参数列表");
			List cfglist = parseAllConfigs(context);
			list = new ArrayList();
			for (int j = 0; j < cfglist.size(); j++) {
				BtConfigBean configBean = (BtConfigBean) cfglist.get(j);
				// Case-insensitive match, the same rule that parseConfigFile applies.
				if (android.os.Build.MODEL.equalsIgnoreCase(configBean.model))
					list.add(configBean);
			}

			// Only a non-empty result is cached, so a model with no match reparses the assets on
			// every call.
			if (list.size() > 0 && ConfigStorage.isConfigDirReady(context)) {
				ConfigStorage.saveObject(context, list, "mobileConfigs");
			}
		}
		return list;
	}

	/**
	 * parse device bluetooth config file, if find target node model which is
	 * equal to device model then create a target model BtConfigBean and store
	 * it in the result list. Otherwise nothing is added
	 */
	private static void parseConfigFile(Context context, ArrayList result,
			String filePath) {
		InputStream in = null;
		try {
			DocumentBuilder documentbuilder = DocumentBuilderFactory
					.newInstance().newDocumentBuilder();
			// A parse or IO error is printed and ends this file only. Beans already added from
			// earlier files stay in result.
			in = AssetUtil.openAsset(context.getAssets(), filePath);
			NodeList nodelist = documentbuilder.parse(in)
					.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodelist.getLength(); i++) {
				Node node = nodelist.item(i);
				String s = node.getNodeName();
				if (s != null && s.equals("mobile")) {
					NodeList list = node.getChildNodes();
					Node node2 = node.getAttributes().getNamedItem("model");
					if (node2 != null) {
						// Every mobile element whose model attribute matches adds its own bean, so
						// duplicates across files are kept.
						if (node2.getNodeValue().equalsIgnoreCase(android.os.Build.MODEL)) {
							BtConfigBean btConfig = new BtConfigBean();
							btConfig.model = node2.getNodeValue();
							for (int j = 0; j < list.getLength(); j++) {
								Node node3 = list.item(j);
								String s1 = node3.getNodeName();
								// Unknown child elements are ignored and their fields stay null.
								if (!s1.equals("#text")) {
									if (s1.equals("deviceType")) {
										btConfig.deviceType = getTextValue(node3);
									} else if (s1.equals("factory")) {
										btConfig.factory = getTextValue(node3);
									} else if (s1.equals("connType")) {
										btConfig
												.setConnType(getTextValue(node3));
									} else {
										continue;
									}
								}
							}
							result.add(btConfig);
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * get all configs of bluetooth device models by search all config file in
	 * the btConfig dir
	 * 
	 * @return a list of bluetooth device config BtConfigBean
	 */
	private static List parseAllConfigs(Context context) {
		Log.d("XmlUtil", "开始解析btConfig");
		ArrayList configs = new ArrayList();
		try {
			// Lists every file in the btConfig assets folder, not just default.xml.
			String files[] = context.getAssets().list(configDir);
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					Log.d("XmlUtil", "加载文件:" + files[i]);
					StringBuilder strbuilder = new StringBuilder();
					strbuilder.append(configDir);
					strbuilder.append("/");
					strbuilder.append(files[i]);
					// For example, "default.xml" becomes "btConfig/default.xml".
					parseConfigFile(context, configs, strbuilder.toString());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return configs;
	}
}
