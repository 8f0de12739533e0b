package cn.com.melrolix.qidian.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.melrolix.qidian.service.DaemonService;

public class AwakeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("oed", "AwakeReceiver:receive");
		// Any broadcast that carries an action starts DaemonService; the action's value itself is
		// never checked.
		if (null == context || null ==intent) return;
		String action = intent.getAction();
		
		if (action == null) return;
		Intent mIntent = new Intent(context, DaemonService.class);
		context.startService(mIntent);
	}

}
