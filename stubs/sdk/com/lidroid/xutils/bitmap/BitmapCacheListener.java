// Stands in for the xUtils 2.x fork's cache event listener; BitmapXUtils reports the per-uri clears on the main thread.
package com.lidroid.xutils.bitmap;

public interface BitmapCacheListener {

	void onInitMemoryCacheFinished();

	void onInitDiskFinished();

	void onClearCacheFinished();

	void onClearMemoryCacheFinished();

	void onClearDiskCacheFinished();

	void onClearCacheFinished(String uri);

	void onClearMemoryCacheFinished(String uri);

	void onClearDiskCacheFinished(String uri);

	void onFlushCacheFinished();

	void onCloseCacheFinished();
}
