/*
 * Process-wide Observable that tasks observe; notifying it cancels them all.
 */
package cn.com.melrolix.qidian.album.task;

import java.util.Observable;

/**
 * 登记进行中的异步任务，cancelAll()取消全部
 */
public class TaskManager extends Observable {

	private static TaskManager instance;

	public static synchronized TaskManager getInstance() {
		if (instance == null) {
			instance = new TaskManager();
		}
		return instance;
	}

	public void cancelAll() {
		setChanged();
		notifyObservers();
		// Observers are cleared after notifying, so tasks started later must register again.
		deleteObservers();
	}
}
