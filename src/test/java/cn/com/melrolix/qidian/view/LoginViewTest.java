/*
 * Drives LoginView and JoinClassByCodeActivity under Robolectric against the ServerRule's users,
 * and checks where each attempt leads and what it stores. signIn fills both fields, clicks login
 * and waits until LoginView finishes or the login button is visible again, so results are read
 * only after the request is answered. next() then names the activity started, or returns null.
 * Results are checked in AppContext's shared preferences, the local FoxDB Account table and the
 * server's user records. userWithoutSchool adds a user with no school or class so the warning and
 * join-class paths can be reached.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.entity.Account;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.State;

/** 登录页：登录、出错提示、加入班级、版本检查，都走服务器替身 */
@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {

	@Rule
	public ServerRule server = new ServerRule();

	private LoginView login;
	/**
	 * Read from AppContext after the activity is built, so it sees what LoginView writes.
	 */
	private SharedPreferenceUtils prefs;

	private void open() {
		login = Robolectric.buildActivity(LoginView.class).setup().get();
		prefs = AppContext.getSharedPreferenceUtils();
	}

	/** 填用户名密码、点登录，等到结果回到界面 */
	private void signIn(String username, String password) {
		((TextView) login.findViewById(R.id.view_login_username)).setText(username);
		((TextView) login.findViewById(R.id.view_login_password)).setText(password);
		View button = login.findViewById(R.id.view_login_positive);
		button.performClick();
		// Either outcome ends the wait: success finishes LoginView, and failure shows the login
		// button again.
		waitFor(() -> login.isFinishing() || button.getVisibility() == View.VISIBLE);
	}

	private String next() {
		Intent next = shadowOf(login).getNextStartedActivity();
		// Null when nothing was started, as after a refused sign-in.
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * In these tests type 5 is a parent, and 6 matches the student choice in the register test.
	 */
	private State.User userWithoutSchool(int type) {
		State.User u = new State.User();
		u.id = 10009;
		u.username = "newbie";
		u.password = "123456";
		u.name = "新用户";
		u.type = type;
		// Added before LoginView opens, so the first sign-in finds this user.
		server.state().users.add(u);
		return u;
	}

	@Test
	public void teacherSignsInAndOpensMain() throws Exception {
		open();
		signIn("teacher1", "123456");
		assertEquals(Main.class.getName(), next());
		assertEquals("10001", prefs.getString("key_user_id"));
		assertEquals("1001", prefs.getString("key_user_school_id"));
		assertTrue(prefs.getBoolean("key_is_remember_account"));
		// Reads the account back from the app's database name and version, by user id.
		Account account = FoxDB.create(login, "db_xiaoxin.db", 11).findFirst(Account.class, WhereBuilder.b("userId", "=", "10001"));
		assertEquals("teacher1", account.getUsername());
	}

	@Test
	public void secondSignInStoresTheAccountAsTheServerNowHasIt() {
		State.User u = userWithoutSchool(6);
		open();
		signIn("newbie", "123456");
		// 其间在别处加入了班级
		u.schoolId = "1001";
		u.classIds.add("201");
		// The second sign-in must take school 1001 and class 201 from the server's new answer, not
		// from what the first sign-in stored.
		open();
		signIn("newbie", "123456");
		assertEquals(Main.class.getName(), next());
		assertEquals("1001", prefs.getString("key_user_school_id"));
		assertEquals("201", prefs.getString("key_class_id"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		open();
		signIn("teacher1", "654321");
		// The server's error text is wrapped in the ex_login_prefix format, and remember-account
		// stays false.
		assertEquals(login.getString(R.string.ex_login_prefix, "用户名或密码错误"), toast());
		assertNull(next());
		assertFalse(prefs.getBoolean("key_is_remember_account"));
	}

	@Test
	public void emptyFieldsAreRefused() {
		open();
		// Each empty field gets its own message. The second call shows the password message even
		// after the first refusal.
		signIn("", "123456");
		assertEquals(login.getString(R.string.ex_username_not_found), toast());
		signIn("teacher1", "");
		assertEquals(login.getString(R.string.ex_password_not_found), toast());
		assertNull(next());
	}

	@Test
	public void serverDownIsReported() {
		open();
		// With the server stopped, the request gets no response, reported as
		// ex_login_failed_server_not_response inside the same prefix.
		server.stop();
		signIn("teacher1", "123456");
		assertEquals(login.getString(R.string.ex_login_prefix, login.getString(R.string.ex_login_failed_server_not_response)), toast());
		assertNull(next());
	}

	@Test
	public void parentWithoutClassIsWarned() {
		// A parent (type 5) with no class gets a dialog and no next screen.
		userWithoutSchool(5);
		open();
		signIn("newbie", "123456");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertNull(next());
	}

	@Test
	public void userWithoutSchoolJoinsClassByCode() {
		State.User u = userWithoutSchool(6);
		open();
		signIn("newbie", "123456");
		// A student with no school is sent to the join-class screen, and that intent is reused to
		// build it.
		Intent toJoin = shadowOf(login).getNextStartedActivity();
		assertEquals(JoinClassByCodeActivity.class.getName(), toJoin.getComponent().getClassName());

		JoinClassByCodeActivity join = Robolectric.buildActivity(JoinClassByCodeActivity.class, toJoin).setup().get();
		TextView code = (TextView) join.findViewById(R.id.join_code_edt);
		// An unknown code shows the server's message and leaves the screen open.
		code.setText("NOCODE");
		join.findViewById(R.id.join_code_bt).performClick();
		waitFor(() -> toast() != null);
		assertEquals("班级码无效", toast());
		// A valid code sets school 1001 and class 201 on the server and in the preferences. It
		// opens Main and finishes both the join screen and LoginView.
		code.setText("CLS201");
		join.findViewById(R.id.join_code_bt).performClick();
		waitFor(join::isFinishing);
		assertEquals(Main.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing()); // com.oed.login.finish
		assertEquals("1001", prefs.getString("key_user_school_id"));
		assertEquals("201", prefs.getString("key_class_id"));
		assertEquals("1001", u.schoolId);
		assertTrue(u.classIds.contains("201"));
	}

	@Test
	public void registerFillsTheNewAccountIn() {
		open();
		login.findViewById(R.id.view_regeist_positive).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Choosing student makes the new account type 6 on the server.
		dialog.findViewById(R.id.dialog_regist_selector_student).performClick();
		((TextView) dialog.findViewById(R.id.account_input)).setText("newbie");
		((TextView) dialog.findViewById(R.id.login_input)).setText("123456");
		dialog.findViewById(R.id.view_regist_next).performClick();
		// Closing the dialog puts the new username into the login form.
		waitFor(() -> !dialog.isShowing());
		assertEquals("newbie", text(login, R.id.view_login_username));
		assertEquals(6, server.state().byUsername("newbie").type);
	}

	@Test
	public void newerVersionOnTheServerIsOffered() {
		// The flag is set first so the test can see the version check clear it when there is no
		// newer version, with no dialog shown.
		AppContext.isUpdateExist = true;
		open();
		waitFor(() -> !AppContext.isUpdateExist);
		assertNull(ShadowDialog.getLatestDialog());
		// Once the server reports version 9.9, reopening LoginView shows the update dialog.
		server.state().version = "9.9";
		open();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
