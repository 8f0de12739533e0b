// Stand-in for the Tencent MTA statistics SDK (com.tencent.stat), which no registry serves.
// Statistics are not collected: every call records and sends nothing.
package com.tencent.stat;

import android.content.Context;

public class StatService {

	public static boolean startStatService(Context context, String appKey, String sdkVersion) {
		// Always false here, unlike the MTA SDK, which returns true once the service has started.
		return false;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void trackBeginPage(Context context, String page) {
	}

	public static void trackEndPage(Context context, String page) {
	}
}
