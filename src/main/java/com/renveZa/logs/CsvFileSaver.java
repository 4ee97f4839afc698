package com.renveZa.logs;

import android.os.Build;

import com.renveZa.config.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把采样数据保存为SD卡上的csv文件（每行一个采样值），只在Config.isNeedWriteParseLogToFile打开时工作
 */
public class CsvFileSaver
{
	PrintWriter	out	= null;

	/**
	 * 新建文件xd_<时间>_<机型>_<name>.csv，同名文件会被替换
	 */
	public void create(String name)
	{
		if (Config.isNeedWriteParseLogToFile)
		{
			if (Config.fileSaveDirPath == null)
				Config.fileSaveDirPath = UsableSdcardScaner.lookForFileSaveDirPath();
			if (Config.fileSaveDirPath != null)
			{
				String time = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss").format(new Date());
				File file = new File(Config.fileSaveDirPath + "/xd_" + time + "_" + Build.MODEL + "_" + name + ".csv");
				if (file.exists())
					file.delete();
				try
				{
					out = new PrintWriter(file);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void save(short[] data, int length)
	{
		if (out != null)
		{
			for (int i = 0; i < length; i++)
				out.println(data[i]);
			out.flush();
		}
	}

	public void close()
	{
		if (out != null)
		{
			out.flush();
			out.close();
			out = null;
		}
	}
}
