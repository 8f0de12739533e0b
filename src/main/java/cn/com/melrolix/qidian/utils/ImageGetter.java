/*
 * Html.fromHtml calls getDrawable for each image source. A cache hit is drawn at once. A miss
 * starts one download thread per source, and the static loading set shares that rule across all
 * instances.
 */
package cn.com.melrolix.qidian.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.MD5;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Html中&lt;img&gt;的图片：已缓存的按maxWidth等比缩小显示，未缓存的在后台下载，完成后通过ImageGetterListener通知重新显示
 */
public class ImageGetter implements Html.ImageGetter {

	/** 下载中的图片地址，避免重复下载 */
	private static final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());

	private Context context;
	private BitmapManager bitmapManager;
	private int maxWidth;
	private ImageGetterListener mImageGetterListener;

	/**
	 * @param html 要显示的Html(图片地址由Html.fromHtml逐个传入)
	 */
	public ImageGetter(Context context, BitmapManager bitmapManager, String html, int maxWidth) {
		this.context = context;
		this.bitmapManager = bitmapManager;
		this.maxWidth = maxWidth;
	}

	public void setmImageGetterListener(ImageGetterListener listener) {
		this.mImageGetterListener = listener;
	}

	@Override
	public Drawable getDrawable(final String source) {
		Bitmap bitmap = bitmapManager.getBitmapFromCache(source);
		if (bitmap != null) {
			Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
			int[] size = size(bitmap);
			drawable.setBounds(0, 0, size[0], size[1]);
			return drawable;
		}
		// add returns false when some getter is already downloading this source, so only one
		// thread starts. The source is removed afterwards, so a failed download can be tried
		// again.
		if (loading.add(source)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bmp = bitmapManager.downloadBitmap(source, 0, 0, Constants.buildPicturePath(),
							MD5.encode(source), 0);
					loading.remove(source);
					// The listener is called on the download thread, not the UI thread, and
					// receives the scaled height.
					if (bmp != null && mImageGetterListener != null) {
						mImageGetterListener.refreshGetter(size(bmp)[1]);
					}
				}
			}).start();
		}
		// 加载完成前不占位置
		Drawable empty = new ColorDrawable(0);
		empty.setBounds(0, 0, 0, 0);
		return empty;
	}

	private int[] size(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (maxWidth > 0 && w > maxWidth) {
			// Scales the height by the same ratio: 800x600 with maxWidth 400 gives 400x300.
			// Narrower images, and a maxWidth of 0, keep their size.
			h = h * maxWidth / w;
			w = maxWidth;
		}
		return new int[] { w, h };
	}
}
