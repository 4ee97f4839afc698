/*
 * Writes text lines to a file in the shared save directory, enabled either by the kingOrder field
 * or by Config.isNeedWriteParseLogToFile. create opens the file, save appends and flushes one line
 * per call, and close flushes and closes the writer and then the underlying stream.
 */
package com.renveZa.logs;

import android.os.Build;

import com.renveZa.config.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于将字符串保存到File
 * */
public class TxtFileSaver
{
	PrintWriter	out		= null;
	OutputStream os = null;
	/**
	 * When true, writing to file happens even if Config.isNeedWriteParseLogToFile is off.
	 */
	public boolean kingOrder = false;
	public void close()
	{
		if ((kingOrder||Config.isNeedWriteParseLogToFile) && Config.fileSaveDirPath != null)
		{
			if(out!=null){
				out.flush();
				out.close();
			}
			if(os!=null){
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void create(String txtFileName){
		if (kingOrder||Config.isNeedWriteParseLogToFile)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss");
			String fileName = sdf.format(new Date());
			// A found directory is stored in Config, so later savers such as the PCM writer reuse
			// it.
			if(Config.fileSaveDirPath==null)
				Config.fileSaveDirPath = UsableSdcardScaner.lookForFileSaveDirPath();
			if (Config.fileSaveDirPath != null)
			{
				File dir = null;
				// A null name yields a timestamped name with the device model; otherwise the given
				// name plus .txt, replacing any existing file.
				if(txtFileName==null)
				dir = new File(Config.fileSaveDirPath + "/xd_" + fileName + "_" + Build.MODEL + ".txt");
				else
					dir = new File(Config.fileSaveDirPath + "/" + txtFileName + ".txt");
				if (dir.exists())
					dir.delete();
				try
				{
					os = new FileOutputStream(dir);
					out = new PrintWriter(os);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					// Releases whatever was opened before the failure.
					close();
				}
			}
		}
	}

	public void save(String log)
	{
		if ((kingOrder||Config.isNeedWriteParseLogToFile) && Config.fileSaveDirPath != null)
		{
			try
			{
				out.println(log);
				out.flush();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
