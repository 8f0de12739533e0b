/*
 * Gives access to the shared job queue and lets callers announce that the queue changed.
 */
package cn.com.melrolix.qidian.utils.remote;

/**
 * 文件上传/下载管理
 */
public interface RemoteManager {

	RemoteProvider getRemoteProvider();

	/**
	 * 任务队列有变化时通知观察者
	 */
	void notifyObservers();
}
