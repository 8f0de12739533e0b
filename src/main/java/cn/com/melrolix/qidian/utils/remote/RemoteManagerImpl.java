/*
 * Holds one RemoteProvider persisted under Constants.ACCOUNT_DOWNLOAD and relays queue changes to
 * any java.util.Observable observers.
 */
package cn.com.melrolix.qidian.utils.remote;

import android.content.Context;

import cn.com.melrolix.qidian.utils.Constants;

import java.util.Observable;

/**
 * 班级文件任务管理：任务队列变化时通知观察者(文件列表页面)
 */
public class RemoteManagerImpl extends Observable implements RemoteManager {

	private final RemoteProvider remoteProvider;

	public RemoteManagerImpl(Context context) {
		remoteProvider = new RemoteProvider(context, Constants.ACCOUNT_DOWNLOAD);
	}

	@Override
	public RemoteProvider getRemoteProvider() {
		return remoteProvider;
	}

	@Override
	public void notifyObservers() {
		// Observable only notifies after being marked changed, so without setChanged the super
		// call would reach no observer.
		setChanged();
		super.notifyObservers();
	}
}
