/*
 * Formats dates for chat-style display in the default locale. It covers plain pattern formatting
 * and a gap test that decides when a time label appears between messages. It also builds a
 * voice-length label padded with spaces and a relative timestamp for lists. Every call builds its
 * own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.cysano.foxutils.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/** 两条消息间隔超过该时长(毫秒)才显示时间 */
	private static final long UPDATE_INTERVAL = 5 * 60 * 1000L;

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	public static String formatDay(Date date) {
		return formatDate(date, "yyyy-MM-dd");
	}

	public static String formatNowDate(String pattern) {
		return formatDate(new Date(), pattern);
	}

	/**
	 * 两个时间之间是否需要显示时间标签
	 */
	public static boolean adjustNeedUpdate(Date from, Date to) {
		// The difference is absolute, so argument order doesn't matter, and two messages exactly
		// five minutes apart return false.
		return Math.abs(to.getTime() - from.getTime()) > UPDATE_INTERVAL;
	}

	/**
	 * 语音时长文字, 如 8" 或 1'05", 后面补空格(最多maxSpaces个)使气泡随时长变宽
	 */
	public static String formatTimeLong(int length, int maxSpaces) {
		StringBuilder sb = new StringBuilder();
		if (length >= 60) {
			// Example: length 65 gives 1'05" and length 8 gives 8"; Locale.US keeps the two-digit
			// seconds in ASCII digits.
			sb.append(length / 60).append('\'').append(String.format(Locale.US, "%02d", length % 60));
		} else {
			sb.append(length);
		}
		sb.append('"');
		// One space is added per second, capped at maxSpaces: length 3 with maxSpaces 10 adds 3
		// spaces, and length 65 adds 10.
		for (int i = 0; i < Math.min(length, maxSpaces); i++) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * 列表中显示的时间: 今天 HH:mm, 昨天 HH:mm, 今年 MM-dd HH:mm, 其他 yyyy-MM-dd
	 */
	public static String getDateToStr(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		Date date = time.getTime();
		if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
			return formatDate(date, "yyyy-MM-dd");
		}
		// Day numbers are only compared within one calendar year, so Jan 1 against Dec 31 of the
		// year before has already taken the year branch above.
		int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
		if (days == 0) {
			return formatDate(date, "HH:mm");
		} else if (days == 1) {
			// The non-ASCII prefix is not a pattern letter, so SimpleDateFormat copies it through
			// as literal text.
			return formatDate(date, "昨天 HH:mm");
		}
		return formatDate(date, "MM-dd HH:mm");
	}

}
