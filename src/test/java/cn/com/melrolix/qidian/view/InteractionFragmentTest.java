/*
 * Drives the message tab of Main under Robolectric against the ServerRule, signed in as teacher1
 * before every test. Each test opens Main, clicks the conversation tab and waits in loaded until
 * the RefreshListView holds the expected number of rows and has stopped refreshing. Rows are then
 * built through the adapter with header rows skipped, and their text is asserted. Server changes
 * go through server.state(). A test that polls for messages keeps its MessageService in the
 * service field so tearDown can destroy it.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.service.MessageService;
import cn.com.melrolix.qidian.widget.RefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.State;

/** 消息页签：会话与课程消息列表、打开、删除、刷新与更多、教育服务、“+”菜单、轮询到的新消息 */
@RunWith(RobolectricTestRunner.class)
public class InteractionFragmentTest {

	/**
	 * Holds the server state that tests seed, and supplies the text, toast and waitFor helpers.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	private Main main;
	/**
	 * Set only by tests that start a poll and null otherwise, which is why tearDown checks it.
	 */
	private ServiceController<MessageService> service;

	@Before
	public void setUp() {
		// Main then opens as user 10001 and loads that account's conversations.
		server.signIn("teacher1");
	}

	@After
	public void tearDown() {
		if (service != null) {
			// Takes a started MessageService through its destroy step so it does not carry into
			// the next test.
			service.destroy();
		}
	}

	/** 打开主界面的消息页签，等列表有count行 */
	private RefreshListView open(int count) {
		// setup() runs the create, start and resume steps, so the footer tabs exist before the
		// click.
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Main opens on the home tab, so the conversation tab must be clicked before the message
		// list exists.
		main.findViewById(R.id.widget_footer_conversation).performClick();
		return loaded(count);
	}

	/** 等消息列表有count行且不在刷新 */
	private RefreshListView loaded(int count) {
		// The list view exists only once the tab is shown. A list with the right count may still
		// be refreshing, so isRefreshing must also be false before rows are read.
		waitFor(() -> list() != null && rows(list()) == count && !list().isRefreshing());
		return list();
	}

	private RefreshListView list() {
		return (RefreshListView) main.findViewById(R.id.list);
	}

