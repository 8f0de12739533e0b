/*
 * Small wrappers for screen size, audio playback, photo orientation and voice recording. The media
 * methods only run the required call order on a player or recorder that the caller owns and
 * configures. They pass on IOException from prepare.
 */
package com.cysano.foxutils.tool;

import android.app.Activity;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;

import java.io.IOException;

/**
 * @description 手机屏幕、媒体相关
 */
public class PhoneUtils {

	private static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// Reads the default display on every call, so the reported size follows the current
		// orientation.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static int getWindowWidth(Activity activity) {
		return getMetrics(activity).widthPixels;
	}

	public static int getWindowHeight(Activity activity) {
		return getMetrics(activity).heightPixels;
	}

	public static void playAudio(MediaPlayer mediaPlayer, String path) throws IOException {
		// reset lets one player be reused for a new file whatever state it was in; prepare is
		// synchronous and blocks until the source is ready.
		mediaPlayer.reset();
		mediaPlayer.setDataSource(path);
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	public static int readPictureDegree(String path) {
		try {
			// Maps the EXIF orientation tag to a clockwise angle for rotateBitmap; flipped and
			// missing orientations give 0, as does an unreadable file.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 开始录音(MediaRecorder已设置好音源、格式和输出文件)
	 */
	public static void startRecording(MediaRecorder mediaRecorder) throws IOException {
		mediaRecorder.prepare();
		mediaRecorder.start();
	}

	public static void stopRecording(MediaRecorder mediaRecorder) {
		// reset after stop returns the recorder to its idle state, so it can be configured again
		// for the next recording.
		mediaRecorder.stop();
		mediaRecorder.reset();
	}

}
