/*
 * Robolectric tests for homework and class choice screens against the stub server in ServerRule.
 * open() signs in and waits for HomeWorkActivity's first page, and start() builds any screen from
 * an intent captured from another one. Screens started for a result are built separately, so their
 * results are handed back by hand with receiveResult. rows(), text() and click() address data rows
 * only, skipping any header views. Seeded data used here includes class 201 with students 李小明 and
 * 张小红 (10004), and homework 501, 背诵《静夜思》, which the class has received.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassReceiverDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassesDTO;
import cn.com.melrolix.qidian.widget.RefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.State;

/** 作业：列表、布置(选接收者)、看学生答案与筛选、翻页；班级通知的选班 */
@RunWith(RobolectricTestRunner.class)
public class HomeWorkTest {

	@Rule
	public ServerRule server = new ServerRule();

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setClass keeps the extras of the intent passed in, such as one captured from
		// getNextStartedActivity.
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** 以username登录后打开作业，等第一页回来 */
	private HomeWorkActivity open(String username) {
		server.signIn(username);
		((AppContext) RuntimeEnvironment.getApplication()).setHost(null);
		HomeWorkActivity a = start(HomeWorkActivity.class, new Intent());
		RefreshListView list = (RefreshListView) a.findViewById(R.id.listView);
		// The list refreshes when opened; the wait makes the first page available to the caller.
		waitFor(() -> !list.isRefreshing());
		return a;
	}

