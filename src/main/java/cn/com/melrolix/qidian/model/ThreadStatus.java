/*
 * The three lifecycle states of a background loading task.
 */
package cn.com.melrolix.qidian.model;

/**
 * 后台加载任务的状态
 */
public enum ThreadStatus {
	PENDING, RUNNING, FINISHED
}
