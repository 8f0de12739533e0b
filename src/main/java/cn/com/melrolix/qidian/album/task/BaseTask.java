/*
 * AsyncTask base that runs doTask on the background thread and catches any exception. On the main
 * thread it passes the result, or the wrapped exception, to the listener. Each task is an Observer
 * so that TaskManager can cancel it, and it removes itself from TaskManager when it finishes or is
 * cancelled. This class never adds itself as an observer.
 */
package cn.com.melrolix.qidian.album.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.melrolix.qidian.album.AlbumConnectException;

import java.util.Observable;
import java.util.Observer;

/**
 * 异步任务基类：doTask在后台执行，结果或异常在主线程交给TaskListener；TaskManager.cancelAll()时取消
 */
public abstract class BaseTask<Params, Result> extends AsyncTask<Params, Void, Result> implements Observer {

	protected Context mContext;
	private TaskListener<Result> listener;
	private Exception exception;

	public BaseTask(Context context) {
		this.mContext = context;
	}

	public void setTaskListener(TaskListener<Result> listener) {
		this.listener = listener;
	}

	protected abstract Result doTask(Params... params) throws Exception;

	@Override
	protected final Result doInBackground(Params... params) {
		try {
			return doTask(params);
		} catch (Exception e) {
			// A set exception marks failure; a doTask that returns null normally still reports
			// success with null.
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		// Removing itself first means later cancelAll calls no longer reach a finished task.
		TaskManager.getInstance().deleteObserver(this);
		// Without a listener the result is dropped.
		if (listener == null) {
			return;
		}
		if (exception != null) {
			listener.onFailed(new AlbumConnectException(exception));
		} else {
			listener.onSucess(result);
		}
	}

	@Override
	protected void onCancelled() {
		TaskManager.getInstance().deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Runs when TaskManager.cancelAll notifies. cancel(true) may interrupt doTask, and
		// onCancelled then runs instead of onPostExecute, so the listener gets no callback.
		cancel(true);
	}

	public interface TaskListener<T> {
		void onSucess(T result);

		void onFailed(AlbumConnectException exception);
	}
}