	private static ListAdapter rows(ListView list) {
		ListAdapter ad = list.getAdapter();
		// Lists with headers are unwrapped so index 0 is the first data row; other lists are used
		// as they are.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	/** 第i行中id的文字 */
	private static String text(ListView list, int i, int id) {
		return ((TextView) rows(list).getView(i, null, list).findViewById(id)).getText().toString();
	}

	private static void click(ListView list, int i) {
		// Positions for performItemClick include header rows while the id stays i.
		list.performItemClick(null, i + list.getHeaderViewsCount(), i);
	}

	private static IntentForResult next(Activity a) {
		// The returned entry carries both the intent and its request code, which the tests need to
		// deliver the result.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void aTeacherPublishesToAClassAndTheClassParentSeesIt() {
		HomeWorkActivity home = open("teacher1");
		home.findViewById(R.id.widget_header_plus).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Confirming with empty content only shows the hint toast and starts nothing.
		d.findViewById(R.id.dialog_button_positive).performClick();
		assertEquals(home.getString(R.string.hw_et_hint_add_homework), toast());
		assertNull(next(home));
		home.findViewById(R.id.widget_header_plus).performClick();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_et)).setText("抄写生字三遍");
		d.findViewById(R.id.dialog_button_positive).performClick();
		IntentForResult pick = next(home);
		assertEquals(7, pick.requestCode);
		// 接收者：一年级1班全选
		HWReceiverActivity r = start(HWReceiverActivity.class, pick.intent);
		GridView grid = (GridView) r.findViewById(R.id.gv_classes_receiver);
		waitFor(() -> grid.getCount() == 3);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.btn_all_checked).performClick();
		r.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// Robolectric does not pass results between separately built activities, so the receivers'
		// result intent is delivered here.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(r).getResultIntent());
		// Index 0 is seeded homework 501, so the new homework is at index 1.
		waitFor(() -> server.state().homeworks.size() == 2);
		State.HomeWork h = server.state().homeworks.get(1);
		assertEquals("抄写生字三遍", h.content);
		// Selecting the whole class sends the class id 201 rather than its students' ids.
		assertEquals(Arrays.asList("201"), h.classes);
		ListView list = (ListView) home.findViewById(R.id.listView);
		waitFor(() -> rows(list).getCount() == 2);
		// The new homework is the first row, and neither of the two students has submitted.
		assertEquals("已交 0/2", text(list, 0, R.id.tv_count));
		// 应用页据此清掉作业的新消息标记
		home.finish();
		// Finishing returns result code 3 with key_flush_boolean 0.
		assertEquals(3, shadowOf(home).getResultCode());
		assertEquals(0, shadowOf(home).getResultIntent().getIntExtra("key_flush_boolean", -1));

		HomeWorkActivity parent = open("parent1");
		ListView parentList = (ListView) parent.findViewById(R.id.listView);
		assertEquals("抄写生字三遍", text(parentList, 0, R.id.tv_content));
		assertEquals("王老师", text(parentList, 0, R.id.tv_name));
		// Parents can see homework but cannot publish it, so the plus button is hidden.
		assertEquals(View.GONE, parent.findViewById(R.id.widget_header_plus).getVisibility());
	}

	@Test
	public void theReceiversScreenListsTheClassesAndStudentsAndReturnsTheChosenOnes() {
		// A second class, 202, gives the class strip two entries.
		server.state().byUsername("teacher1").classIds.add("202");
		server.signIn("teacher1");
		HWReceiverActivity r = start(HWReceiverActivity.class, new Intent());
		GridView grid = (GridView) r.findViewById(R.id.gv_classes_receiver);
		waitFor(() -> grid.getCount() == 3);
		ViewGroup strip = (ViewGroup) ((ViewGroup) r.findViewById(R.id.lv_classes)).getChildAt(0);
		assertEquals(2, strip.getChildCount());
		assertEquals("一年级1班", ((TextView) strip.getChildAt(0).findViewById(R.id.tv_class_name)).getText().toString());
		assertEquals("", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_hw_receiver_name)).getText().toString());
		assertEquals("李小明", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.tv_hw_receiver_name)).getText().toString());
		grid.performItemClick(null, 0, 0); // 全选按钮所在的格子不是学生
		grid.performItemClick(null, 2, 2);
		// Clicking cell 0 selects nobody and clicking cell 2 selects 张小红, so the count is one.
		assertEquals("已选1人", ((TextView) strip.getChildAt(0).findViewById(R.id.tv_check_count)).getText().toString());
		// 没有网络时换到二班：一班的学生不再留在格子里可点
		ConnectivityManager cm = (ConnectivityManager) r.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		strip.getChildAt(1).performClick();
		waitFor(() -> r.getString(R.string.ex_network_error).equals(toast()));
		// The failed load leaves the grid empty rather than still showing class 201's students.
		assertEquals(0, grid.getCount());
		shadowOf(cm).setActiveNetworkInfo(online);
		strip.getChildAt(0).performClick();
		waitFor(() -> grid.getCount() == 3);
		// 二班没有学生
		strip.getChildAt(1).performClick();
		waitFor(() -> r.getString(R.string.no_data_msg).equals(toast()));
		assertEquals(0, grid.getCount());
		// 这时从搜索结果里选一班已选的张小红
		((EditText) r.findViewById(R.id.et_search)).setText("张小红");
		r.findViewById(R.id.btn_search).performClick();
		ListView found = (ListView) r.findViewById(R.id.lv_seacher);
		waitFor(() -> found.getCount() == 1);
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		r.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		ArrayList<HWClassReceiverDTO> chosen = shadowOf(r).getResultIntent().getParcelableArrayListExtra("Receivers");
		// Picking her again does not add a second receiver: one receiver, 10004, and class 201
		// still counts one.
		assertEquals(1, chosen.size());
		assertEquals("10004", chosen.get(0).getUid());
		ArrayList<HWClassesDTO> classes = shadowOf(r).getResultIntent().getParcelableArrayListExtra("CacheClassDatas");
		assertEquals(1, classes.get(0).getCount());
	}

	@Test
	public void aTeacherSeesAStudentsAnswerAndFiltersByState() {
		HomeWorkActivity home = open("teacher1");
		// Row 0 is seeded homework 501; opening it shows its content in a dialog, and the positive
		// button starts the student works screen.
		click((ListView) home.findViewById(R.id.listView), 0);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("背诵《静夜思》", ((TextView) d.findViewById(R.id.dialog_content)).getText().toString());
		d.findViewById(R.id.dialog_button_positive).performClick();
		HWStudentWorksActivity works = start(HWStudentWorksActivity.class, shadowOf(home).getNextStartedActivity());
		ListView list = (ListView) works.findViewById(R.id.listView);
		waitFor(() -> rows(list).getCount() == 2);
		// Row 0 has submitted with one attachment; row 1 has not submitted.
		assertEquals("1个附件", text(list, 0, R.id.tv_attach_count));
		assertEquals("未交", text(list, 1, R.id.tv_attach_count));
		View row = rows(list).getView(1, null, list); // 未交那行的格子再用来显示已交的
		// The not-submitted row is passed back as convertView for the submitted one; the arrow
		// must become visible again, so the adapter resets it on recycled rows.
		assertEquals(View.VISIBLE, rows(list).getView(0, row, list).findViewById(R.id.item_conversation_arrow).getVisibility());
		click(list, 1); // 未交的打不开
		assertNull(shadowOf(works).getNextStartedActivity());
		click(list, 0);
		HWAnswerActivity answer = start(HWAnswerActivity.class, shadowOf(works).getNextStartedActivity());
		ViewGroup box = (ViewGroup) answer.findViewById(R.id.attachments);
		waitFor(() -> "床前明月光，疑是地上霜。".equals(((TextView) box.getChildAt(0)).getText().toString()));
		assertEquals("李小明", ((TextView) answer.findViewById(R.id.widget_header_title)).getText().toString());
		// 筛选：只看未交的
		View sort = works.findViewById(R.id.widget_header_tweet_text_operate);
		assertEquals(View.VISIBLE, sort.getVisibility());
		sort.performClick();
		IntentForResult sift = next(works);
		HomeWorkSiftActivity s = start(HomeWorkSiftActivity.class, sift.intent);
		// Row 2 of the filter list keeps only students who have not submitted.
		click((ListView) s.findViewById(R.id.listView), 2);
		shadowOf(works).receiveResult(sift.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		waitFor(() -> rows(list).getCount() == 1);
		assertEquals("张小红", text(list, 0, R.id.tv_name));
	}

	@Test
	public void refreshStartsThePagesAgain() {
		State.HomeWork h = server.state().homeworks.get(0);
		// Adds 18 students to homework 501, giving 20 receivers: 15 on the first page and 5 on the
		// second.
		for (int i = 0; i < 18; i++) {
			State.User u = new State.User();
			u.id = 30000 + i;
			u.name = "学生" + i;
			u.type = 6;
			server.state().users.add(u);
			h.receivers.add(u.id);
		}
		server.signIn("teacher1");
		HWStudentWorksActivity works = start(HWStudentWorksActivity.class, new Intent().putExtra("HomeWorkId", "501"));
		ListView list = (ListView) works.findViewById(R.id.listView);
		waitFor(() -> rows(list).getCount() == 15);
		// The footer is the last adapter position and loads the next page when clicked.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		waitFor(() -> rows(list).getCount() == 20);
		// 下拉刷新(列表交给界面的回调)后再翻一页，仍是第2页
		works.refreshingData((RefreshListView) list);
		waitFor(() -> rows(list).getCount() == 15);
		footer.performClick();
		waitFor(() -> rows(list).getCount() == 20);
		// 20 rows, the two seeded students followed by the 18 added, so row 19 is 学生17.
		assertEquals("学生17", text(list, 19, R.id.tv_name));
	}

	@Test
	public void anEmptyListAndNoNetworkAreTold() {
		HomeWorkActivity a = open("teacher2");
		assertEquals(0, rows((ListView) a.findViewById(R.id.listView)).getCount());
		// teacher2 has no homework, so the list is empty and the no_data_msg toast is shown.
		assertEquals(a.getString(R.string.no_data_msg), toast());
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a = open("teacher1");
		assertEquals(0, rows((ListView) a.findViewById(R.id.listView)).getCount());
		// Without a network, opening reports ex_network_not_connect and leaves the list empty.
		assertEquals(a.getString(R.string.ex_network_not_connect), toast());
	}

	@Test
	public void aTeacherChoosesTheClassOfTheNotices() {
		server.signIn("teacher1");
		// The view type string is passed through unchanged to the notices screen started below.
		ClassCourseChooseActivity c = start(ClassCourseChooseActivity.class, new Intent().putExtra("key_view_type", "TWEET_NOTIFIFATION"));
		ListView list = (ListView) c.findViewById(R.id.view_cc_choose_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("一年级1班", list.getAdapter().getItem(0));
		click(list, 0);
		Intent notices = shadowOf(c).getNextStartedActivity();
		assertEquals(TweetCommonView.class.getName(), notices.getComponent().getClassName());
		assertEquals("201", notices.getStringExtra("key_classroom_id"));
		assertEquals("TWEET_NOTIFIFATION", notices.getStringExtra("key_view_type"));
		assertTrue(c.isFinishing());
		assertEquals(3, shadowOf(c).getResultCode());
		// Choosing a class returns result code 3 with key_flush_boolean 1, while leaving the
		// homework list returned 0.
		assertEquals(1, shadowOf(c).getResultIntent().getIntExtra("key_flush_boolean", -1));
	}
}
