/*
 * Background task that looks up params[0] in the shared BitmapManager's cache; a miss still
 * arrives through onSucess, as null.
 */
package cn.com.melrolix.qidian.album.task;

import android.content.Context;
import android.graphics.Bitmap;

import cn.com.melrolix.qidian.AppContext;

/**
 * 从图片缓存(内存、磁盘)取url对应的图片，没有缓存时结果为null
 */
public class GetBitmapFromCacheTask extends BaseTask<String, Bitmap> {

	public GetBitmapFromCacheTask(Context context) {
		super(context);
	}

	@Override
	protected Bitmap doTask(String... params) throws Exception {
		return AppContext.getInstance().getBitmapManager().getBmFromCache(params[0]);
	}
}
