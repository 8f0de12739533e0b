/*
 * Tests the feed screen in Main and the screens it leads to, all signed in as teacher1 against the
 * stub server. Publishing goes through NotePubView and its subclasses via send(), then lastFeed()
 * checks what the server stored and the feed list shows the post. Posts are seeded with
 * MainTest.feed, and picture() and the voice tests store resources the rows fetch. Services such
 * as MessageService and PlayerService are not run automatically, so tests build them from captured
 * intents and destroy them in finally blocks. A few tests change stored files or the server's
 * availability and restore what later tests need.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.model.MediaState;
import cn.com.melrolix.qidian.model.TweetItem;
import cn.com.melrolix.qidian.service.MessageService;
import cn.com.melrolix.qidian.service.PlayerService;
import cn.com.melrolix.qidian.utils.Constants;

import com.cysano.foxutils.data.DateUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.server.State;

/** 动态页与它打开的页面：新动态提醒、班级圈、看图、听语音；发表动态、心情、班级相册(上传、新建)、某类动态、网页 */
@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Every test starts signed in as teacher1; tests that add a class sign in again after the
	 * change, since this sign-in came first.
	 */
	@Before
	public void setUp() {
		server.signIn("teacher1");
	}

	/**
	 * The menu id extra tells a publishing screen which kind of post to make: words, audio or mood
	 * in the tests below.
	 */
	private <T extends Activity> T open(Class<T> type, int menuId) {
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("key_main_menu_id", menuId)).setup().get();
	}

	/**
	 * Fills the words box and taps the header send button; validation toasts appear right away,
	 * while sending finishes asynchronously.
	 */
	private void send(NotePubView view, String words) {
		((TextView) view.findViewById(R.id.view_note_publish_words)).setText(words);
		view.findViewById(R.id.widget_header_tweet_text_operate).performClick();
	}

	/**
	 * Assumes at least one feed exists; new posts are appended, so the last one is the newest.
	 */
	private State.Feed lastFeed() {
		List<State.Feed> feeds = server.state().feeds;
		return feeds.get(feeds.size() - 1);
	}

	/**
	 * Feeds load asynchronously, so the list is polled until at least one post is shown.
	 */
	private Main openFeed() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(() -> MainTest.words(feedList(main)).size() > 0);
		return main;
	}

	private static ListView feedList(Main main) {
		return (ListView) main.findViewById(R.id.view_tweets_listview);
	}

	/** 列表的第 i 条动态 */
	private static View row(Main main, int i) {
		// The feed list has header views, so the wrapped adapter is used to count posts from 0.
		return ((HeaderViewListAdapter) feedList(main).getAdapter()).getWrappedAdapter().getView(i, null, feedList(main));
	}

	/** 服务器上存一张宽 w 的PNG，名字即资源id */
	private String picture(int w) throws Exception {
		// The width makes each picture recognisable: picture(50) stores a 50x30 PNG under the id
		// "feed50", and the gallery test tells pages apart by decoded width.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, 30, BufferedImage.TYPE_INT_RGB), "png", out);
		server.state().store("feed" + w, "image/png", out.toByteArray());
		return "feed" + w;
	}

	/** 从相册选一张图片 */
	private void pickPicture(NotePubView view) throws Exception {
		// Writes an 8x8 PNG into the cache, taps add picture, checks that a content picker was
		// requested, and answers it with the file's uri as if the user chose it.
		File file = new File(view.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		view.findViewById(R.id.btn_add_picture).performClick();
		Intent pick = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(view).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void postedNoteAppearsInTheFeed() {
		NotePubView view = open(NotePubView.class, R.id.view_main_menu_note_words);
		// A blank note is refused with the content hint toast and the screen stays open.
		send(view, " ");
		assertEquals(view.getString(R.string.view_tweet_publish_content_hint), toast());
		send(view, "今天学了古诗");
		waitFor(view::isFinishing);
		State.Feed feed = lastFeed();
		assertEquals("今天学了古诗", feed.content);
		// Words posts are stored as type "essay" in teacher1's class 201 under user id 10001.
		assertEquals("essay", feed.type);
		assertEquals("201", feed.classId);
		assertEquals(10001, feed.uid);

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.view_tweets_listview);
		// Two posts: the new note plus the seeded notice, newest first.
		waitFor(() -> MainTest.words(list).size() == 2);
		assertEquals("今天学了古诗", MainTest.words(list).get(0));
	}

	private static void touch(View v, int action) {
		// A touch at (10, 10) with zero times; only the action matters to the press-to-talk view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	@Test
	public void voicePostRecordsInTwoPressesAndIsSentWithItsDuration() throws Exception {
		// Granting the record permission first lets the press start recording without a prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		NotePubView view = open(NotePubView.class, R.id.view_home_header_post_audio);
		View talk = view.findViewById(R.id.view_note_publish_press_to_talk);
		View effect = view.findViewById(R.id.recorder_bmp);
		touch(talk, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, effect.getVisibility());
		// Each press lasts over one second, so the two recordings add up to a duration of at least
		// 2.
		Thread.sleep(1100);
		touch(talk, MotionEvent.ACTION_UP);
		assertEquals(View.GONE, effect.getVisibility());
		// 再按接着录，时长累加
		touch(talk, MotionEvent.ACTION_DOWN);
		Thread.sleep(1100);
		touch(talk, MotionEvent.ACTION_UP);
		String shown = text(view, R.id.view_note_publish_voice);
		send(view, "");
		waitFor(view::isFinishing);
		State.Feed feed = lastFeed();
		assertTrue(feed.duration >= 2);
		// The label is the audio title, a space, the seconds and a double quote; with duration 2
		// it reads title + " 2\"".
		assertEquals(view.getString(R.string.view_tweet_publish_title_audio) + " " + feed.duration + "\"", shown);
		// The first uploaded resource of the post is the recording, stored as audio/amr.
		assertEquals("audio/amr", server.state().resources.get(feed.resources.get(0)).type);
	}

	@Test
	public void newPostOfAnotherUserIsAnnouncedUntilTheFeedIsOpenedAgain() {
		Main main = openFeed();
		// Opening the feed records 901, the newest post id it saw, as the reference for new-post
		// counts.
		assertEquals("901", AppContext.getSharedPreferenceUtils().getString(Constants.KEY_MAX_TWEET_ID));
		State.Feed post = MainTest.feed(server, 10002, "201", "essay", "孩子今天很开心");
		// Starting MessageService once makes it check for new posts; it is destroyed in finally so
		// it cannot keep running into later tests.
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		try {
			TextView badge = (TextView) main.findViewById(R.id.tweet_new_msg_count);
			waitFor(() -> badge.getVisibility() == View.VISIBLE);
			assertEquals("1", badge.getText().toString());
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification 0 reports the same count as the badge.
			assertEquals("有1条新动态", shadowOf(shadowOf(nm).getNotification(0)).getContentText());
			// 班级圈的刷新不记下最新的动态，角标留着
			main.findViewById(R.id.view_home_header_ll_filter).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.view_home_header_imgbtn_class).performClick();
			waitFor(() -> MainTest.words(feedList(main)).size() == 2);
			assertEquals(View.VISIBLE, badge.getVisibility());
			// 再点“动态”页签：刷新列表，角标消失，新动态已看过
			main.findViewById(R.id.widget_footer_home).performClick();
			waitFor(() -> badge.getVisibility() == View.GONE);
			assertEquals(2, MainTest.words(feedList(main)).size());
			assertEquals(String.valueOf(post.id), AppContext.latestTweetId);
		} finally {
			service.destroy();
		}
	}

	@Test
	public void classRingListsThePostsOfEveryClassOfTheTeacher() {
		// Gives teacher1 a second class 202; signing in again makes the change take effect.
		server.state().byUsername("teacher1").classIds.add("202");
		server.signIn("teacher1");
		MainTest.feed(server, 10005, "202", "essay", "二班的动态");
		Main main = openFeed();
		main.findViewById(R.id.view_home_header_ll_filter).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.view_home_header_imgbtn_class).performClick();
		waitFor(() -> MainTest.words(feedList(main)).size() == 2);
		// The class ring merges both classes, newest first: the class 202 post before the seeded
		// class 201 notice.
		assertEquals(List.of("二班的动态", "明天春游，请带好水壶。"), MainTest.words(feedList(main)));
	}

	@Test
	public void tappedPictureOpensTheGalleryOnItAndPagesThroughAll() throws Exception {
		State.Feed post = MainTest.feed(server, 10002, "201", "album", "春游");
		// Three pictures with widths 40, 50 and 60 in that order.
		post.resources.addAll(List.of(picture(40), picture(50), picture(60)));
		Main main = openFeed();
		LinearLayout pictures = (LinearLayout) row(main, 0).findViewById(R.id.item_tweet_pictures);
		assertEquals(3, pictures.getChildCount());
		// Tapping the second thumbnail opens the gallery on picture 2 of 3.
		pictures.getChildAt(1).performClick();
		GalleryView gallery = Robolectric.buildActivity(GalleryView.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("2/3", text(gallery, R.id.view_picture_index_tip));
		// Pages decode asynchronously; the widths prove page 1 shows the tapped picture and page 0
		// the first one.
		waitFor(() -> GalleryViewTest.width(GalleryViewTest.page(gallery, 1)) == 50 && GalleryViewTest.width(GalleryViewTest.page(gallery, 0)) == 40);
		((ViewPager) gallery.findViewById(R.id.view_picture_viewer_pager)).setCurrentItem(2);
		// Paging to the end loads the third picture and updates the index tip to 3/3.
		waitFor(() -> GalleryViewTest.width(GalleryViewTest.page(gallery, 2)) == 60);
		assertEquals("3/3", text(gallery, R.id.view_picture_index_tip));
	}

	@Test
	public void voicePostPlaysAndPausesThroughTheAppPlayer() {
		State.Feed post = MainTest.feed(server, 10002, "201", "essay", "听听孩子读的诗");
		post.resources.add(server.state().store("feedvoice", "audio/amr", new byte[] { 1, 2, 3 }));
		// Every media source reports a 5000 ms duration, so the shadow player can prepare and play
		// the stub bytes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Main main = openFeed();
		assertEquals(main.getString(R.string.view_tweet_publish_title_audio), text(row(main, 0), R.id.item_tweet_voice));
		row(main, 0).findViewById(R.id.item_tweet_voice).performClick();
		// 第一次播放启动 PlayerService，它下载语音后播放
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PlayerService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
		waitFor(() -> main.getString(R.string.media_pause).equals(text(row(main, 0), R.id.item_tweet_voice)));
		AppContext app = (AppContext) main.getApplication();
		assertTrue(app.getOpenMediaPlayer().isPlaying());
		// The local voice file is 3 bytes, the same as the stored resource, so it was downloaded
		// in full.
		assertEquals(3, new File(app.getOpenMediaPlayer().getBindedAudioSource().getVoice().getUri()).length());
		// A second tap pauses playback and the label returns to the audio title.
		row(main, 0).findViewById(R.id.item_tweet_voice).performClick();
		assertFalse(app.getOpenMediaPlayer().isPlaying());
		assertEquals(main.getString(R.string.view_tweet_publish_title_audio), text(row(main, 0), R.id.item_tweet_voice));
	}

	@Test
	public void voicePostThatCannotBeSavedStopsWithoutPlaying() throws Exception {
		State.Feed post = MainTest.feed(server, 10002, "201", "essay", "听听孩子读的诗");
		post.resources.add(server.state().store("feedvoice", "audio/amr", new byte[] { 1, 2, 3 }));
		// 存储出错：语音目录的位置上是个文件，下载的语音写不进去
		File audios = new File(cn.com.melrolix.qidian.manager.utils.Constants.buildAudioPath());
		assertTrue(audios.delete() && audios.createNewFile());
		try {
			Main main = openFeed();
			row(main, 0).findViewById(R.id.item_tweet_voice).performClick();
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
			TweetItem voice = ((AppContext) main.getApplication()).getOpenMediaPlayer().getBindedAudioSource();
			// A voice that cannot be saved ends in STOP rather than playing.
			waitFor(() -> voice.getVoiceState() == MediaState.STOP);
		} finally {
			// Restores the directory even if the test fails, so later tests can save audio.
			assertTrue(audios.delete() && audios.mkdirs());
		}
	}

	@Test
	public void moodMarksTodayForTheOncePerDayRule() {
		NotePubView view = open(NotePubView.class, R.id.view_main_menu_note_emotion);
		send(view, "心情不错");
		waitFor(view::isFinishing);
		assertEquals("mood", lastFeed().type);
		// The mood post stores today's date under the user's id 10001; that is what the
		// once-per-day rule checks.
		assertEquals(DateUtils.formatDay(new Date()), AppContext.getSharedPreferenceUtils().getString("10001"));
	}

	@Test
	public void serverDownKeepsTheNoteToRetry() {
		NotePubView view = open(NotePubView.class, R.id.view_main_menu_note_words);
		// With the server stopped, sending fails with the failure toast and the screen stays open
		// with its text for a retry.
		server.stop();
		send(view, "发不出去");
		waitFor(() -> view.getString(R.string.view_tweet_publish_send_failed).equals(toast()));
		assertFalse(view.isFinishing());
	}

	@Test
	public void picturesUploadedToTheClassAlbumAreShown() throws Exception {
		// The controller is kept so the album can be paused and resumed after publishing.
		ActivityController<ClassPictureView> controller = Robolectric.buildActivity(ClassPictureView.class).setup();
		ClassPictureView album = controller.get();
		// An empty album is reported by a toast once loading ends.
		waitFor(() -> album.getString(R.string.class_pictures_nopicture).equals(toast()));
		album.findViewById(R.id.widget_header_plus).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_pop_publish).performClick();
		Intent next = shadowOf(album).getNextStartedActivity();
		PublishPicture publish = Robolectric.buildActivity(PublishPicture.class, next).setup().get();
		send(publish, "春游合影");
		// Posting without a picture is refused before anything is sent.
		assertEquals(publish.getString(R.string.class_picture_selectno), toast());
		pickPicture(publish);
		send(publish, "春游合影");
		waitFor(publish::isFinishing);
		assertEquals("album", lastFeed().type);
		assertEquals(1, lastFeed().resources.size());

		// 回到相册页
		controller.pause().resume();
		GridView grid = (GridView) album.findViewById(R.id.class_picture_pulltofresh);
		waitFor(() -> grid.getAdapter().getCount() == 1);
	}

	@Test
	public void classAlbumShowsThePicturesOfEveryClassOfTheUser() throws Exception {
		server.state().byUsername("teacher1").classIds.add("202");
		server.signIn("teacher1");
		MainTest.feed(server, 10005, "202", "album", "二班春游").resources.add(picture(40));
		GridView grid = (GridView) Robolectric.buildActivity(ClassPictureView.class).setup().get().findViewById(R.id.class_picture_pulltofresh);
		// The album shows pictures from teacher1's second class too.
		waitFor(() -> grid.getAdapter().getCount() == 1);
	}

	@Test
	public void newAlbumNeedsAName() throws Exception {
		ClassPictureCreate create = open(ClassPictureCreate.class, 0);
		send(create, "");
		// An empty name is refused even before a picture is chosen.
		assertEquals(create.getString(R.string.album_name_hint), toast());
		pickPicture(create);
		send(create, "六一儿童节");
		waitFor(create::isFinishing);
		assertEquals("六一儿童节", lastFeed().content);
		assertEquals("album", lastFeed().type);
	}

	@Test
	public void classNoticesListOnlyTheNoticesOfThatClass() {
		MainTest.feed(server, 10002, "201", "essay", "随笔");
		// The view type extra value is spelled exactly as the screen expects; the classroom id
		// restricts the list to class 201.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TweetCommonView.class)
				.putExtra("key_view_type", "TWEET_NOTIFIFATION").putExtra("key_classroom_id", "201");
		TweetCommonView view = Robolectric.buildActivity(TweetCommonView.class, intent).setup().get();
		assertEquals(view.getString(R.string.class_notices), text(view, R.id.widget_header_title));
		ListView list = (ListView) view.findViewById(R.id.view_tweets_listview);
		// Only the seeded notice is listed; the essay posted to the same class is left out.
		waitFor(() -> MainTest.words(list).size() == 1);
		assertEquals("明天春游，请带好水壶。", MainTest.words(list).get(0));
	}
}
