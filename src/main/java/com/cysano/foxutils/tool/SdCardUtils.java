/*
 * External storage helpers: a mounted check, the storage root path, and rewriting paths onto that
 * root.
 */
package com.cysano.foxutils.tool;

import android.os.Environment;

public class SdCardUtils {

	public static boolean isSdCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 存储卡根目录(结尾不带"/")
	 */
	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 把旧的/sdcard、/mnt/sdcard开头的路径或相对路径换到当前存储卡根目录下
	 */
	public static String foarmatSdCardPath(String path) {
		String sdCardPath = getSdCardPath();
		if (path.startsWith(sdCardPath)) {
			return path;
		}
		int index = path.indexOf("/sdcard/");
		if (index >= 0) {
			// index + 7 keeps the slash after sdcard. Example: with root /storage/emulated/0,
			// "/mnt/sdcard/a.amr" becomes "/storage/emulated/0/a.amr".
			return sdCardPath + path.substring(index + 7);
		}
		return sdCardPath + (path.startsWith("/") ? "" : "/") + path;
	}

}
