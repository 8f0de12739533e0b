/*
 * Logs a throwable to logcat and appends its stack trace to a per-day file under the external
 * storage root. The file step is skipped when storage isn't mounted.
 */
package com.cysano.foxutils.tool;

import android.util.Log;

import com.cysano.foxutils.data.DateUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * @description 错误日志, 写到存储卡的FoxUtils/log/日期.log中
 */
public class ExceptionUtils {

	public static final String TAG = "FoxUtils-ExceptionUtils";

	public void saveErrorLog(Throwable throwable) {
		Log.e(TAG, "error", throwable);
		if (!SdCardUtils.isSdCardExist()) {
			return;
		}
		File dir = new File(FileUtils.buildFilePath(SdCardUtils.getSdCardPath(), "FoxUtils", "log"));
		// The result is ignored; if the folder can't be made, FileWriter throws and the failure is
		// only logged.
		dir.mkdirs();
		PrintWriter writer = null;
		try {
			// The true flag opens the file for appending, so all crashes from one day collect in
			// one file, each headed by a timestamp line.
			writer = new PrintWriter(new FileWriter(new File(dir, DateUtils.formatNowDate("yyyy-MM-dd") + ".log"), true));
			writer.println("---- " + DateUtils.formatNowDate("yyyy-MM-dd HH:mm:ss"));
			throwable.printStackTrace(writer);
		} catch (IOException e) {
			Log.e(TAG, "saveErrorLog", e);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

}
