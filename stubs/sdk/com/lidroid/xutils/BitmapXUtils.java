// Stands in for the xUtils 2.x fork's BitmapXUtils: loads pictures from http(s) URLs and local files into
// views on a background pool and hands them to the main thread; a memory cache (LruCache, shared) and a disk
// cache (one file per URL under the app's cache dir) keep what was loaded.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapCacheListener;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.BitmapGlobalConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers display from the shared memory cache at once. On a miss it shows the loading drawable,
 * records the uri as the view's latest request and queues a job on a lazily created three-thread
 * pool. That job decodes the disk-cache file, first downloading http(s) uris into it, or else
 * decodes the uri as a local path, and posts the outcome to the main thread. The outcome is
 * dropped if cancel has raised the generation since the call, or if the view has since been given
 * another uri. The failure drawable and the size limit are copied on each call.
 */
public class BitmapXUtils {

	private static final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** 每个视图最近一次请求的 uri，旧请求的结果不再显示 */
	private static final Map<View, String> requests = Collections.synchronizedMap(new WeakHashMap<View, String>());
	private static ExecutorService pool;

	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Drawable loadingDrawable;
	private Drawable failedDrawable;
	private BitmapSize maxSize = BitmapSize.ZERO;
	private BitmapGlobalConfig globalConfig = new BitmapGlobalConfig();
	private volatile boolean canceled;
	private volatile int generation;

	public BitmapXUtils(Context context) {
		this.context = context;
	}

	public BitmapXUtils configDefaultLoadingImage(Bitmap bitmap) {
		loadingDrawable = new BitmapDrawable(context.getResources(), bitmap);
		return this;
	}

	public BitmapXUtils configDefaultLoadingImage(int resId) {
		loadingDrawable = context.getResources().getDrawable(resId);
		return this;
	}

	public BitmapXUtils configDefaultLoadFailedImage(Bitmap bitmap) {
		failedDrawable = new BitmapDrawable(context.getResources(), bitmap);
		return this;
	}

	public BitmapXUtils configDefaultLoadFailedImage(int resId) {
		failedDrawable = context.getResources().getDrawable(resId);
		return this;
	}

	public BitmapXUtils configDefaultBitmapMaxSize(BitmapSize size) {
		maxSize = size;
		return this;
	}

	public BitmapGlobalConfig getGlobalConfig() {
		return globalConfig;
	}

