/*
 * Callbacks for the lifecycle of one upload or download job: started, ended, failed or canceled.
 */
package cn.com.melrolix.qidian.utils.remote;

/**
 * 文件上传/下载任务的状态监听
 */
public interface RemoteJobListener {

	void remoteTaskStarted(RemoteJob job);

	void remoteTaskEnded(RemoteJob job);

	void remoteTaskErro(RemoteJob job);

	void remoteTaskCanceled(RemoteJob job);
}
