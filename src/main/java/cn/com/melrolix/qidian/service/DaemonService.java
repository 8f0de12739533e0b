/*
 * A one-shot service that checks the login and the master reminder switch, then hands off to the
 * message service.
 */
package cn.com.melrolix.qidian.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.melrolix.qidian.AppContext;

import com.cysano.foxutils.data.StringUtils;

/**
 * 守护服务：被唤醒(开机等广播)时，已登录且开启了消息提醒就(重新)启动消息轮询服务MessageService
 */
public class DaemonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppContext appContext = (AppContext) getApplication();
		if (!StringUtils.isBlank(appContext.getHost().getId())
				&& appContext.loadNativeSettings().getIsReceiveNotification()) {
			appContext.startMessageService();
		}
		// Stops by this command's id, so a start that arrived in the meantime keeps the service
		// alive; START_NOT_STICKY means it is not restarted with a null intent after being killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
