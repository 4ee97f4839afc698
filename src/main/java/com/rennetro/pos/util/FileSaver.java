package com.rennetro.pos.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.os.Environment;

/**
 * Writes bytes to a file on the external storage.
 */
public class FileSaver {

	/** Saves the bytes as dir/name under the external storage root and returns the file's path, or null on failure. */
	public static String saveFile(String dir, String name, byte[] data) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		folder.mkdirs();
		File file = new File(folder, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
