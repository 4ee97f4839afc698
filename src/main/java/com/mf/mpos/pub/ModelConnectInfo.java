package com.mf.mpos.pub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connect addresses are "key=value" pairs joined by ';', e.g. "mac=00:11:22:33:44:55;type=1" for
 * Bluetooth or "sendleading=20;nMaxVolume=80" for audio. An empty address means all defaults.
 */
public class ModelConnectInfo {

	/**
	 * Returns the pairs in address order, keys and values as Strings.
	 */
	public static Map connectparse(String address)
	{
		Map map = new LinkedHashMap();
		if (address == null)
			return map;
		String[] items = address.split(";");
		for (int i = 0; i < items.length; i++)
		{
			int pos = items[i].indexOf('=');
			if (pos > 0)
			{
				map.put(items[i].substring(0, pos).trim(), items[i].substring(pos + 1).trim());
			}
		}
		return map;
	}

	/**
	 * Returns the numeric values of the address in order; a value that is not a number is left out.
	 */
	public static int[] AddressToValue(String address)
	{
		Map map = connectparse(address);
		List<Integer> list = new ArrayList<Integer>();
		for (Object value : map.values())
		{
			try {
				list.add(Integer.valueOf(Integer.parseInt((String) value)));
			} catch (NumberFormatException e) {
			}
		}
		int[] ret = new int[list.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = list.get(i).intValue();
		return ret;
	}
}