	private static int rows(ListView list) {
		// getCount includes header and footer views. For example, with one header and one footer,
		// a getCount of 5 leaves 3 data rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** 第i行(不含列表头)的视图 */
	private static View row(ListView list, int i) {
		// Adapter positions include headers, so data row i sits at i plus the header count.
		int position = i + list.getHeaderViewsCount();
		// A null convertView makes the adapter build a fresh view from its current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(ListView list, int i) {
		int position = i + list.getHeaderViewsCount();
		// The same header-adjusted position is passed both as position and as id.
		list.performItemClick(row(list, i), position, position);
	}

	private InteractionFragment fragment() {
		// Finds the fragment by type among the attached fragments. Returns null until the tab has
		// been shown.
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof InteractionFragment) {
				return (InteractionFragment) f;
			}
		}
		return null;
	}

	private String footer() {
		ListView list = list();
		// The last adapter position is the footer, whose tv_more text reads click_loadmore or
		// no_more_data_msg.
		return text(list.getAdapter().getView(list.getCount() - 1, null, list), R.id.tv_more);
	}

	@Test
	public void listsConversationsWithLastMessageAndUnreadCount() {
		// The expected order is the class discussion group, a one-to-one chat with one unread
		// message, and the course message entry.
		RefreshListView list = open(3);
		View forum = row(list, 0), person = row(list, 1), exam = row(list, 2);
		assertEquals("一年级1班讨论组", text(forum, R.id.item_conversation_title));
		assertEquals("欢迎大家加入讨论组", text(forum, R.id.item_conversation_content));
		// A conversation with no unread messages hides its badge rather than showing zero.
		assertEquals(View.GONE, forum.findViewById(R.id.new_msg_count).getVisibility());
		assertEquals("李家长", text(person, R.id.item_conversation_title));
		assertEquals("王老师好，我会准时参加。", text(person, R.id.item_conversation_content));
		assertEquals("1", text(person, R.id.new_msg_count));
		assertEquals(View.VISIBLE, person.findViewById(R.id.new_msg_count).getVisibility());
		assertEquals("课程消息", text(exam, R.id.item_conversation_title));
		assertEquals("有学生提交了作业", text(exam, R.id.item_conversation_content));
		// The tab badge counts only the chat's single unread message.
		assertEquals("1", text(main, R.id.conversation_new_msg_count));
	}

	@Test
	public void newMessageAfterPollShowsWithNotificationAndBadge() {
		open(3);
		// Queues a message from 10003 to 10001 on the server. Nothing appears until the service
		// polls.
		server.state().send(10003, 10001, 0, "老师好，作业交了");
		// Starting the service is what brings the message in. The list then reloads to four rows
		// with the new sender on top.
		service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		View top = row(loaded(4), 0);
		assertEquals("李小明", text(top, R.id.item_conversation_title));
		assertEquals("老师好，作业交了", text(top, R.id.item_conversation_content));
		assertEquals("1", text(top, R.id.new_msg_count));
		// The tab badge goes from 1 to 2, the old unread message plus the new one, and the
		// notification text uses the same total.
		assertEquals("2", text(main, R.id.conversation_new_msg_count));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("有2条新消息", shadowOf(n).getContentText());
		// The notification's intent carries key_view_type CHAT, the extra that makes Main select
		// the conversation tab.
		assertEquals("CHAT", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("key_view_type"));
	}

	@Test
	public void openingAnItemOpensItsScreen() {
		RefreshListView list = open(3);
		// Row 1 is the one-to-one chat. Opening it starts ChatView with contact 10002 and hides
		// the tab badge, since its only unread message is now read.
		click(list, 1);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatView.class.getName(), chat.getComponent().getClassName());
		assertEquals("10002", chat.getStringExtra("key_contact_id"));
		assertEquals(View.GONE, ((TextView) main.findViewById(R.id.conversation_new_msg_count)).getVisibility());
		// The discussion group opens with id 301 and a key_forum_dto extra.
		click(list, 0);
		Intent forum = shadowOf(main).getNextStartedActivity();
		assertEquals("301", forum.getStringExtra("key_contact_id"));
		assertTrue(forum.hasExtra("key_forum_dto"));
		click(list, 2);
		assertEquals(ExamMessagesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressDeletesTheConversationHereAndOnTheServer() {
		RefreshListView list = open(3);
		int position = 1 + list.getHeaderViewsCount();
		// Calls the long-click listener directly. It must return true and open the option dialog.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), position, position));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView items = (ListView) dialog.findViewById(R.id.dialog_listview);
		// Item 0 of the dialog is delete.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		// The list reloads to two rows, and the group and course entries keep their order.
		assertEquals("一年级1班讨论组", text(row(loaded(2), 0), R.id.item_conversation_title));
		assertEquals("课程消息", text(row(list(), 1), R.id.item_conversation_title));
		for (State.Message m : server.state().messages) {
			// Only messages 801 and 802 may have user 10001 in their offList. Every other message
			// must not.
			assertEquals(m.id == 801 || m.id == 802, m.offList.contains(10001L));
		}
	}

	@Test
	public void theConversationPressedIsDeletedAndItsRowGoesThoughTheListReloaded() {
		RefreshListView list = open(3);
		int position = 1 + list.getHeaderViewsCount();
		// Opens the dialog for the chat on row 1 but holds off choosing delete.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), position, position);
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		server.state().send(10003, 10001, 0, "老师好");
		// A poll adds a new conversation on top, which moves the pressed chat from row 1 to row 2.
		service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		assertEquals("李家长", text(row(loaded(4), 2), R.id.item_conversation_title));
		// Delete must still act on the conversation that was pressed, not on whatever row 1 now
		// holds.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		// The server write finishes after the click, so wait for it before checking offList.
		waitFor(() -> server.state().messages.stream().anyMatch(m -> m.offList.contains(10001L)));
		for (State.Message m : server.state().messages) {
			assertEquals(m.id == 801 || m.id == 802, m.offList.contains(10001L));
		}
		// 重新加载后列表是新的行，删掉的仍要从列表里去掉，其余的留下；讨论组按其id找回
		assertEquals("一年级1班讨论组", text(row(loaded(3), 1), R.id.item_conversation_title));
		// Second round: press row 1, now the group, then reload the list before choosing delete.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), position, position);
		fragment().refreshingData(list);
		waitFor(() -> !fragment().isRefreshing());
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		// Only the newer chat and the course entry remain.
		assertEquals("李小明", text(row(loaded(2), 0), R.id.item_conversation_title));
		assertEquals("课程消息", text(row(list, 1), R.id.item_conversation_title));
	}

	@Test
	public void loadMoreThenPullToRefresh() {
		// Ten senders give ten conversations, so the list opens with exactly 10 rows and a
		// load-more footer.
		for (long uid = 20001; uid <= 20010; uid++) {
			server.state().send(uid, 10001, 0, "来自" + uid);
		}
		RefreshListView list = open(10);
		assertEquals(main.getString(R.string.click_loadmore), footer());
		// Tapping the footer loads the next page, giving 13 rows with the course entry last at
		// index 12.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		assertEquals("课程消息", text(row(loaded(13), 12), R.id.item_conversation_title));
		server.state().send(10003, 10001, 0, "最新的一条");
		// A refresh goes back to the first page, so the count drops from 13 to 10 with the newest
		// conversation first.
		fragment().refreshingData(list);
		assertEquals("最新的一条", text(row(loaded(10), 0), R.id.item_conversation_content));
	}

	@Test
	public void withoutNetworkTheListStays() {
		RefreshListView list = open(3);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the refresh must end without changing the rows.
		shadowOf(cm).setActiveNetworkInfo(null);
		server.state().send(10003, 10001, 0, "收不到");
		fragment().refreshingData(list);
		waitFor(() -> !fragment().isRefreshing());
		// The message sent while offline does not show, 3 rows remain, and the footer reads
		// no_more_data_msg.
		assertEquals(3, rows(loaded(3)));
		assertEquals("一年级1班讨论组", text(row(list, 0), R.id.item_conversation_title));
		assertEquals(main.getString(R.string.no_more_data_msg), footer());
	}

	@Test
	public void educationServicesAndThePlusMenu() {
		open(3);
		// root_layout opens a web page whose URL carries the stored username and password.
		main.findViewById(R.id.root_layout).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(EducationWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("key_url").contains("wapid=teacher1&userpwd=123456"));
		// With the stored password removed, the same tap starts nothing and shows login_timeout.
		AppContext.getSharedPreferenceUtils().remove("key_password");
		main.findViewById(R.id.root_layout).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.login_timeout), toast());
		// The plus button in Main's header opens a popup that contains the add-friend entry.
		main.getHeaderView().getRivPlus().performClick();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_add_friend));
	}
}
