package cn.com.melrolix.qidian.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;

/**
 * 自定义样式的Toast：普通(灰)、警告(橙)、异常(红)，duration为Toast常量或毫秒数
 */
public class FoxToast {

	private static final int COLOR_TOAST = 0xDD333333;
	private static final int COLOR_WARNING = 0xDDE08A1E;
	private static final int COLOR_EXCEPTION = 0xDDD43C3C;

	public static void showToast(Context context, String msg, int duration) {
		show(context, msg, duration, COLOR_TOAST, Gravity.CENTER);
	}

	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}

	public static void showWarning(Context context, String msg, int duration) {
		show(context, msg, duration, COLOR_WARNING, Gravity.CENTER);
	}

	public static void showWarning(Context context, int resId, int duration) {
		showWarning(context, context.getString(resId), duration);
	}

	public static void showException(Context context, String msg, int duration) {
		show(context, msg, duration, COLOR_EXCEPTION, Gravity.CENTER);
	}

	public static void showException(Context context, int resId, int duration) {
		showException(context, context.getString(resId), duration);
	}

	public static void showExceptionAtBottom(Context context, String msg, int duration) {
		show(context, msg, duration, COLOR_EXCEPTION, Gravity.BOTTOM);
	}

	private static void show(Context context, String msg, int duration, int color, int gravity) {
		if (context == null || msg == null) {
			return;
		}
		View view = View.inflate(context, R.layout.widget_toast, null);
		view.findViewById(R.id.widget_toast).setBackgroundColor(color);
		((TextView) view.findViewById(R.id.widget_toast_content)).setText(msg);
		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		// 毫秒数：2秒以上按长显示
		toast.setDuration(duration == Toast.LENGTH_LONG || duration > 2000 ? Toast.LENGTH_LONG
				: Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, gravity == Gravity.BOTTOM ? 120 : 0);
		toast.show();
	}
}
