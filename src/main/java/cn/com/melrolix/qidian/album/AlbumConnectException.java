/*
 * Checked exception that wraps whatever a BaseTask's doTask threw and is passed to
 * TaskListener.onFailed.
 */
package cn.com.melrolix.qidian.album;

/**
 * 异步任务失败，getCause()为原始异常
 */
public class AlbumConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlbumConnectException(Throwable cause) {
		super(cause);
	}
}
