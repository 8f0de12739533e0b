/*
 * Drives the apps tab of Main and the screens its buttons open, against seed data that ServerRule
 * resets for each test. openApps signs in a seed user, sets up Main, taps the apps footer, waits
 * for the apps layout to show and returns the loaded app ids in order. tap clicks a button on Main
 * and returns the activity it started, or null. Class fee, the web pages, add application and
 * coming soon are built directly from intents, and results between screens are handed back by
 * hand.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.idle;
import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.chat.core.entity.MessageCount;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.app.AppServiceImpl;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.AppItem;
import cn.com.melrolix.qidian.service.MessageService;

import com.camera.data.TempData;
import com.camera.login.LoginActivity;
import com.cysano.foxutils.tool.HttpUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.State;

/** 应用页签及其打开的应用：网页、班费、添加应用、视频监控 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Set by openApps; tap and the badge test use them, so openApps must run first.
	 */
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp() {
		// AppServiceImpl.db and the message count are static, so they are reset here or the
		// previous test's apps and badges would carry over.
		AppServiceImpl.db.clear();
		AppContext.setMessageCount(new MessageCount());
	}

	private static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	/** 登录后打开主界面的应用页签，返回载入的应用id */
	private List<String> openApps(String username) {
		server.signIn(username);
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		main.findViewById(R.id.widget_footer_applications).performClick();
		// The apps load in the background, so the ids are read only once waitFor sees the layout
		// visible.
		waitFor(() -> main.findViewById(R.id.view_application_apps_layout) != null
				&& main.findViewById(R.id.view_application_apps_layout).getVisibility() == View.VISIBLE);
		List<String> ids = new ArrayList<String>();
		for (AppItem item : app().getAppItems()) {
			ids.add(item.getId());
		}
		return ids;
	}

	/** 点按钮，返回它打开的页面 */
	private Intent tap(int id) {
		main.findViewById(id).performClick();
		idle();
		// getNextStartedActivity removes the intent it returns, so each tap sees only what its own
		// click started, and null when nothing opened.
		return shadowOf(app()).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void teacherSeesTheTeacherAppsAndEachButtonOpensItsScreen() {
		// Ids come in the order the app lists them for the teacher role, not sorted.
		assertEquals("[1001, 1005, 1006, 1002, 1003, 1000, 1009, 1004, 1007, 1008]", openApps("teacher1").toString());
		Intent homework = tap(R.id.btn_homework);
		assertOpens(HomeWorkActivity.class, homework);
		assertEquals("TWEET_HOMEWORK", homework.getStringExtra("key_view_type"));
		Intent notices = tap(R.id.btn_notices);
		assertOpens(ClassCourseChooseActivity.class, notices);
		assertEquals("TWEET_NOTIFIFATION", notices.getStringExtra("key_view_type"));
		assertOpens(ClassPictureView.class, tap(R.id.btn_photos));
		assertOpens(ClassFileView.class, tap(R.id.btn_files));
		assertOpens(TimeTableActivity.class, tap(R.id.btn_course));
		Intent web = tap(R.id.btn_local_info);
		assertOpens(EducationWebViewActivity.class, web);
		// The local info url is built from the seed user's username and password.
		assertEquals(Constants.buildLocalInfoWebUrl("teacher1", "123456"), web.getStringExtra("key_url"));
		assertEquals(main.getString(R.string.local_info), web.getStringExtra("key_title"));
		assertOpens(LoginActivity.class, tap(R.id.btn_7));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_6).getVisibility());
	}

	@Test
	public void monitoringLoginNeedsAnAddressAndReportsThatThePlatformRefused() {
		openApps("teacher1");
		// The intent from the tap is used to set up the monitoring login screen itself.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap(R.id.btn_7)).setup().get();
		login.findViewById(R.id.loginbtn).performClick();
		// With every field empty, the missing address is what gets reported.
		assertEquals(login.getString(R.string.serveraddr_empty_tip), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.server_addr_et)).setText("10.0.0.8");
		((EditText) login.findViewById(R.id.username)).setText("admin");
		((EditText) login.findViewById(R.id.passwd)).setText("12345");
		// Cleared so the empty-address toast cannot satisfy the null check and the wait below.
		ShadowToast.reset();
		login.findViewById(R.id.loginbtn).performClick();
		// 登录在后台线程经SDK进行，点击时还没有结果
		assertNull(ShadowToast.getTextOfLatestToast());
		waitFor(() -> login.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
		// A failed login leaves no login data behind.
		assertNull(TempData.getIns().getLoginData());
	}

	@Test
	public void parentLacksTeacherAppsAndNoticesOpenTheClassNotices() {
		assertEquals("[1001, 1005, 1006, 1000, 1004, 1008]", openApps("parent1").toString());
		// 没有课程表应用的按钮点了无反应
		assertNull(tap(R.id.btn_course));
		Intent notices = tap(R.id.btn_notices);
		assertOpens(TweetCommonView.class, notices);
		assertEquals("TWEET_NOTIFIFATION", notices.getStringExtra("key_view_type"));
		// A parent's notices open TweetCommonView directly with classroom id "0", not the class
		// chooser the teacher gets.
		assertEquals("0", notices.getStringExtra("key_classroom_id"));
	}

	@Test
	public void withoutAClassOrStoredPasswordAppsSaySoInsteadOfOpening() {
		openApps("teacher1");
		// Removed after Main is up, so the apps still load, but each tap now takes its
		// missing-data branch: a dialog for homework and the login_timeout toast for local info.
		AppContext.getSharedPreferenceUtils().remove("key_class_id", "key_password");
		assertNull(tap(R.id.btn_homework));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(tap(R.id.btn_local_info));
		assertEquals(main.getString(R.string.login_timeout), toast());
	}

	@Test
	public void homeworkBadgeShowsOnNewMessageAndClearsOnReturn() {
		openApps("teacher1");
		MessageCount count = new MessageCount();
		count.setHasNewHomeWork(true);
		count.setHasNewNotice(true);
		AppContext.setMessageCount(count);
		// Main reacts to this action, and once idle delivers it, Main shows badges from the
		// message count set above.
		main.sendBroadcast(new Intent("cn.com.melrolix.Message.MESSAGE_RECEIVED"));
		idle();
		View homeworkBadge = main.findViewById(R.id.new_msg_homework);
		assertEquals(View.VISIBLE, homeworkBadge.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.new_msg_notice).getVisibility());

		Intent homework = tap(R.id.btn_homework);
		// Returning from homework is played out by hand: pause, deliver a result with request code
		// 3 and key_flush_boolean 0, then resume.
		controller.pause();
		shadowOf(main).receiveResult(homework, 3, new Intent().putExtra("key_flush_boolean", 0));
		controller.resume();
		// Only the homework badge clears; the notice badge set by the same count stays.
		assertEquals(View.INVISIBLE, homeworkBadge.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.new_msg_notice).getVisibility());
		for (AppItem item : app().getAppItems()) {
			// After the return only item 1001 still carries the new-message flag; the id doubles
			// as the assertion message.
			assertEquals(item.getId(), "1001".equals(item.getId()), item.getIsExistNewMessage());
		}
	}

	@Test
	public void aNewClassNoticeAndHomeworkLightTheirBadgesAndNotificationsOnTheNextPoll() {
		openApps("student1");
		// Waits until the feed tab has stored 901 as the latest tweet seen, so the poll below
		// compares against it.
		waitFor(() -> "901".equals(AppContext.getSharedPreferenceUtils().getString("key_max_tweet_id"))); // 动态页看过的最新动态
		MainTest.feed(server, 10001, "201", "notice", "下周一开家长会");
		State.HomeWork h = new State.HomeWork();
		// The homework is added to the server state directly, with a fresh id and one receiver.
		h.id = server.state().nextId();
		h.teacherId = 10001;
		h.content = "背诵《春晓》";
		h.receivers.add(10003L);
		server.state().homeworks.add(h);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		try {
			// Only notification 7 is waited for; notification 5 is then expected to have been
			// posted by the same poll.
			waitFor(() -> shadowOf(nm).getNotification(7) != null);
			assertEquals(main.getString(R.string.have_new_exam), shadowOf(shadowOf(nm).getNotification(7)).getContentText());
			assertEquals(main.getString(R.string.have_new_notification), shadowOf(shadowOf(nm).getNotification(5)).getContentText());
			assertEquals(View.VISIBLE, main.findViewById(R.id.new_msg_notice).getVisibility());
			assertEquals(View.VISIBLE, main.findViewById(R.id.app_new_msg_count).getVisibility());
			for (AppItem item : app().getAppItems()) {
				// A substring test: "1005" is not in "1000 1001 1002", so that item must be
				// unflagged, while 1000, 1001 and 1002 must be flagged.
				assertEquals(item.getId(), "1000 1001 1002".contains(item.getId()), item.getIsExistNewMessage());
			}
		} finally {
			// Destroyed in finally so its polling stops even if an assertion fails.
			service.destroy();
		}
	}

	@Test
	public void webPageLoadsItsUrlWithItsTitleAndShareReportsItDidNotHappen() {
		String url = "http://127.0.0.1:8090/login/classFeeRule";
		Intent intent = new Intent(app(), EducationWebViewActivity.class).putExtra("key_url", url)
				.putExtra("key_title", "本地资讯").putExtra("key_share", true);
		EducationWebViewActivity web = Robolectric.buildActivity(EducationWebViewActivity.class, intent).setup().get();
		// ShadowWebView records the loaded url instead of fetching it.
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("本地资讯", text(web, R.id.widget_header_title));
		web.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		idle();
		// Tapping the header's share button ends with the share_failed toast.
		assertEquals(web.getString(R.string.share_failed), toast());
	}

	private static void back(Activity a) {
		// Sends a whole press, down then up, so the back key reaches whichever of the two events
		// the activity handles.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void webPageGoesBackThroughItsHistoryBeforeClosing() {
		String rule = "http://127.0.0.1:8090/login/classFeeRule";
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, new Intent(app(), WebViewActivity.class)
				.putExtra("key_url", rule).putExtra("key_title", "班费规则")).setup().get();
		assertEquals("班费规则", text(w, R.id.widget_header_title));
		WebView web = (WebView) w.findViewById(R.id.webview);
		assertEquals(rule, shadowOf(web).getLastLoadedUrl());
		// 点开页中的链接
		shadowOf(web).pushEntryToHistory(rule);
		// Two history entries, as after following one link, so the web view can go back once.
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:8090/advertController/201");
		back(w);
		// The first back is spent on goBack and the page stays open; the second back, with no
		// earlier page left, closes it.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(w.isFinishing());
		back(w);
		assertTrue(w.isFinishing());
	}

	@Test
	public void theEcampusTeacherOpensTheTimetableOfHisClassForTodayFromTheAppsTab() throws Exception {
		openApps("teacher1");
		TimeTableActivity t = Robolectric.buildActivity(TimeTableActivity.class, tap(R.id.btn_course)).setup().get();
		assertEquals(t.getString(R.string.time_table), text(t, R.id.widget_header_title));
		// Today's date in the same yyyy-MM-dd form the url carries.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String url = shadowOf((WebView) t.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:8090/app/courseSchedule?uid=10001&date=" + today, url);
		// Fetches the page from the server to check that it names 一年级1班 with today's date and does
		// not name 一年级2班.
		String page = new HttpUtils().httpGetForString(t, url);
		assertTrue(page, page.contains("一年级1班 " + today));
		assertFalse(page, page.contains("一年级2班"));
	}

	private ClassFeeHomeActivity openClassFee() {
		// Adds class 202 before signIn, because signIn copies the class ids into the stored
		// account; the teacher then has two classes to choose from.
		server.state().byUsername("teacher1").classIds.add("202");
		server.signIn("teacher1");
		ClassFeeHomeActivity fee = Robolectric.buildActivity(ClassFeeHomeActivity.class).setup().get();
		// The totals load in the background; the class name appearing marks the load as done.
		waitFor(() -> text(fee, R.id.class_fee_class).length() > 0);
		return fee;
	}

	@Test
	public void classFeeShowsTheSeededTotalsAndChoosingAnotherClassChangesThem() {
		ClassFeeHomeActivity fee = openClassFee();
		// The four fields are joined with | so one assertion shows them all.
		assertEquals("实验小学|一年级1班|2000.0|1200.0", text(fee, R.id.class_fee_school) + "|" + text(fee, R.id.class_fee_class)
				+ "|" + text(fee, R.id.class_fee_current_fee) + "|" + text(fee, R.id.class_fee_today_fee));
		fee.findViewById(R.id.class_fee_class_layout).performClick();
		Intent choose = shadowOf(fee).getNextStartedActivity();
		ClassFeeClassChooseActivity chooser = Robolectric.buildActivity(ClassFeeClassChooseActivity.class, choose).setup().get();
		// The chooser's list is found by position, as the child next to the header.
		ListView list = (ListView) ((ViewGroup) chooser.findViewById(R.id.widget_header_box).getParent()).getChildAt(1);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("一年级2班", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		assertTrue(chooser.isFinishing());
		// Robolectric does not pass results between activities, so the chooser's result is
		// delivered to the fee screen by hand.
		shadowOf(fee).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		waitFor(() -> text(fee, R.id.class_fee_class).equals("一年级2班"));
		// The second class's seeded totals replace the first class's.
		assertEquals("1800.0|900.0", text(fee, R.id.class_fee_current_fee) + "|" + text(fee, R.id.class_fee_today_fee));
	}

	@Test
	public void classFeeWithoutNetworkSaysSo() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so the fee screen reports it and leaves the totals empty.
		shadowOf(cm).setActiveNetworkInfo(null);
		ClassFeeHomeActivity fee = Robolectric.buildActivity(ClassFeeHomeActivity.class).setup().get();
		waitFor(() -> fee.getString(R.string.ex_network_not_connect).equals(toast()));
		assertEquals("", text(fee, R.id.class_fee_current_fee));
	}

	@Test
	public void classFeeOpensTheEarningsListDetailsAndRules() {
		Map<String, Object> ad = new LinkedHashMap<String, Object>();
		ad.put("schoolId", "1001");
		ad.put("title", "春季读书会");
		ad.put("url", "http://127.0.0.1:8090/login/classFeeRule");
		// An ad for school 1001 becomes the single entry of the earnings list opened below.
		server.state().ads.add(ad);
		ClassFeeHomeActivity fee = openClassFee();
		fee.findViewById(R.id.class_fee_bottom_btn3).performClick();
		Intent details = shadowOf(fee).getNextStartedActivity();
		assertOpens(WebViewActivity.class, details);
		assertEquals("http://127.0.0.1:8090/advertController/201|" + fee.getString(R.string.class_fee_detail),
				details.getStringExtra("key_url") + "|" + details.getStringExtra("key_title"));
		fee.findViewById(R.id.class_rule).performClick();
		assertEquals("http://127.0.0.1:8090/login/classFeeRule", shadowOf(fee).getNextStartedActivity().getStringExtra("key_url"));

		fee.findViewById(R.id.class_fee_bottom_btn1).performClick();
		Intent earn = shadowOf(fee).getNextStartedActivity();
		// The earnings screen receives the signed-in user's school and first class.
		assertEquals("1001|201", earn.getStringExtra("key_user_school_id") + "|" + earn.getStringExtra("key_class_id"));
		ClassFeeEarnActivity e = Robolectric.buildActivity(ClassFeeEarnActivity.class, earn).setup().get();
		ListView list = (ListView) e.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		Intent page = shadowOf(e).getNextStartedActivity();
		assertEquals("春季读书会|http://127.0.0.1:8090/login/classFeeRule", page.getStringExtra("key_title") + "|" + page.getStringExtra("key_url"));
	}

	/** 添加应用页第 pos 页(FragmentPagerAdapter 记下的那个片段)的列表 */
	private static ListView page(AddApplicationView a, int pos) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so a
		// page's fragment can be found without going through the adapter.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_add_app_pager + ":" + pos);
		return (ListView) f.getView().findViewById(R.id.app_list);
	}

	@Test
	public void addApplicationListsAppsPerCategoryAndSurvivesBeingRecreated() {
		ActivityController<AddApplicationView> c = Robolectric.buildActivity(AddApplicationView.class).setup();
		ViewGroup tabs = (ViewGroup) c.get().findViewById(R.id.view_add_app_categories);
		// Clicking the third category's name moves the pager to page 2 and shows only that tab's
		// banner.
		tabs.getChildAt(2).findViewById(R.id.view_add_app_categoryname).performClick();
		idle();
		assertEquals(View.VISIBLE, tabs.getChildAt(2).findViewById(R.id.banner).getVisibility());
		assertEquals(View.GONE, tabs.getChildAt(0).findViewById(R.id.banner).getVisibility());
		assertEquals(2, ((ViewPager) c.get().findViewById(R.id.view_add_app_pager)).getCurrentItem());
		assertEquals(5, page(c.get(), 2).getAdapter().getCount()); // 考试学习
		// Recreate rebuilds the activity; the pager's fragment must come back with the same 5
		// apps.
		c.recreate();
		idle();
		ListView list = page(c.get(), 2);
		assertEquals(5, list.getAdapter().getCount());
		// getView builds a row so its content area can be clicked as a user would.
		list.getAdapter().getView(0, null, list).findViewById(R.id.item_app_content_area).performClick();
		Intent details = shadowOf(c.get()).getNextStartedActivity();
		assertOpens(ApplicationDetailsView.class, details);
		ApplicationDetailsView d = Robolectric.buildActivity(ApplicationDetailsView.class, details).setup().get();
		d.findViewById(R.id.btn_back).performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void comingSoonPageShowsItsTitleAndGoesBack() {
		AppComingView coming = Robolectric.buildActivity(AppComingView.class).setup().get();
		assertEquals(coming.getString(R.string.app_is_being_developted), text(coming, R.id.widget_header_title));
		coming.findViewById(R.id.widget_header_back).performClick();
		assertTrue(coming.isFinishing());
	}
}
