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
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;

import com.cysano.foxutils.data.DateUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import stubs.server.State;

/** 动态页打开的页面：发表动态、心情、班级相册(上传、新建)、某类动态、网页 */
@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {

	@Rule
	public ServerRule server = new ServerRule();

	@Before
	public void setUp() {
		server.signIn("teacher1");
	}

	private <T extends Activity> T open(Class<T> type, int menuId) {
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("key_main_menu_id", menuId)).setup().get();
	}

	private void send(NotePubView view, String words) {
		((TextView) view.findViewById(R.id.view_note_publish_words)).setText(words);
		view.findViewById(R.id.widget_header_tweet_text_operate).performClick();
	}

	private State.Feed lastFeed() {
		List<State.Feed> feeds = server.state().feeds;
		return feeds.get(feeds.size() - 1);
	}

	/** 从相册选一张图片 */
	private void pickPicture(NotePubView view) throws Exception {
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
		send(view, " ");
		assertEquals(view.getString(R.string.view_tweet_publish_content_hint), toast());
		send(view, "今天学了古诗");
		waitFor(view::isFinishing);
		State.Feed feed = lastFeed();
		assertEquals("今天学了古诗", feed.content);
		assertEquals("essay", feed.type);
		assertEquals("201", feed.classId);
		assertEquals(10001, feed.uid);

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.view_tweets_listview);
		waitFor(() -> MainTest.words(list).size() == 2);
		assertEquals("今天学了古诗", MainTest.words(list).get(0));
	}

	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	@Test
	public void voicePostRecordsInTwoPressesAndIsSentWithItsDuration() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		NotePubView view = open(NotePubView.class, R.id.view_home_header_post_audio);
		View talk = view.findViewById(R.id.view_note_publish_press_to_talk);
		View effect = view.findViewById(R.id.recorder_bmp);
		touch(talk, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, effect.getVisibility());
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
		assertEquals(view.getString(R.string.view_tweet_publish_title_audio) + " " + feed.duration + "\"", shown);
		assertEquals("audio/amr", server.state().resources.get(feed.resources.get(0)).type);
	}

	@Test
	public void moodMarksTodayForTheOncePerDayRule() {
		NotePubView view = open(NotePubView.class, R.id.view_main_menu_note_emotion);
		send(view, "心情不错");
		waitFor(view::isFinishing);
		assertEquals("mood", lastFeed().type);
		assertEquals(DateUtils.formatDay(new Date()), AppContext.getSharedPreferenceUtils().getString("10001"));
	}

	@Test
	public void serverDownKeepsTheNoteToRetry() {
		NotePubView view = open(NotePubView.class, R.id.view_main_menu_note_words);
		server.stop();
		send(view, "发不出去");
		waitFor(() -> view.getString(R.string.view_tweet_publish_send_failed).equals(toast()));
		assertFalse(view.isFinishing());
	}

	@Test
	public void picturesUploadedToTheClassAlbumAreShown() throws Exception {
		ActivityController<ClassPictureView> controller = Robolectric.buildActivity(ClassPictureView.class).setup();
		ClassPictureView album = controller.get();
		waitFor(() -> album.getString(R.string.class_pictures_nopicture).equals(toast()));
		album.findViewById(R.id.widget_header_plus).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_pop_publish).performClick();
		Intent next = shadowOf(album).getNextStartedActivity();
		PublishPicture publish = Robolectric.buildActivity(PublishPicture.class, next).setup().get();
		send(publish, "春游合影");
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
	public void newAlbumNeedsAName() throws Exception {
		ClassPictureCreate create = open(ClassPictureCreate.class, 0);
		send(create, "");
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
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TweetCommonView.class)
				.putExtra("key_view_type", "TWEET_NOTIFIFATION").putExtra("key_classroom_id", "201");
		TweetCommonView view = Robolectric.buildActivity(TweetCommonView.class, intent).setup().get();
		assertEquals(view.getString(R.string.class_notices), text(view, R.id.widget_header_title));
		ListView list = (ListView) view.findViewById(R.id.view_tweets_listview);
		waitFor(() -> MainTest.words(list).size() == 1);
		assertEquals("明天春游，请带好水壶。", MainTest.words(list).get(0));
	}
}
