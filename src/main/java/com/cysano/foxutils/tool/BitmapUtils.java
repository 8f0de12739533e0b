/*
 * Bitmap helpers for downloading, decoding from app-private or external files, saving, rounding
 * corners, rotating and scaling. The loaders share a private decode step that always closes its
 * stream. Failures mostly return null or false rather than throwing. The exception is the file
 * loaders, which pass on FileNotFoundException from opening the file.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {

	/**
	 * 下载图片, 失败时为null
	 */
	public static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds to connect and thirty to read; a timeout is an IOException, so a stalled
			// server makes the call return null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream itself returns null when the bytes are not a decodable image, so a
				// 200 response can still give null.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// This runs on every path, including the early return for a non-200 status.
				conn.disconnect();
			}
		}
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		// A new ARGB_8888 bitmap is made because the cut corners must be transparent, and only a
		// config with alpha can hold that.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// The rounded mask is drawn first. With SRC_IN set next, the second draw keeps source
		// pixels only where the mask was painted, so the corners stay clear.
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The input bitmap is neither changed nor recycled; the caller owns both it and the
		// returned copy.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 按比例缩小到不超过maxWidth*maxHeight后再做圆角
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx, int maxWidth, int maxHeight) {
		// Scale is capped at 1, so small images are never enlarged. Example: 800x600 into 400x400
		// gives min(0.5, 0.667) = 0.5 and a 400x300 result.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		if (scale < 1f) {
			// Math.max(1, ...) keeps each side at least one pixel when a very thin image is scaled
			// down.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		return getRoundedCornerBitmap(bitmap, roundPx);
	}

	/**
	 * 读取应用私有文件目录中的图片
	 */
	public static Bitmap loadBitmap(Context context, String name) throws FileNotFoundException {
		return decode(context.openFileInput(name));
	}

	/**
	 * 读取存储卡上的图片(fileName为完整路径)
	 */
	public static Bitmap loadBitmapFromSdCard(Context context, String fileName) throws FileNotFoundException {
		// A missing path throws FileNotFoundException to the caller before decode runs.
		return decode(new FileInputStream(fileName));
	}

	private static Bitmap decode(InputStream in) {
		try {
			// The stream is closed in finally even when decoding throws, so each loader hands its
			// stream to this method to close.
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存图片到目录dir下的文件name(.png存为PNG, 其他存为JPEG)
	 */
	public static boolean persistImageToSdCard(String dir, String name, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		File folder = new File(dir);
		if (!folder.exists()) {
			// The mkdirs result is not checked; if the folder still can't be made, opening the
			// output stream fails and the method returns false.
			folder.mkdirs();
		}
		try {
			OutputStream out = new FileOutputStream(new File(folder, name));
			try {
				// The format follows the name's extension, case-insensitively: photo.PNG is
				// written as PNG and anything else as JPEG at quality 90. PNG ignores the quality
				// value.
				return bitmap.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
						: Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		// A zero angle returns the same instance rather than a copy, so the caller must not
		// recycle the input while the result may be that same object.
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Rotating by 90 or 270 swaps the output's width and height; the filter flag smooths the
		// resampled pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 省内存的解码参数
	 */
	public static BitmapFactory.Options unOomOpts() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four, at the cost of alpha and some color
		// depth.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		return opts;
	}

	public static Bitmap zoomByWidth(Bitmap bitmap, int width) {
		// The aspect ratio is kept: a 400x300 bitmap zoomed to width 200 gets height 150, and the
		// height never drops below 1.
		int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

}
