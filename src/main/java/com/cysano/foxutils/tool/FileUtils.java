/*
 * File and path helpers, each standing alone with no shared state. They build slash-joined paths,
 * create and delete files, and format sizes given in kilobytes. Others resolve a Uri to a file
 * path, read extensions and copy a stream into a file with progress callbacks.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtils {

	public interface OnFileDownloadListener {
		/**
		 * @param totalLength 文件总长度, -1表示未知
		 */
		void onFileDownloading(long totalLength);
	}

	public interface OnFileSaveListener {
		/**
		 * @param savedLength 已保存的长度
		 */
		void onFileSaving(long savedLength);
	}

	/**
	 * 用"/"连接各级目录, 结尾带"/"
	 */
	public static String buildFilePath(String... dirs) {
		StringBuilder sb = new StringBuilder();
		for (String dir : dirs) {
			sb.append(dir);
			// A slash is added only when missing, so ("a/", "b") gives "a/b/" rather than "a//b/";
			// a leading slash on the first part is kept.
			if (!dir.endsWith("/")) {
				sb.append('/');
			}
		}
		return sb.toString();
	}

	public static String buildFileName(String[] dirs, String fileName) {
		// Example: ({"root", "img"}, "x.png") gives "root/img/x.png".
		return buildFilePath(dirs) + fileName;
	}

	/**
	 * 创建文件(连同上级目录), 已存在也返回true
	 */
	public static boolean createFile(String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			// createNewFile returns false when the file already exists, and the exists check turns
			// that case into success.
			return file.createNewFile() || file.exists();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		return path != null && deleteFile(new File(path));
	}

	public static boolean deleteFile(File file) {
		// Null-safe; delete returns false for a directory that still has entries.
		return file != null && file.delete();
	}

	/**
	 * @param size 大小(KB)
	 */
	public static String formatFileSize(long size) {
		DecimalFormat format = new DecimalFormat("#.##");
		// Input is in kilobytes, so values under 1024 print as whole KB; 1536 gives 1.5MB and
		// 1572864 gives 1.5GB.
		if (size < 1024) {
			return size + "KB";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024d) + "MB";
		}
		return format.format(size / (1024d * 1024d)) + "GB";
	}

	/**
	 * file://或content://(媒体库)Uri转为文件路径, 取不到时为null
	 */
	public static String getAbsolutePathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			// A file Uri already holds the path; any other scheme is queried through the content
			// resolver for the media DATA column.
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
				null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// An empty cursor gives null; once the query succeeds, the cursor is closed on every
			// path.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 扩展名(不含"."), 没有时为""
	 */
	public static String getExt(String path) {
		int dot = path.lastIndexOf('.');
		// A dot before the last slash belongs to a folder name, so "a.b/c" gives "" while
		// "a/c.amr" gives "amr"; a trailing dot also gives "".
		return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1);
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 把输入流保存为目录dir下的文件name
	 */
	public static void persistFileToSdCard(String dir, String name, InputStream in, OnFileSaveListener listener)
			throws IOException {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		OutputStream out = new FileOutputStream(new File(folder, name));
		try {
			byte[] buffer = new byte[8192];
			long saved = 0;
			// Reads up to 8192 bytes at a time and reports the running total after each chunk,
			// e.g. 8192, 16384, then the final length.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				saved += n;
				if (listener != null) {
					listener.onFileSaving(saved);
				}
			}
		} finally {
			// Both streams are closed on success and on failure, so the caller hands over
			// ownership of the input stream.
			out.close();
			in.close();
		}
	}

}
