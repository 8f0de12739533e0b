/*
 * Exercises several widgets on plain Robolectric activities. A two-pair MatchView is judged by
 * dragging rows of its sort list, and the answer is read as JSON. MsgEditView's actions are
 * recorded through a proxy listener. BitmapManager loads a queued picture from the local server,
 * and the main menu hides only after its closing animation has run. Each test builds its own
 * views, so nothing is shared between them except the ServerRule server.
 */
package cn.com.melrolix.qidian.widget;

import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.ExamCourseDTO;

import com.cysano.foxutils.media.BitmapManager;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** 连线题：把答案拖到对的次序算对，拖乱了算错；消息输入栏；图片排队下载；路径菜单 */
@RunWith(RobolectricTestRunner.class)
public class MatchViewTest {

	/**
	 * Only the picture test uses the server, to store the PNG it downloads.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Builds items whose "value" is a letter in order (A, B, …) and whose "text" is the given
	 * string; this is the list shape MatchView.setList receives.
	 */
	private static List<Map<String, String>> items(String... texts) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < texts.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("value", String.valueOf((char) ('A' + i)));
			map.put("text", texts[i]);
			list.add(map);
		}
		return list;
	}

	/** 长按一行，拖到另一行上松手 */
	private static void drag(DragSortListView list, int from, int to) {
		// Calling the long-click listener directly picks up the row at the given index.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(from), from, from);
		// Releasing one pixel below the target row's top drops the dragged row onto that row.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, list.getChildAt(to).getTop() + 1, 0));
	}

	private static boolean right(MatchView match) {
		// The answer counts as right only when its JSON contains "success":1.
		return new Gson().toJson(match.getAnswerBean()).contains("\"success\":1");
	}

	@Test
	public void aMatchingAnswerIsJudgedRightAndWrong() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout box = new LinearLayout(a);
		a.setContentView(box);
		MatchView match = new MatchView(box, a);
		match.initArguments(a, new BitmapManager(a), 480);
		match.setList(items("苹果", "香蕉"), items("红色", "黄色"));
		match.setDataMap(new Gson().fromJson("{\"id\":\"q1\"}", ExamCourseDTO.class));
		match.createMatchingView(true);
		// Measuring and laying out at 480×800 creates the list's child rows, which the drag helper
		// needs.
		box.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		box.layout(0, 0, 480, 800);
		DragSortListView list = (DragSortListView) box.findViewById(R.id.id_lv_subject_drag);
		View first = list.getChildAt(0);
		// The test does not assume the starting order: if apple is not first, one drag puts the
		// matching order in place.
		if (!"苹果".equals(text(first, R.id.drag_handle))) {
			drag(list, 0, 1);
		}
		assertTrue(right(match));
		// Swapping the two rows back makes the order mismatch, so the answer must turn wrong.
		drag(list, 1, 0);
		assertTrue(!right(match));
	}

	/** 输入栏(含发布页的内容框)建在activity上，记下输入栏报出的动作 */
	private static MsgEditView input(Activity a, ViewType type, List<String> actions) {
		// The content box with the publish-page id is added to the page, so the note input type
		// can find it in the activity.
		LinearLayout page = new LinearLayout(a);
		EditText content = new EditText(a);
		content.setId(R.id.view_tweet_publish_content_input);
		page.addView(content);
		a.getLayoutInflater().inflate(R.layout.widget_chat_input, page);
		a.setContentView(page);
		MsgEditView edit = new MsgEditView(a);
		edit.setViewType(type);
		// The proxy records the name of every listener method called and returns null for all of
		// them.
		edit.setOnActionListener((MsgEditView.OnActionListener) Proxy.newProxyInstance(MatchViewTest.class.getClassLoader(),
				new Class<?>[] { MsgEditView.OnActionListener.class }, (proxy, m, args) -> actions.add(m.getName()) ? null : null));
		edit.onCreate(null);
		return edit;
	}

	@Test
	public void aCancelledRecordPressCancelsTheVoiceAndNotesKeepTheirContentBox() {
		AppContext.getSharedPreferenceUtils().put("key_class_id", "201");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> actions = new ArrayList<String>();
		input(a, ViewType.CHAT, actions);
		a.findViewById(R.id.widget_chat_input_use_voice).performClick();
		View record = a.findViewById(R.id.widget_chat_input_record_voice);
		// A press followed by a cancel, as when a parent view takes the gesture, must record a
		// start and then a cancel and nothing else.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// 父控件拦下手势：按钮收到取消
		record.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		assertEquals(Arrays.asList("onVoiceRecordingStart", "onVoiceRecordingCancle"), actions);
		// 发布笔记：输入栏只录音，内容写在发布页的内容框里
		MsgEditView note = input(Robolectric.buildActivity(Activity.class).setup().get(), ViewType.TWEET_PUB_NOTE, actions);
		// In note mode the content box is the page's own box, not one inside the input bar.
		assertEquals(R.id.view_tweet_publish_content_input, note.getEtContent().getId());
		assertTrue(note.getEtContent().isShown());
	}

	@Test
	public void aQueuedPictureIsShownInItsView() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		// The URL points at the stored PNG's id on the local server.
		String url = "http://127.0.0.1:8090/resource/view/img_src/" + server.state().store("p.png", "image/png", png.toByteArray());
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView view = new ImageView(a);
		view.setTag(url);
		// The job loads the picture into the view; the 40-pixel width proves the server image
		// arrived.
		new BitmapManager(a).queueJob(url, a.getCacheDir().getPath(), "p.png", view, 0, 0, 0);
		waitFor(() -> view.getDrawable() != null);
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void theSubMenusShrinkBeforeTheyGo() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(R.layout.view_main);
		View home = a.findViewById(R.id.view_main_menu_layout);
		View words = a.findViewById(R.id.view_main_menu_note_words);
		// Two clicks open and then close the main menu.
		home.performClick();
		home.performClick();
		// 收起：动画播放时子菜单还在，播完才隐藏
		assertEquals(View.VISIBLE, words.getVisibility());
		Animation hide = words.getAnimation();
		long t = AnimationUtils.currentAnimationTimeMillis();
		// Driving the animation at its start and one second later runs it to its end, after which
		// the submenu must be GONE.
		hide.getTransformation(t, new Transformation());
		hide.getTransformation(t + 1000, new Transformation());
		assertEquals(View.GONE, words.getVisibility());
	}
}
