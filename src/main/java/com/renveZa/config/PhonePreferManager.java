/*
 * Picks one of three device parameter tables by a selector constant and looks up the running
 * device's Build.MODEL in it, falling back to default parameters when the model is absent. Every
 * call builds a fresh table object, and the listing and support checks use the same lookup.
 */
package com.renveZa.config;

import android.os.Build;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class PhonePreferManager
{
	public static final int	GU_SONG_GANG		= 1;
	public static final int	LI_GUANG_HUI_1	= 2;
	public static final int	LI_GUANG_HUI_2		= 3;
	
	/***
	 * 根据Build.MODEL名称获取该型号手机对应的参数
	 * @return 该型号手机的参数
	 */
	public static PhonePrefer getPhonePrefer(int who)
	{
		LinkedHashMap<String, PhonePrefer> list = getPhonePreferList(who);
		String model = android.os.Build.MODEL;
		if (list.containsKey(model))
		{
			return list.get(model);
		}
		else
		{
			return PhonePrefer.getInstanceOfdefaultParams();
		}
	}
	
	public static LinkedHashMap<String, PhonePrefer> getPhonePreferList(int who)
	{
		PhonePreferList instance = null;
		
		// Only the three selector constants assign a table here.
		switch (who)
		{
			case GU_SONG_GANG:
				instance = new PhonePreferListGuSongGang();
				break;
				
			case LI_GUANG_HUI_1:
				instance = new PhonePreferListLiGuanghuiOne();
				break;
				
			case LI_GUANG_HUI_2:
				instance = new PhonePreferListLiGuanghuiTwo();
				break;
				
			default:
				break;
		}
		return instance.moblieAdapterList;
	}
	
	/***
	 * 获取本程序已经支持的手机名称列表
	 * @return 返回本程序已经支持的手机名称列表
	 */
	public static String getSupportedMobileName(int who)
	{
		HashMap<String, PhonePrefer> list = getPhonePreferList(who);
		Set<String> keys = list.keySet();
		StringBuilder mobileName = new StringBuilder();
		int i = 0;
		PhonePrefer.PhoneBrand currentBrand = null;
		// The map keeps insertion order, so a brand heading is written each time the brand differs
		// from the previous entry; models A and B of one brand then C of another give a heading,
		// [1] A, [2] B, a second heading, then [3] C, each entry on its own line.
		for (String name : keys)
		{
			i++;
			PhonePrefer.PhoneBrand brand = list.get(name).phoneBrand;
			if (brand != currentBrand)
			{
				mobileName.append(PhonePrefer.getBrandNameString(brand) + ":\n");
				currentBrand = brand;
			}
			mobileName.append(" [" + i + "] " + name + ",");
			mobileName.append("\n");
		}
		return mobileName.toString();
	}
	
	public static boolean isSupport(int who){
		String model = android.os.Build.MODEL;
		return getPhonePreferList(who).containsKey(model);
	}
}
