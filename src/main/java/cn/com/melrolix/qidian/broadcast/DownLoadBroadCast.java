/*
 * Broadcast receiver whose onReceive returns at once, taking no action on any intent.
 */
package cn.com.melrolix.qidian.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownLoadBroadCast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
