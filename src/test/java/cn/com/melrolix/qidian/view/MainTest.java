/*
 * Drives Main under Robolectric against the ServerRule, signed in as teacher1. It covers tab order
 * and switching, badges driven by broadcasts, the home feed with its filters and paging, the path
 * menu, a full-screen ad, forced re-login, the back key, deep links and the start of notification
 * polling. feed and words are static, so other tests can seed posts and read a feed list. open
 * keeps the ActivityController for tests that deliver new intents. Assertions come after
 * loadedWords or idle, because loads and broadcasts finish after setup returns.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.idle;
import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.chat.core.entity.MessageCount;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.AppStart;
import cn.com.melrolix.qidian.model.NativeSetting;
import cn.com.melrolix.qidian.service.MessageService;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.widget.RefreshListView;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.DateUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubs.server.State;

/** 主界面：五个页签、角标、“+”菜单、动态列表与筛选、重新登录、通知栏跳转 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Rule
	public ServerRule server = new ServerRule();

	private Main main;

	/** 服务器上加一条动态 */
	static State.Feed feed(ServerRule server, long uid, String classId, String type, String content) {
		State.Feed f = new State.Feed();
		// Each post gets a fresh id from the server state. uid, classId and type decide which
		// filters show it; the post with an empty classId shows in the full list but not under the
		// class filter.
		f.id = server.state().nextId();
		f.uid = uid;
		f.classId = classId;
		f.type = type;
		f.content = content;
		server.state().feeds.add(f);
		return f;
	}

	/** 列表中各条动态的正文 */
	static List<String> words(ListView list) {
		// The list wraps its adapter to add header and footer views. The wrapped adapter holds
		// only posts, so index 0 is the first post.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, list);
			words.add(text(item, R.id.item_tweet_words));
		}
		return words;
	}

	@Before
	public void setUp() {
		server.signIn("teacher1");
	}

	private ActivityController<Main> open(Intent intent) {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
		main = controller.get();
		return controller;
	}

	private ListView feedList() {
		return (ListView) main.findViewById(R.id.view_tweets_listview);
	}

	/** 等动态列表加载完，返回各条正文 */
	private List<String> loadedWords(int count) {
		// The count alone is not enough: isRefreshing must also be false, so the texts come from a
		// finished load.
		waitFor(() -> feedList() != null && words(feedList()).size() == count && !((RefreshListView) feedList()).isRefreshing());
		return words(feedList());
	}

	private View popup() {
		// The filter chooser and the kind menu are popup windows, reached through the application
		// shadow's latest one.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private String title() {
		return text(main, R.id.widget_header_title);
	}

	@Test
	public void fiveTabsInOrderAndSwitching() {
		open(null);
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.widget_footer_tabs);
		// Left to right the tabs are conversation, home, contacts, applications and me, with home
		// checked at launch.
		int[] ids = { R.id.widget_footer_conversation, R.id.widget_footer_home, R.id.widget_footer_contacts,
				R.id.widget_footer_applications, R.id.widget_footer_me };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], tabs.getChildAt(i).getId());
		}
		assertTrue(((CompoundButton) main.findViewById(R.id.widget_footer_home)).isChecked());
		main.findViewById(R.id.widget_footer_contacts).performClick();
		// Runs pending main-looper work so the header title has changed before it is read.
		idle();
		assertEquals(main.getString(R.string.widget_footer_contacts), title());
		assertTrue(((CompoundButton) main.findViewById(R.id.widget_footer_contacts)).isChecked());
		main.findViewById(R.id.widget_footer_conversation).performClick();
		idle();
		assertEquals(main.getString(R.string.message_list), title());
	}

	@Test
	public void badgesFollowTheBroadcasts() {
		open(null);
		MessageCount count = AppContext.getMessageCount();
		// The badge reads the shared MessageCount when MESSAGE_RECEIVED arrives, so setting 3
		// first makes it show 3.
		count.setChatMessageCount(3);
		main.sendBroadcast(new Intent("cn.com.melrolix.Message.MESSAGE_RECEIVED"));
		idle();
		TextView badge = (TextView) main.findViewById(R.id.conversation_new_msg_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		// CONVERSATION_REFRESHED hides the badge again.
		main.sendBroadcast(new Intent("cn.com.melrolix.Message.CONVERSATION_REFRESHED"));
		idle();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void feedListsClassPostsAndFiltersNarrowThem() {
		feed(server, 10005, "", "share", "全校运动会下周举行");
		feed(server, 10002, "201", "essay", "孩子今天很开心");
		feed(server, 10005, "202", "essay", "二班的动态");
		open(null);
		// Newest first: the class 201 essay, the whole-school share, then the post already on the
		// server. The class 202 post never shows.
		assertEquals(List.of("孩子今天很开心", "全校运动会下周举行", "明天春游，请带好水壶。"), loadedWords(3));
		// 首页的范围筛选：班级圈、我的
		main.findViewById(R.id.view_home_header_ll_filter).performClick();
		View chooser = popup();
		// The class filter drops the post with an empty classId.
		chooser.findViewById(R.id.view_home_header_imgbtn_class).performClick();
		assertEquals(List.of("孩子今天很开心", "明天春游，请带好水壶。"), loadedWords(2));
		main.findViewById(R.id.view_home_header_ll_filter).performClick();
		// The me filter leaves one post and changes the header label to R.string.my.
		popup().findViewById(R.id.view_home_header_imgbtn_me).performClick();
		assertEquals(List.of("明天春游，请带好水壶。"), loadedWords(1));
		assertEquals(main.getString(R.string.my), text(main, R.id.view_home_header_curfilter));
		// 标题的分类弹窗：随笔；表彰(第6项)没有动态
		main.initTweetDialogOnClick();
		ListView kinds = (ListView) popup().findViewById(R.id.listView);
		// A null view still passes the kind's position to the listener. Position 1 shows only the
		// essay.
		kinds.performItemClick(null, 1, 1);
		assertEquals(List.of("孩子今天很开心"), loadedWords(1));
		kinds.performItemClick(null, 6, 6);
		assertEquals(List.of(), loadedWords(0));
	}

	@Test
	public void loadMoreAndRefreshOnTabTap() {
		for (int i = 1; i <= 15; i++) {
			// Sixteen posts exist in all, and the first load shows 15 of them, newest first.
			feed(server, 10002, "201", "essay", "第" + i + "条");
		}
		open(null);
		assertEquals("第15条", loadedWords(15).get(0));
		// 点底部“加载更多”
		feedList().getAdapter().getView(feedList().getAdapter().getCount() - 1, null, feedList()).performClick();
		assertEquals("明天春游，请带好水壶。", loadedWords(16).get(15));
		feed(server, 10002, "201", "essay", "新的一条");
		// 再点一次“动态”页签即刷新
		main.findViewById(R.id.widget_footer_home).performClick();
		assertEquals("新的一条", loadedWords(15).get(0));
	}

	@Test
	public void pathMenuOpensTheNoteEditorAndMoodOncePerDay() {
		open(null);
		main.findViewById(R.id.view_main_menu_layout).performClick();
		main.findViewById(R.id.view_main_menu_note_camera).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NotePubView.class.getName(), next.getComponent().getClassName());
		// The intent carries the tapped button's own view id as key_main_menu_id.
		assertEquals(R.id.view_main_menu_note_camera, next.getIntExtra("key_main_menu_id", 0));
		// 今天已发过心情
		AppContext.getSharedPreferenceUtils().put("10001", DateUtils.formatDay(new Date()));
		// The preference keyed by user id 10001 holds today's date. The mood entry therefore
		// starts nothing and shows view_emotion_tweet_publish_failer.
		main.findViewById(R.id.view_main_menu_layout).performClick();
		main.findViewById(R.id.view_main_menu_note_emotion).performClick();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.view_emotion_tweet_publish_failer), toast());
	}

	@Test
	public void fullScreenAdShowsItsPictureAndOpensItsPage() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real PNG is stored so the ad picture can be decoded. The ad entry names the stored
		// file and the page that tapping it must open.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String picture = server.state().store("ad.png", "image/png", png.toByteArray());
		server.state().ads.add(Map.of("role", 0, "picSize", 2, "resourceModuleId", picture, "title", "开放日", "url", "http://127.0.0.1:8090/login/classFeeRule"));
		open(null);
		View pages = main.findViewById(R.id.big_ad_pages);
		// The pager becomes visible only after the ad and its picture have loaded.
		waitFor(() -> pages.getVisibility() == View.VISIBLE);
		ImageView image = (ImageView) main.findViewById(R.id.ad_page_image);
		assertNotNull(image.getDrawable());
		image.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(XxinWebView.class.getName(), next.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8090/login/classFeeRule", next.getStringExtra("key_url"));
		// The close button hides the pager.
		main.findViewById(R.id.ad_page_close).performClick();
		assertEquals(View.GONE, pages.getVisibility());
	}

	@Test
	public void invalidAccountAsksToSignInAgain() {
		// With the server password changed, Main's saved credentials no longer match, which leads
		// to the re-login dialog.
		server.state().byUsername("teacher1").password = "changed";
		open(null);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// The positive button opens LoginView with teacher1 filled in, clears remember-account and
		// finishes Main.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
		assertEquals("teacher1", next.getStringExtra("key_username"));
		assertFalse(AppContext.getSharedPreferenceUtils().getBoolean("key_is_remember_account"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backGoesToTheLauncherAndKeepsMain() {
		open(null);
		// Back starts the home launcher instead of finishing Main.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());
	}

	@Test
	public void reloginBroadcastReturnsToAppStart() {
		open(null);
		// ACCOUNT_RELOGIN starts AppStart and finishes Main.
		main.sendBroadcast(new Intent("cn.com.melrolix.Settings.ACCOUNT_RELOGIN"));
		idle();
		assertEquals(AppStart.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void deepLinkOpensTheTabItNames() {
		ActivityController<Main> controller = open(null);
		// newIntent delivers the extra to the running Main, and CHAT selects the conversation tab.
		controller.newIntent(new Intent(main, Main.class).putExtra("key_view_type", "CHAT"));
		idle();
		assertTrue(((CompoundButton) main.findViewById(R.id.widget_footer_conversation)).isChecked());
		assertEquals(main.getString(R.string.message_list), title());
		// 通知栏新建的主界面
		open(new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("key_view_type", "TWEET_COMMENT_AT_ME"));
		assertTrue(((CompoundButton) main.findViewById(R.id.widget_footer_me)).isChecked());
	}

	@Test
	public void notificationPollingFollowsTheNativeSetting() throws Exception {
		open(null);
		// Advancing the main looper six seconds lets Main's start of MessageService happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MessageService.class.getName(), service.getComponent().getClassName());
		// Pins the polling interval constant, so changing it fails this test.
		assertEquals(60000, Constants.INTERVAL);
		// 关掉了消息提醒
		NativeSetting off = new NativeSetting();
		off.setUserId("10001");
		off.setReceiveNotification(false);
		// Saves a NativeSetting with notifications off for user 10001 in the app database, so a
		// new Main starts no service.
		FoxDB.create(main, "db_xiaoxin.db", 11).save(off);
		open(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
