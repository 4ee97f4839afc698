package com.cylalix.audio.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** 
 * @ClassName: ConfigStorage 
 * @Description: 配置存储
 */
public final class ConfigStorage {
	
	/**
	 * Reads one serialized object from the config directory. Returns null for a null or empty
	 * name, a missing file, or a read or class failure.
	 */
	public static Object loadObject(Context paramContext, String paramString) {
		Object localObject = null;
		//如果文件名为空
		if ((paramString == null) || (paramString.equals("")))
			return localObject;
		//如果配置文件不存在
		File localFile = new File(getConfigDir(paramContext) + "/" + paramString);
		if (!localFile.exists())
			return null;
		Object r = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(localFile);
			ois = new ObjectInputStream(fis);
			r = ois.readObject();
			if (r == null)
				return r;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return r;
	}

	/**
	 * A null object or an empty name does nothing. Any existing file is deleted before writing, so
	 * a failed write leaves no old object behind.
	 */
	public static void saveObject(Context context, Object paramObject,
			String paramString) {
		//如果配置类为空或者文件名为空
		if ((paramObject == null) || (paramString == null)
				|| (paramString.equals("")))
			return;
		File localFile = new File(getConfigDir(context) + "/" + paramString);
		//如果配置类文件存在,删除
		if (localFile.exists())
			localFile.delete();
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			localFile.createNewFile();
			fos = new FileOutputStream(localFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(paramObject);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			else if (fos != null)
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
	}

	/**
	* @Title: hasConfigDir 
	* @Description: 是否存在配置文件夹,不存在则创建一个
	* @param context
	* @return
	 */
	public static boolean hasConfigDir(Context context) {
		// getDir creates the directory when it is absent, so this normally returns true.
		File localFile = context
				.getDir("AUDIO_SDK_CONFIGS", Context.MODE_PRIVATE);
		return localFile != null && localFile.exists()
				&& localFile.isDirectory();
	}

	/**
	* @Title: getConfigDir 
	* @Description: 获得配置文件夹路径
	* @param context
	* @return
	 */
	private static String getConfigDir(Context context) {
		// Path of the AUDIO_SDK_CONFIGS directory, which getDir creates if absent. Returns null
		// when it is not a usable directory.
		File localFile = context.getDir("AUDIO_SDK_CONFIGS",
				Context.MODE_PRIVATE);
		if ((localFile != null) && (localFile.exists())
				&& (localFile.isDirectory())) {
			return localFile.getPath();
		}
		return null;
	}

	/**
	* @Title: clearCache 
	* @Description: 清理文件缓存
	* @param context
	* @param fileName
	 */
	public static void clearCache(Context context, String fileName) {
		//如果文件名为空
		if ((fileName == null) || (fileName.equals("")))
			return;
		//如果配置文件存在,删除
		File localFile = new File(getConfigDir(context) + "/" + fileName);
		// A missing file is left alone, and the delete result is ignored.
		if (localFile.exists())
			localFile.delete();
	}
}
