/*
 * Decodes an image file in two passes, sampling it down to about screen size, then rotates it by
 * the angle PhoneUtils reads from the file.
 */
package cn.com.melrolix.qidian.album.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.PhoneUtils;

import java.io.FileNotFoundException;

/**
 * 从文件路径加载图片(按屏幕大小采样，按EXIF方向旋转)
 */
public class LoadBitmapTask extends BaseTask<String, Bitmap> {

	public LoadBitmapTask(Context context) {
		super(context);
	}

	@Override
	protected Bitmap doTask(String... params) throws Exception {
		String path = params[0];
		if (path == null) {
			throw new FileNotFoundException();
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions into outWidth and outHeight, without allocating
		// pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int max = Math.max(dm.widthPixels, dm.heightPixels);
		opts.inSampleSize = 1;
		// Doubles the sample size until the longer side fits the longer screen side: 4000x3000 on
		// a 1920x1080 screen gives 4000, then 2000, and stops at 4 with 1000. When the bounds
		// can't be read, the loop doesn't run.
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > max) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		// decodeFile returns null for missing or undecodable files, and that becomes a failure
		// carrying the path.
		if (bitmap == null) {
			throw new FileNotFoundException(path);
		}
		int degree = PhoneUtils.readPictureDegree(path);
		// An angle of 0 returns the decoded bitmap itself.
		return degree == 0 ? bitmap : BitmapUtils.rotateBitmap(bitmap, degree);
	}
}