	public <T extends View> void display(final T container, final String uri, BitmapLoadCallBack<T> callBack) {
		final BitmapLoadCallBack<T> cb = callBack != null ? callBack : new DefaultBitmapLoadCallBack<T>();
		if (TextUtils.isEmpty(uri)) {
			requests.remove(container);
			cb.onLoadFailed(container, uri, failedDrawable);
			return;
		}
		Bitmap cached = memCache.get(uri);
		if (cached != null) {
			requests.remove(container);
			cb.onLoadCompleted(container, uri, cached, null, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		if (loadingDrawable != null) {
			if (container instanceof ImageView) {
				((ImageView) container).setImageDrawable(loadingDrawable);
			} else {
				container.setBackground(loadingDrawable);
			}
		}
		requests.put(container, uri);
		final Drawable failed = failedDrawable;
		final BitmapSize size = maxSize;
		final int gen = generation;
		pool().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				BitmapLoadFrom from = BitmapLoadFrom.DISK_CACHE;
				if (gen == generation) {
					try {
						File file = getBitmapFileFromDiskCache(uri);
						boolean downloaded = false;
						if (!file.exists() && uri.matches("(?i)https?://.*")) {
							download(container, uri, file, cb);
							downloaded = true;
							from = BitmapLoadFrom.URI;
						} else if (!file.exists()) {
							file = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
							from = BitmapLoadFrom.URI;
						}
						bitmap = decode(file, size);
						if (bitmap == null && downloaded) {
							file.delete(); // 不是图片：不留在缓存里
						}
					} catch (IOException e) {
						bitmap = null;
					}
				}
				if (bitmap != null) {
					memCache.put(uri, bitmap);
				}
				final Bitmap result = bitmap;
				final BitmapLoadFrom loadFrom = from;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (gen != generation || !uri.equals(requests.get(container))) {
							return;
						}
						requests.remove(container);
						if (result != null) {
							cb.onLoadCompleted(container, uri, result, null, loadFrom);
						} else {
							cb.onLoadFailed(container, uri, failed);
						}
					}
				});
			}
		});
	}

	/** 下载到磁盘缓存（先写临时文件），并在主线程报告进度 */
	private <T extends View> void download(final T container, final String uri, File file, final BitmapLoadCallBack<T> cb) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + uri);
			}
			final long total = conn.getContentLength();
			// 每次下载各用一个临时文件：同一地址同时载入到两个视图时互不覆盖、改名不落空
			File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				long current = 0, last = 0;
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
					current += n;
					if (SystemClock.uptimeMillis() - last > 200 || current == total) {
						last = SystemClock.uptimeMillis();
						final long done = current;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (uri.equals(requests.get(container))) {
									cb.onLoading(container, uri, null, total, done);
								}
							}
						});
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("cannot write " + file);
			}
		} finally {
			conn.disconnect();
		}
	}

	/** 按最大尺寸（ZERO 为不限）以 2 的幂缩小解码 */
	private static Bitmap decode(File file, BitmapSize size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (size.getWidth() > 0 && size.getHeight() > 0) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), opts);
			opts.inSampleSize = 1;
			while (opts.outWidth / opts.inSampleSize > size.getWidth() || opts.outHeight / opts.inSampleSize > size.getHeight()) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	private static synchronized ExecutorService pool() {
		if (pool == null) {
			pool = Executors.newFixedThreadPool(3);
		}
		return pool;
	}

	public File getBitmapFileFromDiskCache(String uri) {
		File dir = new File(context.getCacheDir(), "xBitmapCache");
		dir.mkdirs();
		try {
			return new File(dir, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8")))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public Bitmap getBitmapFromMemCache(String uri, BitmapDisplayConfig config) {
		return memCache.get(uri);
	}

	public Bitmap getBitmapFromDiskCache(String uri, BitmapDisplayConfig config) {
		File file = getBitmapFileFromDiskCache(uri);
		return file.exists() ? decode(file, maxSize) : null;
	}

	/** quality 为 JPEG 压缩质量 */
	public boolean addBitmapToDiskCache(String uri, Bitmap bitmap, int quality) {
		if (bitmap == null) {
			return false;
		}
		try {
			OutputStream out = new FileOutputStream(getBitmapFileFromDiskCache(uri));
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public boolean addImageFileToDiskCache(String uri, String fileName, int quality) {
		return addBitmapToDiskCache(uri, BitmapFactory.decodeFile(fileName), quality);
	}

	public void clearCache(String uri) {
		clearMemoryCache(uri);
		clearDiskCache(uri);
		cleared(2, uri);
	}

	public void clearMemoryCache(String uri) {
		memCache.remove(uri);
		cleared(0, uri);
	}

	public void clearDiskCache(String uri) {
		getBitmapFileFromDiskCache(uri).delete();
		cleared(1, uri);
	}

	private void cleared(final int what, final String uri) {
		final BitmapCacheListener listener = globalConfig.getBitmapCacheListener();
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (what == 0) {
						listener.onClearMemoryCacheFinished(uri);
					} else if (what == 1) {
						listener.onClearDiskCacheFinished(uri);
					} else {
						listener.onClearCacheFinished(uri);
					}
				}
			});
		}
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** 取消进行中的加载（结果不再显示）；之后的 display 照常工作 */
	public void cancel() {
		canceled = true;
		generation++;
	}

	public void resume() {
		canceled = false;
	}

	public void shutdownNow() {
		cancel();
		synchronized (BitmapXUtils.class) {
			if (pool != null) {
				pool.shutdownNow();
				pool = null;
			}
		}
	}
}
