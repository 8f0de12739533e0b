/*
 * Caches Serializable objects as files in the app cache directory, one per key, with an optional
 * age limit. A Context must be set, by the constructor or setContext, before any method that
 * builds a cache file path. Freshness is judged by file modification time, which each saveObject
 * refreshes. Read and write failures become null or false rather than exceptions.
 */
package com.cysano.foxutils.tool;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * @description 对象缓存, 以序列化文件保存在应用的缓存目录(getCacheDir)中
 */
public class CacheUtils {

	/** 缓存有效期(毫秒), 0表示不过期 */
	private long cacheTime;
	/**
	 * Used only to locate the cache directory; the no-argument constructor leaves it null.
	 */
	private Context context;

	public CacheUtils() {
	}

	public CacheUtils(long cacheTime, Context context) {
		this.cacheTime = cacheTime;
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private File getCacheFile(String name) {
		return new File(context.getCacheDir(), name);
	}

	public boolean isExistDataCache(String name) {
		return getCacheFile(name).exists();
	}

	/**
	 * 缓存是否失效(不存在或超过有效期)
	 */
	public boolean isCacheDataFailure(String name) {
		File file = getCacheFile(name);
		// && binds tighter than ||, so a missing file always counts as stale and age is checked
		// only when cacheTime is positive. Example: cacheTime 60000 and a file written 90 seconds
		// ago give true.
		return !file.exists() || cacheTime > 0 && System.currentTimeMillis() - file.lastModified() > cacheTime;
	}

	/**
	 * @return 缓存的对象, 不存在或读取失败时为null
	 */
	public Serializable readObject(String name) {
		File file = getCacheFile(name);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			// Any failure, including an unknown class or a corrupt file, is logged and turned into
			// null, the same result as no cache.
			return (Serializable) in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	public boolean saveObject(Serializable object, String name) {
		ObjectOutputStream out = null;
		try {
			// FileOutputStream truncates an existing file, so saving under a key replaces the
			// previous object.
			out = new ObjectOutputStream(new FileOutputStream(getCacheFile(name)));
			out.writeObject(object);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	public void deleteCache(String name) {
		// The delete result is ignored, so deleting a missing entry is not an error.
		getCacheFile(name).delete();
	}

	/**
	 * 删除目录中(含子目录)修改时间早于time的文件
	 * 
	 * @return 删除的文件数
	 */
	public int clearCacheFolder(File dir, long time) {
		int count = 0;
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Recurses into subfolders and adds their counts; folders themselves are never
					// deleted.
					count += clearCacheFolder(file, time);
				} else if (file.lastModified() < time && file.delete()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Close failures are logged and swallowed, so they never replace the result already chosen by
	 * the read or write.
	 */
	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
