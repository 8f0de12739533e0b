// Test rule for the stand-in of the app's server (stubs/server): started once on 127.0.0.1:8090, reset to the seed before each test;
// with the sign-in and waiting helpers the screen tests share.
package cn.com.melrolix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.entity.Account;
import cn.com.melrolix.qidian.utils.Constants;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;
import stubs.server.State;

public class ServerRule extends ExternalResource {

	/**
	 * Static so one server serves every test in the JVM; before() starts it lazily, and stop()
	 * clears it so the next before() starts another.
	 */
	private static StandInServer server;
	/** 应用启动时的消息轮询间隔；轮询服务会改它 */
	private static final int INTERVAL = Constants.INTERVAL;

	@Override
	protected void before() throws Throwable {
		synchronized (ServerRule.class) {
			if (server == null) {
				server = StandInServer.start(StandInServer.PORT);
			}
		}
		// Every test starts from the seed data, even though the server keeps running between
		// tests.
		server.reset();
		// 新进程里的应用：上个测试留下的最新动态、消息数与轮询间隔不算
		AppContext.latestTweetId = "-1";
		AppContext.messageCount = null;
		// INTERVAL was captured when this class loaded, before any test ran the polling service,
		// so this puts back the starting value.
		Constants.INTERVAL = INTERVAL;
	}

	/** 本测试的后台任务（AsyncTask 线程池）做完、结果处理完才结束，免得落到下一个测试里 */
	@Override
	protected void after() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 5000;
		// Loops for up to five seconds, idling the main looper between checks so results that
		// tasks post to it get handled; after the deadline it stops without failing.
		while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			idle();
			SystemClock.sleep(20);
		}
		idle();
	}

	/** 服务端状态：读出应用所做的事，或直接加入数据（如别人发来的消息：state().send(from, to, 0, words)） */
	public State state() {
		return server.state;
	}

	/** 停掉服务器（替身自带的停止钩子）；下一个测试重新启动 */
	public void stop() {
		((Runnable) System.getProperties().remove("stubs.server.stop")).run();
		server = null;
	}

	/** 登录 = 种子账号像 AppContext.setDefaultAccount 那样存好 */
	public void signIn(String username) {
		State.User u = state().byUsername(username);
		Account a = new Account();
		a.setUserId(String.valueOf(u.id));
		a.setUsername(u.username);
		a.setPassword(u.password);
		a.setRole(u.type);
		a.setName(u.name);
		a.setSchoolId(u.schoolId);
		// Class ids are stored comma-joined, so 201 and 202 become "201,202"; the ecampus flag is
		// stored as 1 or 0.
		a.setClassId(String.join(",", u.classIds));
		a.setEcampus(u.ecampus ? 1 : 0);
		((AppContext) RuntimeEnvironment.getApplication()).setDefaultAccount(AppContext.getSharedPreferenceUtils(), a);
	}

	public static void idle() {
		// Runs everything already due on the paused main looper without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 后台线程访问服务器：一边处理主线程消息一边等 */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				// Idles once more so callbacks posted around the moment the condition turned true
				// also run before the caller asserts.
				idle();
				return;
			}
			// Fails after 15 seconds of real time; the condition is checked first, so one met
			// right at the deadline still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** 最近一个提示(FoxToast)的文字 */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// Null when no toast was shown; otherwise the text is read from the toast's custom view,
		// which must contain widget_toast_content.
		return toast == null ? null : text(toast.getView(), R.id.widget_toast_content);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 下拉刷新的手势 */
	public static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to y 400 over 200 ms (down, move, up), sent straight to the list's
		// onTouchEvent.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
	}
}
