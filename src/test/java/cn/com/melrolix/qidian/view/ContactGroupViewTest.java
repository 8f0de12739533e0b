/*
 * Tests the contacts tab of Main. open() signs in, builds Main, switches to the tab, waits until
 * ContactsViewTest.book reports contacts, and then drains the activities started during startup,
 * so started() sees only what the test triggers. Plus-menu items are clicked by id inside the
 * latest popup window. Group creation goes on through ContactsActivity and ChatView, with
 * ChatService start intents passed to a service by hand. Other tests check refusals by role and
 * the rebuilt list after a friend request is accepted.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.idle;
import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static cn.com.melrolix.qidian.view.ContactsViewTest.book;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.model.User;
import cn.com.melrolix.qidian.service.ChatService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.server.State;

/** 主界面的通讯录页签：联系人/讨论组两页，“+”菜单(添加好友、发起讨论组、加入班级) */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupViewTest {

	@Rule
	public ServerRule server = new ServerRule();

	private ActivityController<Main> controller;
	private Main main;

	/** 以username登录，打开通讯录页签，等联系人加载好 */
	private void open(String username) {
		server.signIn(username);
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		main.findViewById(R.id.widget_footer_contacts).performClick();
		waitFor(() -> !book(main).isEmpty());
		// The body is empty on purpose: the loop only drains started activities, so earlier
		// launches cannot satisfy started().
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
	}

	/** 点“+”再点菜单中的一项 */
	private void plus(int item) {
		main.findViewById(R.id.view_contacts_header_btn_plus).performClick();
		shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	private Intent started() {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found; it waits because some
		// launches follow a server reply.
		waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void teacherCreatesADiscussionGroupThatTheGroupsPageLists() {
		open("teacher1");
		plus(R.id.btn_create_groups);
		Intent pick = started();
		assertEquals(ContactsActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("group_view", pick.getStringExtra("ViewFlag"));
		ContactsActivity c = Robolectric.buildActivity(ContactsActivity.class, pick).setup().get();
		ListView people = (ListView) c.findViewById(R.id.listview);
		// Three candidates are listed; OK with none checked only shows a toast.
		assertEquals(3, people.getCount());
		c.findViewById(R.id.ok).performClick();
		assertEquals(c.getString(R.string.tv_select_contacts), toast());
		// Rows 0 and 2 are checked; the creator 10001 is added first, so the members are 10001,
		// 10002 and 10004, and the name joins their three names in that order.
		people.setItemChecked(0, true);
		people.setItemChecked(2, true);
		c.findViewById(R.id.ok).performClick();
		waitFor(c::isFinishing);
		// Index 1, because the server already holds one forum.
		State.Forum f = server.state().forums.get(1);
		assertEquals("王老师、李家长、张小红", f.name);
		assertEquals(Arrays.asList(10001L, 10002L, 10004L), f.members);
		Intent chat = shadowOf(c).getNextStartedActivity();
		assertEquals(ChatView.class.getName(), chat.getComponent().getClassName());
		assertEquals(String.valueOf(f.id), chat.getStringExtra("key_contact_id"));
		// 新讨论组的聊天有标题，发出的消息到达讨论组
		ActivityController<ChatView> room = Robolectric.buildActivity(ChatView.class, chat).setup();
		assertEquals(f.name, text(room.get(), R.id.widget_header_title));
		((EditText) room.get().findViewById(R.id.widget_chat_input_msg_box)).setText("大家好");
		room.get().findViewById(R.id.widget_chat_input_send_msg).performClick();
		ChatService service = Robolectric.setupService(ChatService.class);
		// Unlike ChatViewTest.deliver(), the intents go to the service without a Parcel round
		// trip.
		for (Intent s; (s = shadowOf(main.getApplication()).getNextStartedService()) != null;) {
			service.onStartCommand(s, 0, 0);
		}
		// 4 = the three messages the server starts with plus this one, which is why it is read at
		// index 3.
		waitFor(() -> server.state().messages.size() == 4);
		service.onDestroy();
		room.pause().stop().destroy();
		assertEquals(f.id, server.state().messages.get(3).forumId);
		assertEquals("大家好", server.state().messages.get(3).words);
		controller.pause().resume();
		main.findViewById(R.id.button_title_groups).performClick();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager_contacts_groups);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(main.getResources().getColor(R.color.widget_footer_card_name_pressed),
				((Button) main.findViewById(R.id.button_title_groups)).getCurrentTextColor());
		ListView groups = (ListView) pager.findViewById(R.id.listView);
		waitFor(() -> groups.getAdapter().getCount() - groups.getHeaderViewsCount() - groups.getFooterViewsCount() == 2);
	}

	@Test
	public void aDiscussionGroupAnsweredAfterLeavingOpensNothing() {
		open("teacher1");
		// Holding the state monitor while clicking and destroying keeps the server from replying
		// until Main is gone.
		synchronized (server.state()) { // 服务器的回答等主界面关掉后才到
			plus(R.id.btn_create_groups);
			controller.pause().stop().destroy();
		}
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits until AsyncTask's pool has no active task and an empty queue, so the reply handler
		// has run; it must not have started any activity.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void searchOnTheContactsTabFindsAClassmateAndOpensHisChat() {
		open("teacher1");
		main.findViewById(R.id.view_contacts_elv).findViewById(R.id.et_search_keyword).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		ListView results = (ListView) search.findViewById(R.id.searchList);
		((EditText) search.findViewById(R.id.et_search_keyword)).setText("小明");
		assertEquals(1, results.getCount());
		results.performItemClick(null, 0, 0);
		Intent chat = started();
		assertEquals(ChatView.class.getName(), chat.getComponent().getClassName());
		assertEquals("10003", chat.getStringExtra("key_contact_id"));
	}

	@Test
	public void parentIsToldCreatingGroupsIsClosed() {
		open("parent1");
		plus(R.id.btn_create_groups);
		// The refusal may come after a server round trip, so it is waited for.
		waitFor(() -> main.getString(R.string.create_group_has_closed).equals(toast()));
	}

	@Test
	public void studentWithoutAClassIsAskedToJoinOneRatherThanToldOfANetworkError() {
		// An empty schoolId makes this student one without a class.
		server.state().byUsername("student1").schoolId = "";
		open("student1");
		plus(R.id.btn_create_groups);
		String hint = main.getString(R.string.join_class_hint);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && hint.equals(text(ShadowDialog.getLatestDialog()
				.getWindow().getDecorView(), R.id.dialog_content)));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The join prompt must appear in place of a network-error toast.
		assertNotEquals(main.getString(R.string.ex_network_error), toast());
	}

	@Test
	public void studentInAClassAddsFriendsButCannotJoinAnotherClass() {
		open("student1");
		plus(R.id.btn_add_firends);
		assertEquals(AddfriendsView.class.getName(), started().getComponent().getClassName());
		plus(R.id.btn_join_class);
		assertEquals(main.getString(R.string.re_join_hint), toast());
		idle();
		// idle() lets pending work run before checking that joining opened nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aFriendAgreedOnTheNewFriendsPageIsListedOnReturn() {
		open("teacher1");
		main.findViewById(R.id.view_contacts_new_friends_ll).performClick();
		Intent requests = started();
		assertEquals(NewfriendsView.class.getName(), requests.getComponent().getClassName());
		// 新的朋友页同意后把好友加进通讯录，以结果码5带key_contact_flush返回
		User u = new User();
		u.setUserId(10005L);
		u.setName("赵老师");
		((AppContext) main.getApplication()).getGroupList().get(0).getList().add(u);
		Object before = ((ExpandableListView) main.findViewById(R.id.view_contacts_elv)).getExpandableListAdapter();
		shadowOf(main).receiveResult(requests, 5, new Intent().putExtra("key_contact_flush", true));
		// A new adapter instance shows the list was rebuilt on the result, not just notified of a
		// change.
		assertNotSame(before, ((ExpandableListView) main.findViewById(R.id.view_contacts_elv)).getExpandableListAdapter());
		assertTrue(book(main).startsWith("我的好友 (2):李家长,赵老师,|"));
	}
}
