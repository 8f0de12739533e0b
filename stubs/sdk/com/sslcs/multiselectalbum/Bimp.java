// Stand-in for the multi-select album helper (com.sslcs.multiselectalbum), which no registry serves.
package com.sslcs.multiselectalbum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Bimp {

	/** 已选图片的路径 */
	public static List<String> drr = new ArrayList<String>();

	/** 通知媒体库扫描新保存的图片 */
	public static void scanPhoto(Context context, String path) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}
}
