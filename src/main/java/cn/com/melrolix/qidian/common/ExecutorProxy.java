/*
 * Runs tasks on the executor given at construction or, when that is null, on AsyncTask's shared
 * thread pool. execute catches any exception from the pool, such as a rejection, and saves it
 * through ExceptionUtils, while subit lets it reach the caller and returns the task's Future.
 */
package cn.com.melrolix.qidian.common;

import android.os.AsyncTask;

import com.cysano.foxutils.tool.ExceptionUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorProxy {
	private final ThreadPoolExecutor exec;
	private ExecutorService executor;
	public ExecutorProxy(ExecutorService executor) {
		
		if(executor != null) {
			this.executor = executor;
		}
		exec = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
	}
	
	public ExecutorProxy() {
		this(null);
	}
	
	public void execute(Runnable command) {
		try{
			if(executor != null) {
				executor.execute(command);
			} else {
			   exec.execute(command);
			}
		}catch (Exception e) {
			new ExceptionUtils().saveErrorLog(e);
		}
	}
	
	public Future<?> subit(Runnable command) {
		Future<?>  ret = null;
		if(executor != null) {
			ret = executor.submit(command);
		} else {
			ret = exec.submit(command);
		}
		
		return ret;
	}
	
	public ExecutorService getExecutor() {
		return executor;
	}
	
}
