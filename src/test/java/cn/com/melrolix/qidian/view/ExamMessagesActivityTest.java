/*
 * One test: teacher1 opens ExamMessagesActivity, sees the course-messages title, waits for the
 * list to load a single row saying a student handed in homework with its unread dot hidden, and
 * leaves with the back button.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 课程消息：老师看到学生交的作业 */
@RunWith(RobolectricTestRunner.class)
public class ExamMessagesActivityTest {

	@Rule
	public ServerRule server = new ServerRule();

	@Test
	public void listsTheHomeworkStudentsHandedIn() {
		server.signIn("teacher1");
		ExamMessagesActivity activity = Robolectric.buildActivity(ExamMessagesActivity.class).setup().get();
		assertEquals("课程消息", text(activity, R.id.widget_header_title));
		ListView list = (ListView) activity.findViewById(R.id.list);
		// The list fills only after the server answers, so the row count is polled.
		waitFor(() -> list.getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("李小明提交了作业", text(row, R.id.tv_content));
		// The unread dot on this row is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.new_msg_dot).getVisibility());
		activity.findViewById(R.id.widget_header_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
