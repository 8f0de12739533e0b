// Stands in for the xUtils 2.x fork's enum telling where a loaded bitmap came from.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	MEMORY_CACHE, DISK_CACHE, URI
}
