package com.cylalix.audio.core.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/** 
 * @ClassName: AssetUtil 
 * @Description: 资产
 */
public final class AssetUtil {
	
	/**
	 * Returns null instead of throwing when the asset cannot be opened. The caller owns and closes
	 * the stream.
	 */
	public static InputStream openAsset(AssetManager paramAssetManager, String paramString){
		InputStream localInputStream = null;
		try {
			localInputStream = paramAssetManager.open(paramString);
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		}
		return localInputStream;
	}

}
