/*
 * Finds a writable directory for saving files, preferring the external storage directory and
 * otherwise scanning the children of / and then /mnt.
 */
package com.renveZa.logs;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

public class UsableSdcardScaner
{

	/**
	 * 对于一个File，获取其是否是可写的文件夹
	 */
	public static boolean isDirUsable(File dir)
	{
		// Usable means existing, a directory and writable by this process.
		if (!dir.exists() || !dir.isDirectory() || !dir.canWrite())
			return false;
		return true;
	}

	/**
	 * 对于一个路径表示的文件，获取其是否是可写的文件夹
	 */
	public static boolean isDirUsable(String filePath)
	{
		
		File dir = new File(filePath);
		return isDirUsable(dir);
	}

	/**
	 * 用于存储文件的sd卡名称的关键字：
	 */
	public static String[] filterName = { "disk", "sd", "card" };

	public static String lookForFileSaveDirPath()
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!isDirUsable(path))
		{
			Vector<String> srcPaths = new Vector<String>();
			srcPaths.add("/");
			srcPaths.add("/mnt");
			File[] files;
			// Only the first root with any writable child is examined; /mnt is reached only when /
			// yields none, and null comes back when neither does.
			for (String srcPath : srcPaths)
			{
				files = new File(srcPath).listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						return (isDirUsable(pathname));
					}
				});
				if (files != null && files.length > 0)
				{
					String[] filePaths = new String[files.length];
					int i = 0;
					for (File file : files)
					{
						filePaths[i++] = file.getAbsolutePath();
					}
					// A path containing disk, sd or card in lower case wins, e.g. /mnt/sdcard over
					// /mnt/asec; otherwise the first listed child is returned, whose order
					// listFiles does not fix.
					for (String filePath : filePaths)
					{
						for (String str : filterName)
						{
							if (filePath.toLowerCase().contains(str))
								return filePath;
						}
					}
					return filePaths[0];
				}
			}
			return null;
		}
		return path;
	}
}
