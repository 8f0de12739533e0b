/*
 * Walks the app from its launcher entry for up to five screens and prints what each shows,
 * asserting nothing. Each started activity is built and set up, and its main looper is advanced
 * about four seconds. When app.user is given, the login form is filled and submitted once. Then
 * the visible texts, the latest toast and any showing dialog are printed, and the activity it
 * started next is followed.
 */
package cn.com.melrolix.qidian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.view.LoginView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * 从桌面图标启动应用（Robolectric；服务器替身在127.0.0.1:8090），逐屏打印到达的页面和它显示的文字。
 * 不是测试套件的一部分，按名运行：mvn -o -q test -Dtest=AppLaunch [-Dapp.user=teacher1 -Dapp.password=123456]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

	@Rule
	public ServerRule server = new ServerRule();

	@Test
	public void launch() throws Exception {
		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), AppStart.class.getName());
		String user = System.getProperty("app.user");
		// Stops when a screen starts nothing or after five screens, so a loop between screens
		// still ends.
		for (int i = 0; next != null && i < 5; i++) {
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			idle(4000);
			if (screen instanceof LoginView && user != null) {
				((TextView) screen.findViewById(R.id.view_login_username)).setText(user);
				((TextView) screen.findViewById(R.id.view_login_password)).setText(System.getProperty("app.password", "123456"));
				screen.findViewById(R.id.view_login_positive).performClick();
				// Cleared so the login is submitted only once, even if the login screen comes up
				// again.
				user = null;
				// Waits up to 15 seconds while the login button stays hidden and the screen is
				// still open.
				for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
						&& screen.findViewById(R.id.view_login_positive).getVisibility() != View.VISIBLE && !screen.isFinishing();) {
					idle(100);
				}
			}
			report(screen);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
	}

	private static void idle(long ms) throws InterruptedException {
		// Advances the virtual clock in 100 ms steps with 20 ms of real sleep between them, so
		// background threads get time to post results; idle(4000) is 40 steps, about 0.8 s of real
		// time.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static void report(Activity screen) {
		StringBuilder sb = new StringBuilder("== screen: ").append(screen.getClass().getSimpleName())
				.append(screen.isFinishing() ? " (finished, goes on)" : "").append('\n');
		texts(screen.getWindow().getDecorView(), sb);
		if (ShadowToast.getLatestToast() != null) {
			sb.append("  toast: ");
			texts(ShadowToast.getLatestToast().getView(), sb);
		}
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			sb.append("  dialog:\n");
			texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
		}
		System.out.print(sb);
	}

	private static void texts(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			// An empty text falls back to the hint, so empty input fields still show what they are
			// for.
			CharSequence text = ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() : ((TextView) v).getHint();
			if (text != null && text.length() > 0) {
				sb.append("  [").append(v.getClass().getSimpleName()).append("] ").append(text).append('\n');
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
