/*
 * Writes raw audio samples to a timestamped .pcm file when Config.isNeedWritePCMFile is set, in
 * the order create, save for each buffer, then close. It relies on Config.fileSaveDirPath having
 * been set elsewhere, and does nothing when that path is null.
 */
package com.renveZa.logs;

import android.os.Build;

import com.renveZa.audioDevice.Utils;
import com.renveZa.config.Config;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PCMFileSaver
{
	DataOutputStream					dos		= null;

	public void close()
	{
		if (Config.isNeedWritePCMFile && Config.fileSaveDirPath != null)
		{
			try
			{
				if (dos != null)
				{
					dos.flush();
					dos.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void create()
	{
		if (Config.isNeedWritePCMFile)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss");
			String fileName = sdf.format(new Date());
			if(Config.fileSaveDirPath==null){
				O.d1("**没有找到可用的SD卡目录！日志文件将无法保存");
			}else{
				O.d1("** 找到可用SD卡位置：/mnt/" + Config.fileSaveDirPath);
				// The name combines the time pattern, where hh is the 12-hour clock, with the
				// device model; an earlier file of that name is deleted first.
				File pcmFile = new File(Config.fileSaveDirPath + "/xd_" + fileName + "_" + Build.MODEL + ".pcm");
				if (pcmFile.exists())
					pcmFile.delete();
				try
				{
					FileOutputStream fos = new FileOutputStream(pcmFile);
					BufferedOutputStream buffer = new BufferedOutputStream(fos);
					dos = new DataOutputStream(buffer);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void save(short[] data)
	{
		if (Config.isNeedWritePCMFile && Config.fileSaveDirPath != null)
		{
			try
			{
				// Each buffer is flushed right away, and any exception is printed and dropped so
				// the caller keeps running.
				byte[] savebuffer = Utils.short2Bytes(data);
				dos.write(savebuffer);
				dos.flush();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
