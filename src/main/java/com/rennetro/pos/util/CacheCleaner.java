package com.rennetro.pos.util;

import java.io.File;

import android.content.Context;

/**
 * Empties the app's cache directories.
 */
public class CacheCleaner {

	private final Context context;

	public CacheCleaner(Context context) {
		this.context = context;
	}

	public void clearCache() {
		clear(context.getCacheDir());
		clear(context.getExternalCacheDir());
	}

	private void clear(File dir) {
		if (dir == null) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				FileUtil.deleteDir(child);
			}
		}
	}
}
