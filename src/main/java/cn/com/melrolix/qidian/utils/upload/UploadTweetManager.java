/*
 * Gives tweet attachment uploads their own RemoteProvider, persisted in the "account_upload"
 * preferences file, so they are queued and resumed separately from class-file jobs.
 */
package cn.com.melrolix.qidian.utils.upload;

import android.content.Context;

import cn.com.melrolix.qidian.utils.remote.RemoteProvider;

/**
 * 动态附件上传管理，上传任务的队列与断点恢复同班级文件任务
 */
public class UploadTweetManager {

	private final RemoteProvider uploadJobProvider;

	public UploadTweetManager(Context context) {
		uploadJobProvider = new RemoteProvider(context, "account_upload");
	}

	public RemoteProvider getUploadJobProvider() {
		return uploadJobProvider;
	}
}
