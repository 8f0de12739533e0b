/*
 * Checks where the splash screen leads, given preferences written before launch. remember stores a
 * seed user's credentials, school id and remember flag. launch resolves the package's launcher
 * intent, sets up AppStart, advances the main looper four seconds and returns the activity it
 * started.
 */
package cn.com.melrolix.qidian;

import static cn.com.melrolix.ServerRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.view.JoinClassByCodeActivity;
import cn.com.melrolix.qidian.view.LoginView;
import cn.com.melrolix.qidian.view.Main;

import com.cysano.foxutils.tool.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** 启动页：闪屏3秒后按记住的账号去登录页、主页或加入班级 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** 从桌面启动，等闪屏结束，返回它打开的页面 */
	private Intent launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.com.melrolix.mmxx");
		// The package's launcher entry must resolve to AppStart.
		assertEquals(AppStart.class.getName(), launcher.getComponent().getClassName());
		AppStart start = Robolectric.buildActivity(AppStart.class, launcher).setup().get();
		assertTrue(start.getApplication() instanceof AppContext);
		assertTrue(start.findViewById(R.id.splash_screen).isShown());
		// Four seconds of virtual time, one more than the splash lasts, so the delayed navigation
		// has run by the time isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(start.isFinishing());
		return shadowOf(start).getNextStartedActivity();
	}

	private SharedPreferenceUtils remember(String schoolId, boolean remember) {
		SharedPreferenceUtils prefs = AppContext.getSharedPreferenceUtils();
		prefs.put("key_username", "teacher1");
		prefs.put("key_password", "123456");
		prefs.put("key_user_id", "10001");
		prefs.put("key_user_school_id", schoolId);
		prefs.put("key_is_remember_account", remember);
		return prefs;
	}

	@Test
	public void withoutRememberedAccountOpensLoginWithStoredCredentials() {
		// With remember off the app still opens login, and the fields come pre-filled from the
		// stored credentials.
		remember("1001", false);
		Intent next = launch();
		assertEquals(LoginView.class.getName(), next.getComponent().getClassName());

		LoginView login = Robolectric.buildActivity(LoginView.class, next).setup().get();
		assertEquals("teacher1", text(login, R.id.view_login_username));
		assertEquals("123456", ((EditText) login.findViewById(R.id.view_login_password)).getText().toString());
		// 关于：版本和服务器地址
		assertTrue(text(login, R.id.view_about_useinfo).contains("127.0.0.1:8090"));
	}

	@Test
	public void rememberedAccountOpensMainOrWithoutSchoolJoinClass() {
		remember("1001", true);
		assertEquals(Main.class.getName(), launch().getComponent().getClassName());
		// Overwrites the same preferences and launches again; a school id of -1 leads to joining a
		// class instead of Main.
		remember("-1", true);
		assertEquals(JoinClassByCodeActivity.class.getName(), launch().getComponent().getClassName());
	}
}
