/*
 * Opens a named asset stream and returns null instead of throwing when opening fails, so callers
 * check for null and close it.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public final class AssetUtil {

	public static final InputStream openAsset(AssetManager assetManager,
			String name) {
		InputStream is = null;
		try {
			is = assetManager.open(name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

}
