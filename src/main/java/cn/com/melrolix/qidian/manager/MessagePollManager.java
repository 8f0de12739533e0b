/*
 * Runs a caller-supplied Poll callback on a single background thread, once right away and then
 * again Constants.INTERVAL milliseconds after each run ends. StartPoll and StopPoll are
 * synchronized and share the executor field, where null means idle. This lets the pair be called
 * repeatedly and in any order without creating two pollers.
 */
package cn.com.melrolix.qidian.manager;

import android.util.Log;

import cn.com.melrolix.qidian.utils.Constants;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 消息轮询：开启后立即并每隔Constants.INTERVAL毫秒在工作线程调用一次Poll.requestPoll()
 */
public class MessagePollManager {

	private static final String TAG = "MessagePollManager";
	private final Poll poll;
	private ScheduledExecutorService executor;

	public MessagePollManager(Poll poll) {
		this.poll = poll;
	}

	/**
	 * 已在轮询时不重复开启
	 */
	public synchronized void StartPoll() {
		if (executor != null) {
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor();
		// Uses fixed delay rather than fixed rate, so a slow requestPoll pushes the next call back
		// instead of letting calls pile up.
		executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// 一次失败不能中断后续轮询
				try {
					poll.requestPoll();
				} catch (RuntimeException e) {
					Log.e(TAG, "poll failed", e);
				}
			}
		}, 0, Constants.INTERVAL, TimeUnit.MILLISECONDS);
	}

	public synchronized void StopPoll() {
		if (executor != null) {
			// shutdownNow also interrupts a poll that is running, and clearing the field lets a
			// later StartPoll build a fresh executor.
			executor.shutdownNow();
			executor = null;
		}
	}

	public interface Poll {
		void requestPoll();
	}
}
