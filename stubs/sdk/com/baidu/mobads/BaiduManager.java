// Stand-in for the Baidu Mobads ad SDK (com.baidu.mobads), which no registry serves: no ad service is started.
package com.baidu.mobads;

import android.content.Context;

public class BaiduManager {

	public static void init(Context context) {
	}
}
