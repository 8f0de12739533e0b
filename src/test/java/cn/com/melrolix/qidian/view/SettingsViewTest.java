/*
 * Drives the Me tab and the settings screens under Robolectric against the ServerRule server,
 * signed in as teacher1 before every test. Each test builds real activities and clicks their
 * views. It hands the intent one screen started to the next screen through next and open, then
 * checks the UI together with the server state, the local FoxDB rows or the shared preferences.
 * Asynchronous work is awaited with waitFor on a condition, and the main Looper is advanced by
 * hand only where a timed delay or an animation must run. State that outlives a test in the
 * process, such as the bitmap memory cache and Constants.INTERVAL, is set or cleared explicitly
 * before it matters.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.idle;
import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static cn.com.melrolix.qidian.manager.utils.Constants.buildLoadAvatarUrl;
import static cn.com.melrolix.qidian.manager.utils.Constants.buildLoadBgViewUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.App;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.AppStart;
import cn.com.melrolix.qidian.entity.Account;
import cn.com.melrolix.qidian.entity.UserLiveDTO;
import cn.com.melrolix.qidian.manager.dto.ClassFileDTO;
import cn.com.melrolix.qidian.manager.app.AppServiceImpl;
import cn.com.melrolix.qidian.manager.tweet.SettingService;
import cn.com.melrolix.qidian.model.NativeSetting;
import cn.com.melrolix.qidian.model.TweetItem;
import cn.com.melrolix.qidian.service.MessageService;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.utils.remote.RemoteJob;
import cn.com.melrolix.tweet.exception.SettingException;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import javax.imageio.ImageIO;

import stubs.server.State;

/** “我”页签与设置：资料、签名、头像、退出、与我相关、语言、消息提醒、更换封面 */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {

	/**
	 * The tests treat teacher1 as user "10001" whenever they read or change server state.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Only openMe sets controller and main, so tests that never call openMe leave both null.
	 */
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp() {
		// Runs before every test, so each screen built afterwards is already signed in as
		// teacher1.
		server.signIn("teacher1");
	}

	/** 打开主页的“我”，等签名从服务器刷新回来 */
	private void openMe() {
		// setup() runs create, start and resume before the footer click switches Main to the Me
		// tab.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		main.findViewById(R.id.widget_footer_me).performClick();
		// The signature text only settles once the server refresh has come back, so later
		// assertions do not race that request.
		waitFor(() -> "认真教书".equals(text(main, R.id.view_settings_signature_tv)));
	}

	/**
	 * Builds and fully sets up a screen from an intent taken from a previous screen; a null intent
	 * is used for screens opened directly.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Robolectric removes each intent as it hands it out, so every call yields the next started
	 * activity and a second call does not return the same intent.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** 点列表对话框的第position项 */
	private static void choose(int position) {
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview)).performItemClick(null, position, position);
	}

	/**
	 * Reads the persisted NativeSetting row for user 10001 straight from the local database, so
	 * tests check what was saved rather than what is held in memory.
	 */
	private static NativeSetting savedSetting() throws Exception {
		return FoxDB.create(RuntimeEnvironment.getApplication(), "db_xiaoxin.db", 11).findFirst(NativeSetting.class,
				WhereBuilder.b("userId", "=", "10001"));
	}

	@Test
	public void meTabShowsTheTeacherAndScore() {
		openMe();
		assertEquals("王老师", text(main, R.id.view_settings_username));
		// The expected score is the localized label with the raw score 120 appended and no
		// separator, giving label + "120".
		assertEquals(main.getString(R.string.level_score) + "120", text(main, R.id.setting_score_tv));
		assertEquals(View.GONE, main.findViewById(R.id.setting_level_tv).getVisibility());
	}

	@Test
	public void newSignatureIsSavedOnTheServerAndShown() {
		openMe();
		main.findViewById(R.id.view_settings_signature_ll).performClick();
		// The edit screen receives the current signature as the "def_sign" extra, and the content
		// box is expected to be prefilled from it.
		Intent edit = next(main);
		assertEquals("认真教书", edit.getStringExtra("def_sign"));
		PublishSignActivity sign = open(PublishSignActivity.class, edit);
		assertEquals("认真教书", text(sign, R.id.content));
		((EditText) sign.findViewById(R.id.content)).setText("教学相长");
		View save = sign.findViewById(R.id.widget_header_tweet_text_operate);
		// 没有网络：提示失败，留在本页
		ConnectivityManager cm = (ConnectivityManager) sign.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the live network info so it can be restored after the offline attempt.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		save.performClick();
		// The save button becomes enabled again once the failed request has finished, which is the
		// point at which the toast can be read.
		waitFor(save::isEnabled);
		assertEquals(sign.getString(R.string.settings_sign_fail), toast());
		assertFalse(sign.isFinishing());
		// With the network restored, the same save must now succeed and close the screen.
		shadowOf(cm).setActiveNetworkInfo(online);
		save.performClick();
		waitFor(sign::isFinishing);
		assertEquals("教学相长", server.state().user("10001").status);
		// Pausing and resuming Main makes it show the new signature when it returns to the front.
		controller.pause().resume();
		assertEquals("教学相长", text(main, R.id.view_settings_signature_tv));
	}

	@Test
	public void newAvatarFromTheAlbumReachesTheServer() throws Exception {
		openMe();
		main.findViewById(R.id.view_settings_photo).performClick();
		// Item 0 of the photo dialog is the album choice, which must start an ACTION_PICK intent.
		choose(0);
		Intent pick = next(main);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(main.getCacheDir(), "picked.png");
		// A 600×600 image written to disk stands in for the picture chosen from the album.
		ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", picked);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The pick result must lead straight to the crop screen, with the picked file's Uri passed
		// as the "uri" extra.
		Intent crop = next(main);
		assertEquals(Constants.ACTION_CROP, crop.getAction());
		assertEquals(Uri.fromFile(picked), crop.getParcelableExtra("uri"));
		// 裁剪页把结果写到output
		Files.copy(picked.toPath(), new File(crop.getStringExtra("output")).toPath());
		// The crop result intent is empty; Main is expected to read the cropped image from the
		// output path it chose itself.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
		View loading = main.findViewById(R.id.loading_box);
		// The loading box disappearing marks the end of the upload.
		waitFor(() -> loading.getVisibility() == View.GONE);
		// 传上去的是裁剪结果按1/4解码的图
		byte[] sent = server.state().resources.get(server.state().user("10001").avatar).bytes();
		// 600 pixels decoded at a quarter gives 150, so a width of 150 proves the uploaded bytes
		// came from the downscaled crop.
		assertEquals(150, ImageIO.read(new ByteArrayInputStream(sent)).getWidth());
	}

	@Test(expected = SettingException.class)
	public void avatarTheServerRefusesIsAnError() throws Exception {
		// 服务器对没有图片的上传答 success:false
		SettingService service = (SettingService) new XmlBeanFactory("beans.xml", RuntimeEnvironment.getApplication()).getBean("settingService");
		// A blank Contact carries no picture, so the server refuses the upload and the service
		// must turn that into a SettingException.
		service.changeHeadPicture("10001", new Contact(), RuntimeEnvironment.getApplication());
	}

	@Test
	public void logoutReturnsToLoginAndTheNextStartStaysThere() throws Exception {
		// A stored Account row for 10001 lets the test check that logging out deletes it.
		Account account = new Account();
		account.setUserId("10001");
		DbUtils db = FoxDB.create(RuntimeEnvironment.getApplication(), "db_xiaoxin.db", 11);
		db.save(account);
		openMe();
		main.findViewById(R.id.view_settings_offline).performClick();
		// Logging out must start LoginView and finish Main.
		assertEquals(LoginView.class.getName(), next(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The remember-account flag is cleared and the stored user id removed, so nothing is left
		// for an automatic sign-in.
		assertFalse(AppContext.getSharedPreferenceUtils().getBoolean("key_is_remember_account"));
		assertNull(AppContext.getSharedPreferenceUtils().getString("key_user_id"));
		assertEquals(0, db.count(Account.class, WhereBuilder.b("userId", "=", "10001")));
		// A fresh AppStart stands in for the next launch of the app.
		AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
		// Four seconds of main-Looper time lets any delayed navigation that AppStart posts run
		// before its started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(LoginView.class.getName(), next(start).getComponent().getClassName());
	}

	@Test
	public void anotherStoredAccountIsSignedInAgain() throws Exception {
		DbUtils db = FoxDB.create(RuntimeEnvironment.getApplication(), "db_xiaoxin.db", 11);
		// Two stored accounts, this teacher and a parent, fill the account list; each row holds
		// the user id, username, name and signature.
		for (String[] a : new String[][] { { "10001", "teacher1", "王老师", "认真教书" }, { "10002", "parent1", "李家长", "家校共育" } }) {
			Account account = new Account();
			account.setUserId(a[0]);
			account.setUsername(a[1]);
			account.setName(a[2]);
			account.setStatus(a[3]);
			// Each account's photo JSON points at that user's avatar on the local server.
			account.setPhotoJson("{\"id\":\"" + a[0] + "\",\"url\":\"http://127.0.0.1:8090/account/" + a[0] + "/avatar\"}");
			db.save(account);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// A 40×30 PNG becomes 10001's avatar, so its width later shows the real picture arrived
		// and not a placeholder.
		server.state().user("10001").avatar = server.state().store("me.png", "image/png", png.toByteArray());
		SettingsAccountsView accounts = open(SettingsAccountsView.class, null);
		ListView list = (ListView) accounts.findViewById(R.id.view_settings_account_listview);
		// Row 1 is the parent account, built without a recycled view.
		View parent = list.getAdapter().getView(1, null, list);
		assertEquals("李家长", text(parent, R.id.item_account_title));
		assertFalse(((CheckBox) parent.findViewById(R.id.item_account_checkbox)).isChecked());
		// 列出别的帐号不改存着的我的签名
		assertEquals("认真教书", AppContext.getSharedPreferenceUtils().getString("key_user_status"));
		View me = list.getAdapter().getView(0, null, list);
		// Only the signed-in account's row is checked.
		assertTrue(((CheckBox) me.findViewById(R.id.item_account_checkbox)).isChecked());
		ImageView photo = (ImageView) me.findViewById(R.id.item_account_photo);
		// Waits until the avatar drawable is a bitmap 40 pixels wide, which only the server
		// picture can be.
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40);
		// Picking the other account stores its username, broadcasts the relogin action and closes
		// the list.
		list.performItemClick(parent, 1, 1);
		assertEquals("parent1", AppContext.getSharedPreferenceUtils().getString("key_username"));
		assertEquals("cn.com.melrolix.Settings.ACCOUNT_RELOGIN",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(accounts.isFinishing());
	}

	@Test
	public void draftsListTheUnsentUploadsAndAboutShowsTheServer() throws Exception {
		AppContext app = AppContext.getInstance();
		File photo = new File(app.getCacheDir(), "outing.jpg");
		// A one-byte file is enough for the queued job to point at an existing path.
		Files.write(photo.toPath(), new byte[] { 1 });
		// Gson's lenient parsing accepts the single-quoted JSON; the job describes an upload of
		// that file.
		ClassFileDTO dto = new Gson().fromJson("{name:'outing.jpg',action:'upload',path:'" + photo + "'}", ClassFileDTO.class);
		// The job is queued and never run, so it stays unsent and appears as a draft.
		app.getUploadManager().getUploadJobProvider().queueRemote(new RemoteJob(1, dto, app));
		ListView drafts = (ListView) open(ViewDraftBox.class, null).findViewById(R.id.listView);
		// The draft list's first item is the queued file's name.
		assertEquals("outing.jpg", drafts.getAdapter().getItem(0));
		// The About screen's info text must include the server's host and port.
		assertTrue(text(open(AboutxxinView.class, null), R.id.view_about_useinfo).contains("127.0.0.1:8090"));
	}

	@Test
	public void relatedMeBadgeAndTheFeedsNamingMe() {
		openMe();
		// Waits until the feed page has stored 901 as the newest tweet it has seen, so the feed
		// posted next counts as new.
		waitFor(() -> "901".equals(AppContext.getSharedPreferenceUtils().getString("key_max_tweet_id"))); // 动态页看过的最新动态
		// User 10002 posts a feed that names this teacher, which the related-me poll should find.
		MainTest.feed(server, 10002, "201", "essay", "谢谢王老师的照顾");
		TextView badge = (TextView) main.findViewById(R.id.relatede_me_new_msg_count);
		// Starting MessageService triggers the poll that sets the badge.
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		try {
			waitFor(() -> badge.getVisibility() == View.VISIBLE);
		} finally {
			// The service is destroyed even if the wait fails, so its polling does not carry into
			// later tests.
			service.destroy();
		}
		assertEquals("1", badge.getText().toString());
		// Opening the related-me list hides the badge once the main Looper is idle, and it starts
		// RelatedMeActivity with the intent read next.
		main.findViewById(R.id.view_settings_related_me_ll).performClick();
		idle();
		assertEquals(View.GONE, badge.getVisibility());
		ListView list = (ListView) open(RelatedMeActivity.class, next(main)).findViewById(R.id.listView);
		// The adapter is set only after the list loads, so it is awaited before being read.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("谢谢王老师的照顾", ((TweetItem) list.getAdapter().getItem(0)).getEditorWords());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void choosingEnglishShowsEnglishAndSignsInAgain() {
		GeneralSettingsView general = open(GeneralSettingsView.class, null);
		assertEquals("系统设置", text(general, R.id.widget_header_title));
		// A cached App entry lets the test check that switching the language empties
		// AppServiceImpl.db.
		AppServiceImpl.db.put("cached", new App());
		general.findViewById(R.id.general_settings_lang_en).performClick();
		assertEquals("en", AppContext.getSharedPreferenceUtils().getString("key_setting_language"));
		assertTrue(AppServiceImpl.db.isEmpty());
		assertEquals("cn.com.melrolix.Settings.ACCOUNT_RELOGIN",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		// Screens built after the switch use English resources, which shows the chosen language is
		// applied to new activities.
		assertEquals("System settings", text(open(GeneralSettingsView.class, null), R.id.widget_header_title));
		assertEquals("Me", text(open(Main.class, null), R.id.widget_footer_me));
	}

	@Test
	public void traditionalChineseIsStillMarkedWhenTheSettingsOpenAgain() {
		// Clicking the Traditional Chinese option on one instance must be persisted, not merely
		// kept in that instance's views.
		open(GeneralSettingsView.class, null).findViewById(R.id.general_settings_lang_tw).performClick();
		GeneralSettingsView again = open(GeneralSettingsView.class, null);
		// A second instance marks Traditional Chinese and not Simplified, so it restores the
		// choice from storage.
		assertTrue(((RadioButton) again.findViewById(R.id.general_settings_lang_tw)).isChecked());
		assertFalse(((RadioButton) again.findViewById(R.id.general_settings_lang_zh)).isChecked());
	}

	@Test
	public void turningNotificationsOffStopsPolling() throws Exception {
		AppContext app = AppContext.getInstance();
		// Loads the native settings into AppContext so the screen edits the same object the final
		// assertion reads.
		app.loadNativeSettings();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, MessageService.class);
		// Reporting MessageService as running gives the settings screen a service to stop.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		GeneralSettingsView general = open(GeneralSettingsView.class, null);
		general.findViewById(R.id.general_settings_msg_chat_message).performClick();
		general.findViewById(R.id.general_settings_tweet).performClick();
		// Toggling chat messages and tweets must not stop the service.
		assertNull(shadowOf(app).getNextStoppedService());
		// Only turning notifications off stops MessageService, and it saves the flag both to the
		// database and in memory.
		general.findViewById(R.id.general_settings_msg_notification_message).performClick();
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(savedSetting().getIsReceiveNotification());
		assertFalse(app.getNativeSetting().getIsReceiveNotification());
	}

	@Test
	public void messageIntervalIsSavedAndUsedByMessageService() throws Exception {
		AppContext.getInstance().loadNativeSettings();
		GeneralSettingsView general = open(GeneralSettingsView.class, null);
		general.findViewById(R.id.view_settings_fetch_notifications).performClick();
		ActivityController<SettingsMessageView> messages = Robolectric.buildActivity(SettingsMessageView.class, next(general)).setup();
		messages.get().findViewById(R.id.view_settings_msg_receive_interval).performClick();
		// Item 2 of the interval dialog is the two-minute choice.
		choose(2);
		assertEquals(general.getString(R.string.message_two_minute), text(messages.get(), R.id.view_settings_msg_select_interval));
		// Pausing the screen saves the setting; two minutes is stored as "120000" milliseconds.
		messages.pause();
		assertEquals("120000", savedSetting().getTimeInterval());
		// Setting 60000 first shows that the 120000 seen afterwards came from the service reading
		// the saved setting on start.
		Constants.INTERVAL = 60000;
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		try {
			assertEquals(120000, Constants.INTERVAL);
		} finally {
			service.destroy();
		}
	}

	/** 服务器上的一张 w×h 的PNG */
	private static byte[] png(int w, int h) throws Exception {
		// Encodes a blank RGB image of the given size as PNG bytes, ready to be stored on the
		// server.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** 封面、头像的内存缓存在进程里跨测试留着：像刚启动的应用那样清掉 */
	private static void startWithNoPicturesInMemory() {
		// The cache keys are built from the client's host and user 10001, the same URLs the
		// screens load.
		String host = new HttpUtils().getHost();
		AppContext.getInstance().getBitmapManager().clearMemoryCache(buildLoadBgViewUrl(host, "10001"));
		// The avatar entry is keyed with "?default=false" appended; only these two entries are
		// dropped.
		AppContext.getInstance().getBitmapManager().clearMemoryCache(buildLoadAvatarUrl(host, "10001") + "?default=false");
	}

	private static int width(Activity a, int id) {
		// Delegates to GalleryViewTest.width on the ImageView with the given id.
		return GalleryViewTest.width((ImageView) a.findViewById(id));
	}

	private static int width(byte[] picture) {
		// Decodes the whole array with BitmapFactory to read the picture's width.
		return BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth();
	}

	@Test
	public void myFeedsShowMySpaceAndTheChangedCover() throws Exception {
		State.User me = server.state().user("10001");
		// A 500×150 cover, a 90×90 avatar and a view count of 5 give each value a distinct number
		// to check on screen.
		me.cover = server.state().store("cover.png", "image/png", png(500, 150));
		me.avatar = server.state().store("avatar.png", "image/png", png(90, 90));
		me.views = 5;
		// Fifteen new feeds fill exactly one page.
		for (int i = 1; i <= 15; i++) {
			MainTest.feed(server, 10001, "201", "essay", "第" + i + "条");
		}
		// Without this, cached pictures from earlier tests could satisfy the width checks.
		startWithNoPicturesInMemory();
		openMe();
		main.findViewById(R.id.view_settings_feeds).performClick();
		UserCenterRoom room = open(UserCenterRoom.class, next(main));
		ListView feeds = (ListView) room.findViewById(R.id.list_view);
		// 16 is the 15 posted feeds plus one the server already holds, which is the item that
		// appears last after loading more.
		waitFor(() -> "16".equals(text(room, R.id.essayCount_text)) && width(room, R.id.front_cover) == 500 && width(room, R.id.user_avatar) == 90);
		assertEquals("王老师", text(room, R.id.name_text));
		assertEquals("5", text(room, R.id.viewCount_text));
		// 17 rows are the header, a page of 15 and the footer; position 0 is the header, so the
		// newest feed sits at position 1.
		assertEquals(17, feeds.getCount()); // 表头、一页15条、页脚
		assertEquals("第15条", ((UserLiveDTO) feeds.getItemAtPosition(1)).getContent());
		// 点页脚加载更多：最早的一条在最后，没有更多了，页脚去掉
		((View) room.findViewById(R.id.ask_for_more).getParent()).performClick();
		waitFor(() -> feeds.getFooterViewsCount() == 0);
		// Still 17 rows: header plus 16 feeds, with the footer removed because no more pages
		// remain.
		assertEquals(17, feeds.getCount());
		assertEquals("明天春游，请带好水壶。", ((UserLiveDTO) feeds.getItemAtPosition(16)).getContent());
		// 下拉刷新：刚发的一条出现在最前；这一页又满了，加载更多回来
		MainTest.feed(server, 10001, "201", "essay", "新发的一条");
		long t = SystemClock.uptimeMillis();
		feeds.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The move drags the finger down from y 10 to y 400, which counts as a pull-to-refresh.
		feeds.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
		// 用户信息块随手指下移，松手后回原位
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// During the drag the user-info block sits below the top of the list.
		assertTrue(room.findViewById(R.id.view_user_info).getTop() > 0);
		feeds.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After release and 100 ms of animation, the block is back at the top.
		assertEquals(0, room.findViewById(R.id.view_user_info).getTop());
		waitFor(() -> "17".equals(text(room, R.id.essayCount_text)));
		assertEquals("新发的一条", ((UserLiveDTO) feeds.getItemAtPosition(1)).getContent());
		// The refreshed first page is full again, so the footer comes back.
		assertEquals(1, feeds.getFooterViewsCount());
		// 更换封面：从相册选一张图，裁剪后上传，回到个人空间
		room.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		ChangeBackgroudActivity change = open(ChangeBackgroudActivity.class, next(room));
		GridView grid = (GridView) change.findViewById(R.id.widget_class_pics_album_gridview);
		// The last grid cell opens the picture-source dialog, and item 0 picks from the album.
		grid.performItemClick(null, grid.getCount() - 1, grid.getCount() - 1);
		choose(0);
		Intent pick = next(change);
		File picked = new File(change.getCacheDir(), "new_cover.png");
		// A 400×300 image differs from the 500-pixel cover, so the later width check can tell the
		// two apart.
		Files.write(picked.toPath(), png(400, 300));
		shadowOf(change).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		CropViewActivity crop = open(CropViewActivity.class, next(change));
		// Confirming on the crop screen uploads the result and finishes the screen.
		crop.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		waitFor(crop::isFinishing);
		UserCenterRoom back = open(UserCenterRoom.class, next(crop));
		// The expected width is read from whatever the server stored, so the test does not assume
		// the crop size.
		int cropped = width(server.state().resources.get(me.cover).bytes());
		waitFor(() -> width(back, R.id.front_cover) == cropped && "17".equals(text(back, R.id.essayCount_text)));
	}

	@Test
	public void aCoverFromTheCameraIsCroppedEvenIfTheScreenWasRecreatedMeanwhile() {
		// A fresh screen, not reached from the user center, is enough to test the camera path.
		ActivityController<ChangeBackgroudActivity> c = Robolectric.buildActivity(ChangeBackgroudActivity.class).setup();
		GridView grid = (GridView) c.get().findViewById(R.id.widget_class_pics_album_gridview);
		grid.performItemClick(null, grid.getCount() - 1, grid.getCount() - 1);
		// Item 1 of the dialog is the camera; the output Uri it sets is saved for comparison.
		choose(1);
		Uri photo = next(c.get()).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Recreation drops the first instance, so the new one must keep the output Uri through its
		// saved state.
		c.recreate();
		// The camera result carries no data, so the crop intent's "uri" must come from the kept
		// Uri.
		shadowOf(c.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(photo, next(c.get()).getParcelableExtra("uri"));
	}

	@Test
	public void presetCoverIsSavedOnTheServer() throws Exception {
		server.state().user("10001").cover = server.state().store("cover.png", "image/png", png(500, 150));
		startWithNoPicturesInMemory();
		// The user center is opened directly with an explicit intent rather than through Main.
		UserCenterRoom room = open(UserCenterRoom.class, new Intent(RuntimeEnvironment.getApplication(), UserCenterRoom.class));
		waitFor(() -> width(room, R.id.front_cover) == 500);
		room.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		ChangeBackgroudActivity change = open(ChangeBackgroudActivity.class, next(room));
		((GridView) change.findViewById(R.id.widget_class_pics_album_gridview)).performItemClick(null, 2, 2);
		Intent chosen = next(change);
		assertEquals(2, chosen.getIntExtra("drawbleId", -1));
		PreviewActivity preview = open(PreviewActivity.class, chosen);
		// Confirming in the preview saves the preset cover on the server and closes the screen.
		preview.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		waitFor(preview::isFinishing);
		String cover = server.state().user("10001").cover;
		assertTrue(server.state().resources.containsKey(cover));
		// The new cover's resource id is also stored under a preference key that ends in the user
		// id.
		assertEquals(cover, AppContext.getSharedPreferenceUtils().getString("center_room_update10001"));
		// 个人空间重新打开时显示新封面，不是缓存里的旧封面
		UserCenterRoom back = open(UserCenterRoom.class, next(preview));
		// The reopened screen must show the new cover's width and not the old 500-pixel image
		// still in memory.
		waitFor(() -> width(back, R.id.front_cover) == width(server.state().resources.get(cover).bytes()));
	}
}
