package cn.com.melrolix.qidian.widget;

import static cn.com.melrolix.ServerRule.text;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.dto.ExamCourseDTO;

import com.cysano.foxutils.media.BitmapManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 连线题：把答案拖到对的次序算对，拖乱了算错 */
@RunWith(RobolectricTestRunner.class)
public class MatchViewTest {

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
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(from), from, from);
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, list.getChildAt(to).getTop() + 1, 0));
	}

	private static boolean right(MatchView match) {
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
		box.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		box.layout(0, 0, 480, 800);
		DragSortListView list = (DragSortListView) box.findViewById(R.id.id_lv_subject_drag);
		View first = list.getChildAt(0);
		if (!"苹果".equals(text(first, R.id.drag_handle))) {
			drag(list, 0, 1);
		}
		assertTrue(right(match));
		drag(list, 1, 0);
		assertTrue(!right(match));
	}
}
