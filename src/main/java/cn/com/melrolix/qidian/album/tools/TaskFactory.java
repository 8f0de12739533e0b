/*
 * Maps an int code to a new task; the caller casts the result to the concrete parameter and result
 * types.
 */
package cn.com.melrolix.qidian.album.tools;

import android.content.Context;

import cn.com.melrolix.qidian.album.task.BaseTask;
import cn.com.melrolix.qidian.album.task.CheckAccountTask;
import cn.com.melrolix.qidian.album.task.LoadAdInfoTask;
import cn.com.melrolix.qidian.album.task.LoadBitmapTask;

/**
 * 按类型创建异步任务：2 加载本地图片，8 加载广告，9 校验账号
 */
public class TaskFactory {

	public static BaseTask<?, ?> getTaskInstance(Context context, int type) {
		switch (type) {
		case 2:
			return new LoadBitmapTask(context);
		case 8:
			return new LoadAdInfoTask(context);
		case 9:
			return new CheckAccountTask(context);
		default:
			// Codes other than 2, 8 and 9 throw, e.g. 3 gives "unknown task type 3".
			throw new IllegalArgumentException("unknown task type " + type);
		}
	}
}
