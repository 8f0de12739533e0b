/*
 * Runs a TweetView that implements LoadPictureTask once at once and then every 60 seconds on a
 * single daemon thread. The executor and the current future are static, so load() on any instance
 * cancels whatever task was scheduled last, and shutdown() stops the executor for every instance;
 * a load() after that is rejected by the executor.
 */
package cn.com.melrolix.qidian.utils;

import android.util.Log;

import cn.com.melrolix.qidian.view.TweetView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ForeachLoader {
	private static final int INITIAL_DELAY = 0;
	private static final int PERIOD = 60;
	public static final String TAG = "ForeachLoader";
	private static final ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
	private static ScheduledFuture<?> future = null;
	private LoadPictureTask mTask;

	public ForeachLoader(TweetView tweetView) {
		Log.d(TAG, "ForeachLoader is create");

		try {
			mTask = (LoadPictureTask) tweetView;
		} catch (ClassCastException e) {
			throw new ClassCastException(tweetView.getClass().getSimpleName()
					+ " must implement LoadPictureTask");
		}

	}

	public void load() {
		cancel();

		Log.d(TAG, "LoaderTask is run");

		future = executor.scheduleAtFixedRate(mTask, INITIAL_DELAY, PERIOD,
				TimeUnit.SECONDS);
	}

	private void cancel() {
		Log.d(TAG, "previous LoaderTask is cancel");
		if (future != null) {
			// Passing true interrupts a run already in progress, so an old task stops before its
			// replacement is scheduled.
			future.cancel(true);
			future = null;
		}
	}

	public void shutdown() {
		Log.d(TAG, "LoaderTask is destory");
		cancel();
		executor.shutdown();
	}

	private static final class DaemonThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			// Daemon threads do not keep the JVM running, so a pending task never holds up process
			// exit.
			t.setDaemon(true);
			return t;
		}
	}

	public static interface LoadPictureTask extends Runnable {

	}
}
