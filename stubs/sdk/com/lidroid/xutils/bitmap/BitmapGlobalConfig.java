// Stands in for the xUtils 2.x fork's shared bitmap settings; here only the cache listener.
package com.lidroid.xutils.bitmap;

public class BitmapGlobalConfig {

	private BitmapCacheListener bitmapCacheListener;

	public BitmapCacheListener getBitmapCacheListener() {
		return bitmapCacheListener;
	}

	public void setBitmapCacheListener(BitmapCacheListener bitmapCacheListener) {
		this.bitmapCacheListener = bitmapCacheListener;
	}
}
