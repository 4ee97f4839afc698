package com.rennetro.pos.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Request bodies, reply lists and the state of the network.
 */
public class NetworkUtil {

	/** The map as a JSON object, its fields in the map's order. */
	public static String toJsonString(Map map) {
		StringBuilder json = new StringBuilder("{");
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			json.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':');
			json.append(entry.getValue() == null ? "null" : JSONObject.quote(entry.getValue().toString()));
			if (it.hasNext()) {
				json.append(',');
			}
		}
		return json.append('}').toString();
	}

	/** The reply's list (its array field), each entry as a map of its fields. */
	public static List<Map<String, String>> parseJsonLists(JSONObject reply) throws JSONException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Iterator keys = reply.keys();
		while (keys.hasNext()) {
			Object value = reply.get((String) keys.next());
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					Map<String, String> map = new LinkedHashMap<String, String>();
					Iterator fields = item.keys();
					while (fields.hasNext()) {
						String field = (String) fields.next();
						map.put(field, item.isNull(field) ? null : item.get(field).toString());
					}
					list.add(map);
				}
				break;
			}
		}
		return list;
	}

	/** This phone's first IPv4 address that is not the loopback, or null without one. */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
